package com.yy.sdk.outlet;

import android.os.RemoteException;

import com.yy.sdk.config.IConfig;

/**
 * The app side's view of the session's settings.
 */
public class ConfigLet {
	/** 0 when the service is not bound or not logged in. */
	public static int myUid() {
		try {
			IConfig config = YYGlobals.config();
			return config == null ? 0 : config.uid();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return 0;
	}
}
