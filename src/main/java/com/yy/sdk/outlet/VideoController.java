/*
 * Controls the video side of a call. It sets which surface views show the local preview and the
 * remote picture, pauses and mutes capture, and switches camera or views. It also reads the remote
 * frame size, video traffic and round-trip time.
 */
package com.yy.sdk.outlet;

import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

/**
 * 本类负责对视频 或 视频通话中的视频部分进行控制的操作管理。
 */
public interface VideoController {
	/* 设置预览和远端画面 */
	void setSurfaceView(SurfaceView dummyPreview, GLSurfaceView frontPreview, GLSurfaceView backPreview);
	void pauseCapture();
	void resumeCapture();
	boolean isCapturePaused();
	void muteVideo();
	void unmuteVideo();
	void checkConnect();
	boolean switchCamera();
	void switchViews();
	boolean IsPreviewInFront();
	boolean isCameraUsable();
	boolean isCameraSwitchable();
	/**
	 * Writes the status into the given builder instead of returning it.
	 */
	void getVideoStatusInfo(StringBuilder sb);
	boolean IsFirstFrameArrived();
	int getRemoteWidth();
	int getRemoteHeight();
	int getNetworkVideoTraffic();
	int getVideoRTT();
	void clearFirstIFrameFlag();
	void setViewBorderWidth(GLSurfaceView v, int width);
}
