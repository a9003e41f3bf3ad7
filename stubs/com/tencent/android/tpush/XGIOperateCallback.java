package com.tencent.android.tpush;

/**
 * Stand-in for the Tencent push SDK's registration callback (com.tencent.android.tpush; the
 * push service can't be had here).
 */
public interface XGIOperateCallback {
	void onSuccess(Object data, int flag);

	void onFail(Object data, int errCode, String msg);
}
