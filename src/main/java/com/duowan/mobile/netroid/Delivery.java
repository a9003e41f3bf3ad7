/*
 * Each public method wraps one listener call in a Runnable and posts it to the handler, so the
 * calls run on the handler's thread in the order they were posted. Everything passes through post,
 * which reads the request's listener only when the Runnable runs. A listener set or cleared after
 * posting is therefore the one that counts. A request without a listener makes the posting a
 * no-op.
 */
package com.duowan.mobile.netroid;

import android.os.Handler;

/**
 * Posts the results and the progress of requests to their listeners on the handler's thread,
 * the main thread for the request queue. A request cancelled before its result is handed over
 * gets onCancel instead.
 */
public class Delivery {
    private final Handler mHandler;

    public Delivery(Handler handler) {
        mHandler = handler;
    }

    private <T> void post(final Request<T> request, final Callback<T> callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Listener<T> listener = request.getListener();
                // A null listener is skipped here on the handler's thread, so requests such as a
                // download with no listener still run every step.
                if (listener != null) {
                    callback.call(listener);
                }
            }
        });
    }

    /**
     * Lets each public method supply only its listener call, while the thread switch and the null
     * check stay in post.
     */
    private interface Callback<T> {
        void call(Listener<T> listener);
    }

    public <T> void postPreExecute(Request<T> request) {
        post(request, new Callback<T>() {
            @Override
            public void call(Listener<T> listener) {
                listener.onPreExecute();
            }
        });
    }

    public <T> void postSuccess(final Request<T> request, final T result) {
        post(request, new Callback<T>() {
            @Override
            public void call(Listener<T> listener) {
                // The cancel flag is read when the result reaches the handler's thread, not when
                // it was posted. A request cancelled after the network finished still ends in
                // onCancel.
                if (request.isCanceled()) {
                    listener.onCancel();
                } else {
                    listener.onSuccess(result);
                }
            }
        });
    }

    public <T> void postError(final Request<T> request, final NetroidError error) {
        post(request, new Callback<T>() {
            @Override
            public void call(Listener<T> listener) {
                if (request.isCanceled()) {
                    listener.onCancel();
                } else {
                    listener.onError(error);
                }
            }
        });
    }

    public <T> void postCancel(Request<T> request) {
        post(request, new Callback<T>() {
            @Override
            public void call(Listener<T> listener) {
                listener.onCancel();
            }
        });
    }

    public <T> void postFinish(Request<T> request) {
        post(request, new Callback<T>() {
            @Override
            public void call(Listener<T> listener) {
                listener.onFinish();
            }
        });
    }

    /**
     * fileSize is -1 when the server gave no content length.
     */
    public <T> void postDownloadProgress(Request<T> request, final long fileSize, final long downloadedSize) {
        post(request, new Callback<T>() {
            @Override
            public void call(Listener<T> listener) {
                listener.onProgressChange(fileSize, downloadedSize);
            }
        });
    }
}
