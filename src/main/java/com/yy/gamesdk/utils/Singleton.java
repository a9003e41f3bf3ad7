/*
 * Lazily creates one instance per Singleton object through the subclass's create(), using
 * double-checked locking.
 */
package com.yy.gamesdk.utils;

public abstract class Singleton<T> {
	/**
	 * volatile makes the instance fully visible to threads that skip the lock.
	 */
	private volatile T mInstance;
	
	public final T get() {
	    if (mInstance != null) {
	    	return mInstance;
	    }
	    else {
		synchronized (this) {
		    // The second check inside the lock ensures create() runs at most once, even when
		    // threads race.
		    if (mInstance == null) {
			    mInstance = create();  
		    }
		    return mInstance;
		}
	    }
	}
	
	protected abstract T create();
}
