/*
 * Callback interface for call events. It reports alerting, acceptance, establishment, rejection,
 * reconnection, and local or remote end. It also reports video open and close requests, the first
 * video frame, speaking status on each side, key-value info exchange and the binding of the media
 * SDK.
 */
package com.yy.sdk.outlet;

/**
 * 通话事件侦听。
 */
public interface CallListener {

	/**
	 * 呼叫已发出，等待对方响应。
	 */
	public void onCallAlerting(Call call);

	/**
	 * 通话已建立。
	 */
	public void onCallEstablished(Call call);

	/**
	 * 目标方拒绝通话。
	 */
	public void onCallReject(Call call);

	/**
	 * 通话正在重连。
	 */
	public void onCallReconnecting(Call call);

	/**
	 * 通话结束。
	 */
	public void onCallEnd(Call call);
	
	/**
	 * 对方结束通话。
	 */
	public void onCallRemoteEnd(Call call);

	public void onCallAccept(Call call);

	/**
	 * 交换信息
	 */
	public void onCallExchangeInfo(String key, String value);

	/**
	 * 视频第一帧数据到达
	 */
	public void onVideoFirstFrameArrived(Call call);

	/**
	 * 对方请求开启视频
	 */
	void onVideoRemoteReqOpen(Call call);

	/**
	 * 对方请求关闭视频
	 */
	public void onVideoRemoteReqClose(Call call);

	/* 远端说话/静音 */
	public void onRemoteSayingStatusChange(boolean bSaying);

	/* 本地说话/静音 */
	public void onMySelfSayingStatusChange(boolean bSaying);

	/* MSSDK 已绑定 */
	public void onMSSDKBound();
}
