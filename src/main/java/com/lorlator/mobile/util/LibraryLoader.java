package com.lorlator.mobile.util;

import android.content.Context;

/**
 * Loads one of the media SDK's native libraries by name. Throws UnsatisfiedLinkError when the
 * library is not there; the callers catch it.
 */
public class LibraryLoader {
	public static void load(Context context, String libName, ClassLoader loader) {
		Log.i("yy-media", "[LibraryLoader]loading " + libName);
		System.loadLibrary(libName);
	}
}
