/*
 * Each static method gets the call manager through manager(), forwards its arguments unchanged and
 * returns the manager's result. A missing manager and a RemoteException both end in the same
 * fallback, so a caller cannot tell an unbound service from a failed call or a manager that
 * answered 0 or false. No state is kept, so the methods can be called in any order.
 */
package com.yy.sdk.outlet;

import android.os.RemoteException;

import com.yy.sdk.call.ICallListener;
import com.yy.sdk.call.ICallManager;
import com.yy.sdk.call.data.CallStartUIInfo;
import com.yy.sdk.util.LogUI;

/**
 * The app side's facade over the service's call manager (YYGlobals.callManager()). A remote
 * failure or an unbound service reads as "not done": 0, false or nothing sent.
 */
public class CallLet {
	private static final String TAG = "lorlator-call";

	/**
	 * Turns the IllegalStateException from YYGlobals.callManager into a logged null; a null from
	 * callManager itself passes through unchanged.
	 */
	private static ICallManager manager() {
		try {
			return YYGlobals.callManager();
		} catch (IllegalStateException e) {
			LogUI.w(TAG, "CallLet: " + e.getMessage());
			return null;
		}
	}

	/** Throws IllegalStateException while the service is not bound. */
	public static void setCallListener(ICallListener listener) {
		// Calls YYGlobals.callManager directly instead of manager(), so only here the exception
		// reaches the caller.
		ICallManager m = YYGlobals.callManager();
		if (m == null) {
			return;
		}
		try {
			m.setCallListener(listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static int startCall(boolean isGroup, String name, int callType, int initCallType) {
		ICallManager m = manager();
		if (m == null) {
			// 0 stands for no call started.
			return 0;
		}
		try {
			return m.startCall(isGroup, name, callType, initCallType);
		} catch (RemoteException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * false when the manager is missing or the call throws, as well as when the manager answers
	 * false.
	 */
	public static boolean getIncomingCall(CallStartUIInfo out, int callId) {
		ICallManager m = manager();
		if (m == null) {
			return false;
		}
		try {
			return m.getIncomingCall(out, callId);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void answerCall(boolean accept, int callId, int callType) {
		ICallManager m = manager();
		if (m == null) {
			return;
		}
		try {
			m.answerCall(accept, callId, callType);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same fallback as getIncomingCall: false on any failure.
	 */
	public static boolean onUIStarted(int ssrcId) {
		ICallManager m = manager();
		if (m == null) {
			return false;
		}
		try {
			return m.onUIStarted(ssrcId);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean onUIPing(int ssrcId) {
		ICallManager m = manager();
		if (m == null) {
			return false;
		}
		try {
			return m.onUIPing(ssrcId);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Void requests give the caller no result, so a stack trace is the only sign of a failed call.
	 */
	public static void ackCallMsg(int code) {
		ICallManager m = manager();
		if (m == null) {
			return;
		}
		try {
			m.ackCallMsg(code);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static void stopCall(int reason, int ssrcId) {
		ICallManager m = manager();
		if (m == null) {
			return;
		}
		try {
			m.stopCall(reason, ssrcId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static void exChangeInfo(int remoteUid, String key, String value, int ssrcId) {
		ICallManager m = manager();
		if (m == null) {
			return;
		}
		try {
			m.exChangeInfo(remoteUid, key, value, ssrcId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static void regetMsList(int sid, int ssrcId) {
		ICallManager m = manager();
		if (m == null) {
			return;
		}
		try {
			m.regetMsList(sid, ssrcId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
