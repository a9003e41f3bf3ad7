/*
 * Holds requests in a priority queue ordered by Request.compareTo and drains it with daemon
 * threads created by start. add stamps each request with a rising sequence number, which compareTo
 * uses for first-in or newest-first order. Each thread takes one request at a time, runs it
 * through the Network and hands every outcome to Delivery. Listeners therefore see onPreExecute,
 * then onSuccess, onError or onCancel, then onFinish.
 */
package com.duowan.mobile.netroid;

import android.os.Handler;
import android.os.Looper;

import com.duowan.mobile.netroid.cache.DiskCache;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs requests on a pool of network threads and delivers their results on the main thread.
 */
public class RequestQueue {
    private final AtomicInteger mSequenceGenerator = new AtomicInteger();

    private final PriorityBlockingQueue<Request<?>> mQueue = new PriorityBlockingQueue<Request<?>>();

    private final Network mNetwork;

    private final Delivery mDelivery;

    private final Thread[] mDispatchers;

    public RequestQueue(Network network, int threadPoolSize, DiskCache cache) {
        mNetwork = network;
        mDispatchers = new Thread[threadPoolSize];
        mDelivery = new Delivery(new Handler(Looper.getMainLooper()));
    }

    /** Starts the network threads. */
    public void start() {
        for (int i = 0; i < mDispatchers.length; i++) {
            // Only empty slots get a thread, so a second call to start adds none.
            if (mDispatchers[i] == null) {
                mDispatchers[i] = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (true) {
                            try {
                                perform(mQueue.take());
                            } catch (InterruptedException e) {
                                // Interrupting a dispatcher ends its loop. As daemons, the threads
                                // also never keep the process alive.
                                return;
                            }
                        }
                    }
                }, "Netroid-" + i);
                mDispatchers[i].setDaemon(true);
                mDispatchers[i].start();
            }
        }
    }

    public int getThreadPoolSize() {
        return mDispatchers.length;
    }

    public <T> Request<T> add(Request<T> request) {
        // The sequence must be set before the request enters the queue, because the queue orders
        // by it when the request is inserted.
        request.setSequence(mSequenceGenerator.incrementAndGet());
        mQueue.add(request);
        return request;
    }

    private <T> void perform(Request<T> request) {
        if (request.isCanceled()) {
            // A request cancelled while it waited never reaches the network; it gets only onCancel
            // and onFinish.
            mDelivery.postCancel(request);
        } else {
            mDelivery.postPreExecute(request);
            try {
                NetworkResponse response = mNetwork.performRequest(request, mDelivery);
                mDelivery.postSuccess(request, request.parseNetworkResponse(response));
            } catch (NetroidError error) {
                NetroidLog.d("%s failed: %s", request.getUrl(), error.getMessage());
                mDelivery.postError(request, error);
            } catch (RuntimeException e) {
                NetroidLog.e(e, "%s failed", request.getUrl());
                mDelivery.postError(request, new NetroidError(e));
            }
        }
        mDelivery.postFinish(request);
    }
}
