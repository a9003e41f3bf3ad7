/*
 * Handle of one 1v1 call: state and detail queries, listener registration, answering and hanging
 * up, requests for the peer's video, key-value exchange and the audio and video controllers.
 */
package com.yy.sdk.outlet;

import com.yy.sdk.call.data.CallDetails;
import com.yy.sdk.call.data.CallDirection;
import com.yy.sdk.call.data.CallState;
import com.yy.sdk.call.data.CallType;

/**
 * 一个 1v1 通话。
 */
public interface Call {
	int getCallId();

	CallState getState();

	CallType getCallType();

	CallDirection getDirection();

	String getRemoteName();

	CallDetails getDetails();

	void addCallListener(CallListener listener);

	void removeCallListener(CallListener listener);

	/* 接听来电 */
	void answer(CallType type);

	/* 挂断或拒绝 */
	void hangup(HangupReason reason);

	/* 请求对方开启/关闭视频 */
	void reqRemoteOpenVideo();

	/**
	 * Counterpart of reqRemoteOpenVideo.
	 */
	void reqRemoteCloseVideo();

	/* 与对方交换信息 */
	void exchangeInfo(String key, String value);

	AudioController getAudioController();

	VideoController getVideoController();
}
