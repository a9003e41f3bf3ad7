/*
 * Queues file downloads and keeps at most a fixed number of them running at once on a shared
 * RequestQueue. Each download is wrapped in a DownloadController whose status moves between
 * waiting, downloading, paused, success, failed and discarded. add, pause, resume, discard and
 * request completion all call schedule, which counts the running tasks and then starts waiting
 * ones in priority order until the limit is reached. The task list is guarded by synchronizing on
 * itself, and each controller's callback removes it from the list once the request finishes.
 */
package com.duowan.mobile.netroid.toolbox;

import android.os.Looper;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.NetroidLog;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.request.FileDownloadRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A class that to download big file. <br>
 * 
 * <p> it controls the number of concurrent download tasks and check each
 * task is in correct state to download file correctly.</p>
 * 
 */
public class FileDownloader {
	
	private final RequestQueue mRequestQueue;
	/**
	 * Holds every controller that has not yet finished or been discarded, including paused ones,
	 * so they can be resumed later.
	 */
	private final List<DownloadController> mTaskQueue;
	private final int mParallelTaskCount;
	/**
	 * Decides both the order in which schedule starts waiting tasks and the priority policy set on
	 * each request.
	 */
	private Request.PriorityEnum priority= Request.PriorityEnum.FIFO;
	public FileDownloader(RequestQueue queue, int parallelTaskCount) {
        // A limit equal to the pool size is accepted, so with a pool of 4, a count of 4 passes and
        // a count of 5 throws.
        if (parallelTaskCount > queue.getThreadPoolSize()) {
            throw new IllegalArgumentException("parallelTaskCount[" + parallelTaskCount
                    + "] must less than threadPoolSize[" + queue.getThreadPoolSize()
                    + "] of the RequestQueue.");
        }
        mTaskQueue = new ArrayList<DownloadController>();
        mParallelTaskCount = parallelTaskCount;
        mRequestQueue = queue;
    }
	public FileDownloader(RequestQueue queue, Request.PriorityEnum prority, int parallelTaskCount) {
		this(queue,parallelTaskCount);
		this.priority = prority;
	}
	
    /**
     * Creates a new download from the given params.
     * 
     * @param storeFilePath the absolute path to save downloaded file
     * @param url the url of the file to download
     * @param listener callback to notify the result, see {@link Listener}
     * 
     * @return the download controller, see {@link DownloadController}
     */
    public DownloadController add(String storeFilePath, String url, Listener<Void> listener) {
        // Only add checks the calling thread; the other entry points do not.
        throwIfNotOnMainThread();

        DownloadController controller = new DownloadController(storeFilePath, url, listener);
        synchronized (mTaskQueue) {
            mTaskQueue.add(controller);
        }
        // A new controller starts in STATUS_WAITING (0), so schedule may deploy it at once if a
        // slot is free.
        schedule();

        return controller;
    }
    
    /**
     * Returns the first controller whose path and url both match, or null if none does; list order
     * can change whenever schedule sorts it.
     */
    public DownloadController get(String storeFilePath, String url) {
    	synchronized (mTaskQueue) {
    		for(DownloadController controller : mTaskQueue) {
    			if(controller.mStoreFilePath.equals(storeFilePath) && controller.mUrl.equals(url)) {
    				return controller;
    			}
    		}
    	}
    	return null;
    }
    
    private void schedule() {
        // Running tasks are counted again on every call rather than kept in a counter, so the
        // status fields are the only record of how busy the downloader is.
        int taskInProgress = 0;

        synchronized (mTaskQueue) {
            for (DownloadController controller : mTaskQueue) {
                if (controller.isDownloading()) {
                    taskInProgress++;
                }
            }

            if (taskInProgress >= mParallelTaskCount) {
                return;
            }
            
            // Sorting uses compareTo: FIFO starts the oldest waiting task first, and any other
            // policy starts the newest first.
            Collections.sort(mTaskQueue);

            // Start waiting tasks until the parallel limit is reached
            for (DownloadController controller : mTaskQueue) {
                // deploy returns true only for a waiting task, so paused, failed or finished
                // entries are skipped. For example, with a limit of 2 and one task running, the
                // first waiting task found fills the last slot and the loop stops.
                if (controller.deploy()) {
                    taskInProgress++;
                    if (taskInProgress == mParallelTaskCount) {
                        return;
                    }
                }
            }
        }
    }

    private void remove(DownloadController controller) {
        synchronized (mTaskQueue) {
            mTaskQueue.remove(controller);
        }
        // Removing a task frees its slot, so a waiting task can start.
        schedule();
    }
    
    /**
     * Control the group of downloads which were added to {@link FileDownloader}. Each download
     * task has an DownloadController to expose the open operations include pause, resume and discard
     */
    public class DownloadController implements Comparable<DownloadController> {

        public static final int STATUS_WAITING = 0;

        public static final int STATUS_DOWNLOADING = 1;

        public static final int STATUS_PAUSE = 2;

        public static final int STATUS_SUCCESS = 3;

