/*
 * Keeps only the session id from prepare, the server list from networkOP and handleReget, and a
 * start time. startVideo and checkConnect post their status codes to the listener through the main
 * looper, so a test sees them only after idling that looper. unbind clears the start time, and
 * from then on getVideoDuration returns 0 and checkConnect posts nothing until the next successful
 * startVideo.
 */
package com.lorlator.mobile.videosdk;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the video engine (the native video SDK and its YYVideoService): a plain object
 * that lets the calls' video half run. Binding succeeds on the main thread; startVideo reports
 * the video connection (5003) when it has a session and servers; it captures, encodes and shows
 * nothing, so its counters stay 0 apart from the duration.
 */
public class YYVideo {
	public interface OnVideoStatusListener {
		void onVideoStatusChange(int status);
	}

	public interface OnServiceBoundListener {
		void onServiceBound(boolean success);
	}

	private static final int OP_NETWORK_CONNECTED = 5003;
	private static final int OP_NETWORK_DISCONNECTED = 5004;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile OnVideoStatusListener mListener;
	private final List<IPInfo> mServers = new ArrayList<IPInfo>();
	private int mSid;
	private boolean mCapturePaused = false;
	private boolean mPreviewInFront = true;
	private long mStartTime = 0;

	public YYVideo(Context context) {
	}

	public void bind(final OnServiceBoundListener l) {
		mHandler.post(new Runnable() {
			public void run() {
				l.onServiceBound(true);
			}
		});
	}

	public void unbind() {
		mStartTime = 0;
	}

	public void setVideoStatusListener(OnVideoStatusListener l) {
		mListener = l;
	}

	private void report(final int status) {
		mHandler.post(new Runnable() {
			public void run() {
				OnVideoStatusListener l = mListener;
				if (l != null) {
					l.onVideoStatusChange(status);
				}
			}
		});
	}

	public void prepare(int uid, int sid, int srcId, int pipUid, int timestamp, byte[] cookie) {
		mSid = sid;
	}

	public void networkOP(int op, List<IPInfo> list) {
		mServers.clear();
		mServers.addAll(list);
	}

	public void handleReget(List<IPInfo> list) {
		mServers.addAll(list);
	}

	public void startVideo() {
		if (mSid != 0 && !mServers.isEmpty()) {
			mStartTime = SystemClock.elapsedRealtime();
			report(OP_NETWORK_CONNECTED);
		} else {
			report(OP_NETWORK_DISCONNECTED);
		}
	}

	public void checkConnect() {
		if (mStartTime > 0) {
			report(OP_NETWORK_CONNECTED);
		}
	}

	public int getVideoDuration() {
		return mStartTime > 0 ? (int) (SystemClock.elapsedRealtime() - mStartTime) : 0;
	}

	public void pauseCapture() { mCapturePaused = true; }
	public void resumeCapture() { mCapturePaused = false; }
	public boolean isCapturePaused() { return mCapturePaused; }
	public void muteVideo(boolean mute) { }
	public void switchViews() { mPreviewInFront = !mPreviewInFront; }
	public boolean IsPreviewInFront() { return mPreviewInFront; }
	public boolean switchCamera(int index) { return true; }
	public void clearPlayingFlag() { }
	public void setSurfaceView(SurfaceView dummy, GLSurfaceView front, GLSurfaceView back) { }
	public void setViewBorderWidth(GLSurfaceView v, int width) { }
	public void setCodeRateRange(int min, int max) { }
	public void setInitCodeRate(int rate) { }
	public void setEncodeType(int type) { }
	public void setPreferEncodeResolution(int w, int h) { }
	public void setCameraIndex(int index) { }
	public void enableP2pVideo(boolean enable) { }
	public void fixUVPlanePosition(boolean fix) { }
	public void enableVideoInterleave(boolean enable) { }
	public void setFocusMode(String mode) { }
	public void setIsCaller(boolean caller) { }
	public void enableP2pInServer(boolean enable) { }
	public void enableCongestionControl(boolean enable) { }
	public void enableModifiedCongestionControl(boolean enable) { }
	public void setCongestionControlMod(int mod) { }
	public void enableGroup(boolean group) { }
	public void enableVideoP2pModify(boolean enable) { }
	public void setLowQualityMonitor(int interval, int threshold, int count) { }
	public void setCaptureMaxResolution(int w, int h) { }
	public void setPreviewEncodeResolutionSelectionMode(int mode) { }
	public int getBytesRecv() { return 0; }
	public int getBytesSend() { return 0; }
	public int getCameraCapCount() { return 0; }
	public int getEncodeCount() { return 0; }
	public int getWriteCodeRate() { return 0; }
	public int getReadCodeRate() { return 0; }
	public int getCameraOpenWidth() { return 0; }
	public int getCameraOpenHeight() { return 0; }
	public int getRemoteWidth() { return 0; }
	public int getRemoteHeight() { return 0; }
	public int getCodeRate() { return 0; }
	public int getCodecType() { return 0; }
	public int getFrameRate() { return 0; }
	public int getBandwidth() { return 0; }
	public int getLossRate() { return 0; }
	public int getLossPackageCount() { return 0; }
	public int getRtt() { return 0; }
	public long getVideoEncodeBytes() { return 0; }
}
