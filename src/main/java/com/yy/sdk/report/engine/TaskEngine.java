/*
 * Serial task scheduler: add stamps each Task with a rising order number and puts it on a priority
 * queue that one pooled TaskExcutor drains. Tasks therefore run on a single background thread, in
 * the order given by Task's own ordering. If the queue classes fail to load, add falls back to an
 * AlternateHandler running on its own HandlerThread. stop shuts the pool, quits the executor and
 * drops pending tasks.
 */
package com.yy.sdk.report.engine;

import android.os.HandlerThread;

import com.yy.sdk.common.ReportLog;
import com.yy.sdk.report.handler.AlternateHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 调度引擎，加在队列中的任务会自动排序执行
 */
public class TaskEngine {

	private static TaskEngine sTaskEngine;

	private PriorityBlockingQueue<Task> mTaskQueue;

	private ExecutorService mExecutorPool;

	private final int mThreadPoolSize = 1;

	private TaskExcutor[] mTaskExcutor = new TaskExcutor[mThreadPoolSize];

	private AtomicInteger mOrderCounter = new AtomicInteger();

	private AlternateHandler mAlternateHandler;

	/**
	 * Returns one shared engine, created on the first call; the public constructor can still build
	 * others.
	 */
	public static TaskEngine buildEngine() {
		if( sTaskEngine == null ) {
			sTaskEngine = new TaskEngine();
		}
		return sTaskEngine;
	}

	public TaskEngine() {
		try {
			mTaskQueue = new PriorityBlockingQueue<Task>();
			mExecutorPool = Executors.newFixedThreadPool( mThreadPoolSize );

			for( int i = 0;i < mThreadPoolSize;i ++ ) {
				mTaskExcutor[i] = new TaskExcutor( mTaskQueue );
				mExecutorPool.execute( mTaskExcutor[i] );
			}
		} catch( NoClassDefFoundError e ) {
			e.printStackTrace();
		}
	}

	/**
	 * 把当前任务加到队列中调度
	 */
	public boolean add( Task task ) {
		boolean ret = false;
		try {
			// Numbers start at 1 and grow by one per call, so three adds are stamped 1, 2 and 3.
			task.setOrder( mOrderCounter.incrementAndGet() );
			ret = mTaskQueue.add( task );
		} catch( NoClassDefFoundError e ) {
			e.printStackTrace();
			ReportLog.e( "report error:%s",e.getMessage() );
			if( mAlternateHandler == null ) {// 如果队列添加功能不可用，就用异步线程替换
				HandlerThread ht = new HandlerThread( "AlternateHandler" );
				ht.start();
				mAlternateHandler = new AlternateHandler( ht.getLooper() );
			}
			mAlternateHandler.addTask( task );
			// In this fallback the method returns false; the handler is created once and reused,
			// and each add posts a message delayed by 50 ms.
			mAlternateHandler.sendEmptyMessageDelayed( 0,50 );
		}
		return ret;
	}

	public void stop() {
		ReportLog.d( "engine is stoped." );
		try {
			if( mExecutorPool != null && !mExecutorPool.isShutdown() ) {
				mExecutorPool.shutdown();
				mExecutorPool = null;
			}

			if( mTaskExcutor != null ) {
				for( TaskExcutor excutor:mTaskExcutor ) {
					excutor.quit();
				}
				mTaskExcutor = null;
			}

			if( mTaskQueue != null ) {
				for( Task task:mTaskQueue ) {
					task.quit();
					mTaskQueue.remove( task );
				}
			}
		} catch( NoClassDefFoundError e ) {
			e.printStackTrace();
		}
	}
}