        public static final int STATUS_DISCARD = 4;

        public static final int STATUS_FAILED = 5;

        /**
         * One counter shared by every controller gives each a unique, increasing sequence number.
         */
        private static final AtomicInteger mIntegerCreater = new AtomicInteger();

        private int mSequnce;

        private String mStoreFilePath;

        private String mUrl;

        private FileDownloadRequest mRequest;

        private int mStatus;

        private Listener<Void> mListener;

        private DownloadController(String storeFilePath, String url, Listener<Void> listener) {
            this.mStoreFilePath = storeFilePath;
            this.mListener = listener;
            this.mUrl = url;
            // Order of adding, which compareTo sorts by.
            this.mSequnce = mIntegerCreater.incrementAndGet();
        }

        private boolean deploy() {
            boolean ok = false;
            if (mStatus == STATUS_WAITING) {
                // A new request is built on each deploy, so a resumed task gets a fresh request
                // rather than the cancelled one.
                mRequest = new FileDownloadRequest(mStoreFilePath, mUrl);  
                mRequest.setPriorityPolicy(priority);
                mRequest.setListener(new Listener<Void>() {

                    // Set by onCancel so that later callbacks of a paused request neither notify
                    // the caller nor remove the controller, which keeps it queued for resume.
                    boolean isCanceled;

                    @Override
                    public void onPreExecute() {
                        mListener.onPreExecute();
                        mStatus = STATUS_DOWNLOADING;
                    }

                    @Override
                    public void onFinish() {
                        if (!isCanceled) {
                            mListener.onFinish();
                            // Runs only for requests that were not cancelled, then frees the slot
                            // and reschedules through remove.
                            remove(DownloadController.this);
                        }
                    }

                    @Override
                    public void onSuccess(Void response) {
                        if (!isCanceled) {
                            mListener.onSuccess(response);
                        }
                        // Leaving STATUS_DOWNLOADING here means isDownloading no longer counts
                        // this task against the limit.
                        mStatus = STATUS_SUCCESS;
                    }

                    @Override
                    public void onError(NetroidError error) {
                        if (!isCanceled) {
                            mListener.onError(error);
                        }
                        mStatus = STATUS_FAILED;
                    }

                    @Override
                    public void onCancel() {
                        mListener.onCancel();
                        isCanceled = true;
                        mStatus = STATUS_PAUSE;
                    }

                    @Override
                    public void onProgressChange(long fileSize, long downloadedSize) {
                        mListener.onProgressChange(fileSize, downloadedSize);
                        mStatus = STATUS_DOWNLOADING;
                    }

                });  
                // The status is set before the request is queued, so the running count in schedule
                // already includes this task.
                mStatus = STATUS_DOWNLOADING;
                mRequestQueue.add(mRequest);
                NetroidLog.d("deployed.........");
                ok = true;
            }
            return ok;
        }
        
        public int getStatus() {
			return mStatus;
		}
        public void setStatus(int status) {
			this.mStatus = status;
		}
        public boolean isDownloading() {
            return mStatus == STATUS_DOWNLOADING;
        }

        public boolean pause() {
            boolean ok = false;
            if (mStatus == STATUS_DOWNLOADING) {
                // The status is set before the call to cancel so that the schedule call below no
                // longer counts this task and can start another waiting one.
                mStatus = STATUS_PAUSE;
                mRequest.cancel();
                schedule();
                ok = true;
            }
            return ok;
        }

        public boolean resume() {
            boolean ok = false;
            if (mStatus == STATUS_PAUSE) {
                // The task only goes back to waiting; it restarts when schedule finds a free slot,
                // which may happen on a later call.
                mStatus = STATUS_WAITING;
                schedule();
                ok = true;
            }
            return ok;
        }

        public boolean discard() {
            boolean ok = false;
            // Waiting, paused, failed and running tasks can all be discarded; only a running task
            // has a live request to cancel.
            if (mStatus != STATUS_DISCARD && mStatus != STATUS_SUCCESS) {
                if (mStatus == STATUS_DOWNLOADING) {
                    mRequest.cancel();
                }
                mStatus = STATUS_DISCARD;
                remove(this);
                ok = true;
            }
            return ok;
        }

        @Override
        public int compareTo(DownloadController another) {
            // The difference of sequence numbers gives ascending order for FIFO; the negated
            // difference reverses it, so the newest task sorts first.
            return priority == Request.PriorityEnum.FIFO ? mSequnce - another.mSequnce : - mSequnce
                    + another.mSequnce;
        }

    }

    public void clearAll(){
        synchronized (mTaskQueue) {
            // Discards the head of the list until the list is empty; a successful discard takes
            // the controller out through remove.
            do {
                if (mTaskQueue.size() > 0) {
                   mTaskQueue.get(0).discard();
                } else {
                    break;
                }
            } while (true);
        }
    }
    
    private void throwIfNotOnMainThread() {
        // Comparing the current thread's Looper with the main Looper detects calls made from
        // background threads.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }
}
