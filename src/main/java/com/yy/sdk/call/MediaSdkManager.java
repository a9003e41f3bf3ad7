/*
 * Drives one call's audio engine (YYMedia) and video engine (YYVideo) behind the AudioController
 * and VideoController interfaces. The call order is fixed: prepareMSSDK creates the engine
 * objects, bindMSSDK binds their services and reports once through OnMediaSDKStatusListener, and
 * startMSSDK configures the engines and connects them to the servers in a PYYMediaServerInfo.
 * Connection and video status callbacks from the engines are posted onto the UI handler. There
 * they become MS_ or VS_ states plus EVENT_ codes for the same listener. unprepareMSSDK stops and
 * releases both engines and resets per-call fields. Most controls do nothing, or return a default,
 * while an engine is null or its service is not OK.
 */
package com.yy.sdk.call;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceView;

import com.yy.sdk.call.data.CallType;
import com.yy.sdk.outlet.AudioController;
import com.yy.sdk.outlet.VideoController;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.call.PYYMediaServerInfo;
import com.yy.sdk.util.CpuInfo;
import com.yy.sdk.util.LogUI;
import com.yy.sdk.util.Utils;
import com.lorlator.mobile.mediasdk.YYMedia;
import com.lorlator.mobile.videosdk.YYVideo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance serves call after call. The camera indices found in the constructor survive
 * resetState, while the per-call fields go back to their defaults in unprepareMSSDK.
 */
public class MediaSdkManager implements AudioController, VideoController {

	/**
	 * Passed to setDebugMode only when the audio service binds, so a change made after bindMSSDK
	 * does not reach the current engine.
	 */
	public static boolean sIsDebug = false;

	private static final String TAG = "lorlator-call";

	/**
	 * Values for setPeerAliveThreshold. enablePeerAliveCheck uses 20 when both ends are on 3G or
	 * WiFi and 30 in every other case.
	 */
	private static final int PEER_NOT_ALIVE_CHECK_INTERVAL_3G_WIFI = 20;
	private static final int PEER_NOT_ALIVE_CHECK_INTERVAL_2G = 30;

	/**
	 * Third argument of onMSSDKStatusChange. EVENT_NONE marks a plain state change.
	 * EVENT_MEDIA_REGET_MS_LIST is sent for both the audio and the video server-list request.
	 */
	public static final int EVENT_NONE                             = 0;
	public static final int EVENT_MEDIA_REGET_MS_LIST              = 1;
	public static final int EVENT_MEDIA_RECORDER_DEVICE_ERROR      = 2;
	public static final int EVENT_MEDIA_RECORD_LOGINMS_TS          = 3;
	public static final int EVENT_VIDEO_OP_FIRST_IFRAME_ARRIVE     = 10;
	public static final int EVENT_VIDEO_OP_INVALID_CAMERA_INDEX    = 11;
	public static final int EVENT_VIDEO_OP_REMOTE_VIDEO_RESOLUTION_CHANGED = 12;
	public static final int EVENT_VIDEO_OP_LOW_VIDEO_QUALITY = 13;
	public static final int EVENT_VIDEO_OP_NORMAL_VIDEO_QUALITY = 14;
	public static final int EVENT_VIDEO_OP_CAMERA_RESOLUTION_SET = 15;
	public static final int EVENT_VIDEO_OP_CAMERA_OPEN_ERROR = 16;

	/**
	 * Audio server states, reported with isMediaServer true. They occupy 0 to 5, so they never
	 * overlap the VS_ values, which occupy 10 to 15.
	 */
	public static final int MS_CONNECTING                          = 0;
	public static final int MS_DISCONNECTED                        = 1;
	public static final int MS_SERVER_CONNECTED                    = 2;
	public static final int MS_PEER_CONNECTED                      = 3;
	public static final int MS_RECONNECTING                        = 4;
	public static final int MS_PEER_NOT_ALIVE                      = 5;

	/**
	 * Video connection states, reported with isMediaServer false.
	 */
	public static final int VS_CONNECTING                          = 10;
	public static final int VS_CONNECTED                           = 11; // network connected now
	public static final int VS_RECONNECTING                        = 12;
	public static final int VS_DISCONNECTED                        = 13;
	public static final int VS_P2PCONNECTED                        = 14;
	public static final int VS_P2PDISCONNECTED                     = 15;

	private Context mContext;
	private OnMediaSDKStatusListener mOnMediaSDKStatusListener;
	/**
	 * Every engine status callback and every late recorder start is posted here, so the state
	 * fields below are changed on that handler's thread.
	 */
	private Handler mUIHandler;

	/**
	 * Both engine fields are null until prepareMSSDK and become null again in stopMedia and
	 * stopVideo. Methods that dereference them without a check need a prepared engine.
	 */
	private YYMedia mMedia;
	private YYVideo mVideo;

	/**
	 * Peer size defaults to portrait 240x320. setPeerInfo keeps width no larger than height.
	 */
	private int mPeerNetworkType = YYMedia.NETWORK_UNKNOWN;
	private int mPeerScreenWidth = 240;
	private int mPeerScreenHeight = 320;
	private boolean mIsIncoming = false;
	/**
	 * Set at the first server connect that comes before any peer connect. enableRecorderDevice
	 * reads it to decide whether to start recording late.
	 */
	private boolean mMSHasConnected = false;
	/**
	 * Tells a first server connect apart from a reconnect after the peer was reached, in both
	 * handleMediaConnectStatus branches.
	 */
	private boolean mMSPeerHasConnected = false;
	/**
	 * Keeps enableRecorderDevice from starting the recorder a second time. stopMedia clears it.
	 */
	private boolean mIsRecorderStarted = false;
	/**
	 * Mirrors the last enableRecorderDevice argument. The recorder starts at server connect only
	 * while this is true.
	 */
	private boolean mCanStartRecorder = true;
	private boolean mRecorderMuted = false;
	/**
	 * Last front view passed to the video engine. setSurfaceView skips a repeat call with the same
	 * front view.
	 */
	private GLSurfaceView mFrontGLSurfaceView = null;
	/**
	 * Read by startMedia and startVideo, so setGroup must come before startMSSDK to affect a call.
	 */
	private boolean mGroupChannel = false;

	// set once the media SDK services have been bound
	private AtomicBoolean mHasMediaSDKBounded = new AtomicBoolean(false);
	
	/**
	 * Only logs focus changes. The same instance is passed to requestAudioFocus and
	 * abandonAudioFocus so the abandon matches the earlier request.
	 */
	@SuppressLint("NewApi")
	private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			LogUI.e(TAG, "###### audio focus changed after request:" + focusChange);

		}
	};

	/**
	 * Camera probing happens once here rather than per call, so a camera added or lost later is
	 * not noticed.
	 */
	public MediaSdkManager(Context context, Handler handler, OnMediaSDKStatusListener listener) {
		mContext = context;
		mUIHandler = handler;
		mOnMediaSDKStatusListener = listener;

		initCameraIndex();
	}

	/**
	 * A zero width or height leaves the stored size alone but still updates the network type. For
	 * example, 640x480 is swapped and stored as width 480, height 640. It is then pushed to a live
	 * video engine as (640, 480), height first, the same order initVideo uses.
	 */
	public void setPeerInfo(int peerNetType, int peerWidth, int peerHeight) {
		LogUI.v(TAG, "setPeerInfo peerNetType=" + peerNetType + ", peerWidth="
				+ peerWidth + ", peerHeight=" + peerHeight);
		mPeerNetworkType = peerNetType;
		if (peerWidth != 0 && peerHeight != 0) {
			if (peerWidth > peerHeight) {
				// keep peer screen width <= height
				int tmp = peerWidth;
				peerWidth = peerHeight;
				peerHeight = tmp;
			}
			mPeerScreenWidth = peerWidth;
			mPeerScreenHeight = peerHeight;
			if (mVideo != null) {
				mVideo.setPreferEncodeResolution(mPeerScreenHeight, mPeerScreenWidth);
			}
		}
	}

	/**
	 * Must be called before startMSSDK; see mGroupChannel.
	 */
	public void setGroup(boolean group) {
		mGroupChannel = group;
	}

	public int getPeerNetworkType() {
		return mPeerNetworkType;
	}

	public void setPeerNetworkType(int type) {
		LogUI.v(TAG, "setPeerNetworkType type=" + type);
		mPeerNetworkType = type;
	}

	/**
	 * Restores the defaults for the next call and puts the camera back on front, or on back if
	 * there is no front camera. The last-traffic fields are left alone, so the totals of the ended
	 * call stay readable.
	 */
	private void resetState() {
		mIsIncoming = false;
		mPeerNetworkType = YYMedia.NETWORK_UNKNOWN;
		mPeerScreenWidth = 240;
		mPeerScreenHeight = 320;
		mMSState = MS_CONNECTING;
		mVSState = VS_CONNECTING;
		mMSHasConnected = false;
		mMSPeerHasConnected = false;
		mIsVideoFirstFrameArrived = false;
		mRecorderMuted = false;

		mHasMediaSDKBounded.set(false);

		mFrontGLSurfaceView = null;
		if (mFrontCameraIndex != -1) {
			mCurrentCameraIndex = mFrontCameraIndex;
		} else if (mBackCameraIndex != -1) {
			mCurrentCameraIndex = mBackCameraIndex;
		}
	}

	private int mMSState = MS_CONNECTING;
	private int mVSState = VS_CONNECTING;

    /**
     * State value from the MS_ range, changed only on the UI handler thread.
     */
    public int getMSState() {
    	return mMSState;
    }

    /**
     * State value from the VS_ range.
     */
    public int getVSState() {
    	return mVSState;
    }

    public YYMedia getYYMedia() {
    	return mMedia;
    }

    public YYVideo getYYVideo() {
    	return mVideo;
    }

    /**
     * Must precede bindMSSDK, since bindMedia dereferences mMedia without a check. mIsIncoming is
     * stored first because initMedia and initVideo do not take it, but startMedia and startVideo
     * read it later.
     */
    public void prepareMSSDK(boolean isIncoming, final CallType calltype) {
    	mIsIncoming = isIncoming;
    	initMedia();
		if (calltype == CallType.AUDIO_VIDEO) { // audio only, not init video stuff
			initVideo();
		}
    }

    /**
     * Audio is stopped before video, and each stop saves its traffic counter before releasing.
     * resetState runs last so the stop methods still see the engines.
     */
    public void unprepareMSSDK() {
		stopMedia();
		stopVideo();
		resetState();
    }

    public boolean hasMediaSDKBounded() {
    	return mHasMediaSDKBounded.get();
    }

    public void setMediaSDKBounded() {
    	mHasMediaSDKBounded.set(true);
    }

    /**
     * Chains the two binds. Once audio is bound, an AUDIO_VIDEO call binds video and reports the
     * video result. Any other call type reports the audio result directly. bindMedia always passes
     * true, so the outer flag only decides whether video is bound. The status listener is called
     * once for each bindMSSDK.
     */
    public void bindMSSDK(final int ssrcId, final CallType calltype) {
    	LogUI.v(TAG, "bindMSSDK calltype = " + calltype + " SSrcId = " + ssrcId);
		bindMedia(new OnMSSDKBoundListener() {
			@Override
			public void onMSSDKBound(boolean bSuccess) {
				LogUI.v(TAG, "onbindMedia success=" + bSuccess + ", ssrcId=" + ssrcId);

				if(bSuccess && calltype == CallType.AUDIO_VIDEO) {
					bindVideo(new OnMSSDKBoundListener() {
						@Override
						public void onMSSDKBound(boolean bSuccess) {
							LogUI.v(TAG, "bindVideo success=" + bSuccess + ", ssrcId=" + ssrcId);
							mOnMediaSDKStatusListener.onMSSDKBound(bSuccess, ssrcId);
						}
					});
				} else {
					mOnMediaSDKStatusListener.onMSSDKBound(bSuccess, ssrcId);
				}
			}
		});
    }

	// traffic of the last call, kept after the SDKs have been stopped
	private int mLastNetworkAudioTraffic = 0;
	/**
	 * Video counterpart of the saved audio traffic, written by stopVideo.
	 */
	private int mLastNetworkVideoTraffic = 0;

    /**
     * Clears the saved traffic of the previous call first. Video is started only when audio
     * succeeded and the call is AUDIO_VIDEO. A video failure returns false but leaves audio
     * running.
     */
    public boolean startMSSDK(int sid, PYYMediaServerInfo msinfo, CallType calltype) {
    	LogUI.v(TAG, "startMSSDK");
    	mLastNetworkAudioTraffic = 0;
    	mLastNetworkVideoTraffic = 0;
		boolean ret = startMedia(sid, msinfo);
		if(ret && calltype == CallType.AUDIO_VIDEO) {
			ret = startVideo(sid, msinfo);
		}
		return ret;
    }

    /**
     * Internal step callback. bindMSSDK turns it into one onMSSDKBound on the public listener.
     */
    private interface OnMSSDKBoundListener {
    	void onMSSDKBound(boolean success);
    }

    private void initMedia() {
    	LogUI.v(TAG, "initMedia");
    	mMedia = new YYMedia(mContext);
    }

    /**
     * setDebugMode waits for the bound callback, since the engine service is only usable after
     * binding.
     */
    private void bindMedia(final OnMSSDKBoundListener listener) {
    	LogUI.v(TAG, "bindMedia");
    	mMedia.bind(new YYMedia.OnMediaServiceBoundListener() {

			@Override
			public void onMediaServiceBound() {
				LogUI.i(TAG, "bindMedia onMediaServiceBound");
				mMedia.setDebugMode(sIsDebug);
				listener.onMSSDKBound(true);
			}
		});
    }

    /**
     * -1 means no camera of that facing was found. mCurrentCameraIndex stays -1 when neither
     * exists.
     */
    private int mFrontCameraIndex = -1;
    private int mBackCameraIndex = -1;
    private int mCurrentCameraIndex = -1;
    /**
     * False when camera probing threw. isCameraUsable also requires a current index.
     */
    private boolean mIsCameraUsable = false;

    /**
     * Sets encoder defaults before binding. configVideoParams can later replace the rate settings
     * once both network types are known.
     */
    private void initVideo() {
    	LogUI.v(TAG, "initVideo");
    	mVideo = new YYVideo(mContext);

    	// Bounds from 1000 to 500000 with a start of 100000. The 2G branch of configVideoParams
    	// lowers only the start value.
    	mVideo.setCodeRateRange(1000, 500000); // 1K - 500K
    	mVideo.setInitCodeRate(100000); // 100K

    	mVideo.setEncodeType(0);
		// Height is passed first, as in setPeerInfo, so 240x320 defaults go in as (320, 240).
		mVideo.setPreferEncodeResolution(mPeerScreenHeight, mPeerScreenWidth);

		mVideo.setCameraIndex(0);

		mVideo.enableP2pVideo(true);
		mVideo.fixUVPlanePosition(true);
		mVideo.enableVideoInterleave(true);

		// The camera chosen by initCameraIndex or resetState, front when one exists.
		mVideo.setCameraIndex(mCurrentCameraIndex);
		// Caps capture size from the CPU table before the service binds.
		updateMaxResolutionOnCpuInfo();
    	// The continuous-video mode string is used only from API level 9; older devices get auto
    	// focus.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
    		mVideo.setFocusMode("continuous-video");
    	} else {
    		mVideo.setFocusMode("auto");
    	}

    	// Video callbacks arrive on the engine's thread; handleVideoStatus moves them onto the UI
    	// handler.
    	mVideo.setVideoStatusListener(new YYVideo.OnVideoStatusListener() {

			@Override
			public void onVideoStatusChange(int status) {
				LogUI.d(TAG, "onVideoStatusChange: " + status);
				handleVideoStatus(status);
			}
		});

    	// A zero lastStatTime makes the next getVideoStatusInfo report zero rates and only record
    	// baselines.
    	mLastCameraCapCount = 0;
    	mLastEncodeCount = 0;
		lastStatTime = 0;
		mLastVideoEncodeBytes = 0;
		mIsVideoFirstFrameArrived = false;
    }

    /**
     * Creates the engine lazily, so binding video still works when prepareMSSDK ran with another
     * call type.
     */
    private void bindVideo(final OnMSSDKBoundListener listener) {
    	LogUI.v(TAG, "bindVideo");
		if (mVideo == null) {
    		LogUI.w(TAG, "bind video but mVideo is not inited");
    		initVideo();
    	}
    	mVideo.bind(new YYVideo.OnServiceBoundListener() {

			@Override
			public void onServiceBound(boolean bSuccess) {
				LogUI.i(TAG, "bindVideo onVideoServiceBound");
				listener.onMSSDKBound(bSuccess);
			}
		});
    }

    /**
     * Returns false when mMedia is null, when the server info lacks proxies or cookie, when sid is
     * 0, or when any engine call throws. Audio focus is requested before that validation.
     */
    @SuppressLint("NewApi")
	private boolean startMedia(int sid, PYYMediaServerInfo msinfo) {
    	boolean ret = true;
    	if (mMedia == null) {
    		LogUI.w(TAG, "mMedia=" + mMedia);
    		return false;
    	}
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
	    	AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	    	int result = audioMgr.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
	    	LogUI.i(TAG, "#### request audio focus for voice call, ret=" + result);
    	}

    	try {
		if(msinfo==null || msinfo.mMediaProxyInfo==null || msinfo.mCookie == null || sid == 0) {
			LogUI.i(TAG, "invalid msinfo"+msinfo);
			return false;
		}
		// Registered before prepare and connect, so connection statuses raised by connect are not
		// missed.
		YYMedia.OnMediaConnectionStatusListener mediainterface = new YYMedia.OnMediaConnectionStatusListener() {

			@Override
			public void onMediaConnectionStatusChange(int status) {
				handleMediaConnectStatus(status);
			}
		};
		mMedia.setMediaReadyListener(mediainterface);
		// Both session arguments receive sid; the other values come straight from the server info.
		mMedia.prepare(msinfo.mSrcId, sid, sid, msinfo.mCookie, msinfo.mTimestamp, 220090707);
		ArrayList<com.lorlator.mobile.mediasdk.IPInfo> serverList = this.vector2MediaArray(msinfo.mMediaProxyInfo);

		LogUI.v(TAG, "MeidaService mSrcId:"+msinfo.mSrcId + " mSid:"+sid);
		LogUI.v(TAG, "msinfo.mCookielen:"+msinfo.mCookie.length);
		for(int i=0; i< serverList.size(); i++) {
			LogUI.v(TAG, "MeidaService i:"+i + " ipinfo:"+serverList.get(i).getLog());
		}

		// Replaces the server list; handleRegetMSRes later uses the add operation instead.
		mMedia.networkOP(YYMedia.OP_RESET_SERVER_LIST, serverList);

		// Per the parameter names of setVadConfig, 1200 ms to detect silence and 400 ms to detect
		// voice.
		mMedia.setVadConfig(1200, 400);
		mMedia.enableAGC(true, 255); // enable media auto gain control

		mMedia.enableCompactVoiceHeader(true);

		mMedia.setBufferSize(120, 8000);

		// Jitter buffer delay held between 80 and 5000.
		mMedia.setJBMaxDelay(5000);
		mMedia.setJBMinDelay(80);

		// Models on the engine's stereo-only list get the stereo player.
		if (YYMedia.MODELS_STEREO_ONLY.contains(Build.MODEL)) {
			LogUI.e(TAG, "[audiosdk]use stereo player.");
			mMedia.setStereoPlayer(true);
		}
		mMedia.enableMixer(true);

		// The uplink starts muted and media starts paused. Callers unmute with unmuteAudio and
		// resume with resumeMedia. mRecorderMuted is not changed here.
		mMedia.muteMe(true);

		mMedia.pauseMedia();

		// Voice-communication mic source is used only from Honeycomb on and only for listed
		// models; other models keep the engine default.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			if (YYMedia.MODELS_VOICE_COMMUNICATION.contains(Build.MODEL)) {
				mMedia.setMicType(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
			} else {
				LogUI.e(TAG, "[mic type]do not use VoiceCommunication for " + Build.MODEL);
			}
		}

		// Only the caller enters call mode here. stopMedia leaves call mode for both sides.
		if(!mIsIncoming) {
			mMedia.switchToCallMode(true);
		}

		/* enable/disable AEC*/
	    AudioManager audioMgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	    boolean isSpeakerOn = audioMgr.isSpeakerphoneOn();
       	mMedia.enableAEC(isSpeakerOn);
		LogUI.i(TAG, "[audiosdk]startMedia, enable AEC:" + isSpeakerOn);
		mMedia.changeSpeakerType();
		updateAecmRoutingMode();
 		mMedia.setIsCaller(!mIsIncoming);
 		mMedia.setIsGroupCall(mGroupChannel);
 		// Hook for subclasses, called after all configuration and before start and connect, so
 		// overrides can change any setting above.
 		initMediaParams(mMedia);

 		mMedia.startMedia();
		mMedia.connect();
    	}catch(Exception e) {
    		e.printStackTrace();
    		ret = false;
    	}
		return ret;
    }

    /**
     * Default hook does nothing.
     */
    protected void initMediaParams(YYMedia media) {
    	return;
    }

    /**
     * Returns true once the engine is released and false when there is none or a call threw. The
     * recorder flags are reset even when mMedia is null, so a later call starts clean.
     */
    @SuppressLint("NewApi")
	private boolean stopMedia() {
    	mIsRecorderStarted = false;
    	mCanStartRecorder = true;
		try {
			if (mMedia != null) {
				// Before the media service is bound there is nothing to stop or report, so the
				// object is only released.
				if (!mMedia.IsServiceOK()) {
					mMedia.release();
					mMedia = null;
					return true;
				}
				// Saved before release so getNetworkAudioTraffic can still answer after the engine
				// is gone.
				mLastNetworkAudioTraffic = mMedia.getBytesRead()+mMedia.getBytesWrite();
			    AudioManager audioMgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			    audioMgr.setSpeakerphoneOn(false);
				mMedia.switchToCallMode(false);
				mMedia.stopAudioStatusCheck();
				// Listeners are cleared before disconnect so no further statuses are posted for
				// this engine. handleMediaConnectStatus also drops posts once mMedia is null.
				mMedia.setMediaReadyListener(null);
				mMedia.setOnSpeakerChangeListener(null);
				mMedia.enableAGC(false, 0);
				mMedia.setSoundTouchEffect(false, 0.0f);
				// Recording stops before disconnect and stopMedia, and release comes last.
				mMedia.stopRecord();
				LogUI.e(TAG, "[call-control]stopRecord.");
				mMedia.disconnect();
				mMedia.stopMedia();
				mMedia.release();
				mMedia = null;

				// Focus is abandoned only on the full teardown path.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			    	AudioManager audioMgr2 = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			    	int result = audioMgr2.abandonAudioFocus(audioFocusChangeListener);
			    	LogUI.i(TAG, "#### abandon audio focus, ret=" + result);
		    	}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return false;
    }

    /**
     * Unlike startMedia there is no sid check. Any exception from the engine returns false.
     */
    private boolean startVideo(int sid, PYYMediaServerInfo msinfo) {
    	boolean ret = true;
    	if (mVideo == null) {
    		LogUI.w(TAG, "mVideo=" + mVideo);
    		return false;
    	}
    	try {
		if(msinfo==null || msinfo.mVideoProxyInfo == null || msinfo.mCookie == null) {
			return false;
		}

		// Caller role, P2P, congestion control and group mode are set before prepare.
		mVideo.setIsCaller(!mIsIncoming);
		mVideo.enableP2pInServer(true);
		mVideo.enableCongestionControl(true);
		mVideo.enableModifiedCongestionControl(true);
		mVideo.setCongestionControlMod(1);
		mVideo.enableGroup(mGroupChannel);
		List<com.lorlator.mobile.videosdk.IPInfo> serverList = this
				.vector2VideoArray(msinfo.mVideoProxyInfo);

		LogUI.v(TAG, "VideoService mSrcId:"+msinfo.mSrcId + " mSid:"+sid
				+ " msinfo.mCookielen:"+msinfo.mCookie.length);
		for(int i=0; i< serverList.size(); i++) {
			LogUI.v(TAG, "VideoService i:"+i + " ipinfo:"+serverList.get(i).toString());
		}

		// The source id fills both its own slot and the third slot, and the pip uid comes from the
		// server info.
		mVideo.prepare(msinfo.mSrcId, sid, msinfo.mSrcId, msinfo.mPipUid, msinfo.mTimestamp,
				msinfo.mCookie);
		mVideo.networkOP(1201, serverList);

		mVideo.startVideo();
		} catch(Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
    }

    /**
     * Saves traffic, then clears the status listener before pausing and unbinding so no late video
     * statuses are posted.
     */
    private boolean stopVideo() {
    	try {
			if (mVideo != null) {
				mLastNetworkVideoTraffic = mVideo.getBytesRecv() + mVideo.getBytesSend();
				mVideo.setVideoStatusListener(null);
				mVideo.pauseCapture();
				mVideo.unbind();
				mVideo = null;
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return false;
    }

    /**
     * Needs a prepared mMedia. Example: peer on WiFi and this device on WiFi gives 20, while peer
     * on WiFi and this device on 2G gives 30. Checking stays on until the engine is released.
     */
    public void enablePeerAliveCheck() {
    	int myNetworkType = Utils.getMyNetworkType(mContext);
    	if((mPeerNetworkType==YYMedia.NETWORK_3G || mPeerNetworkType==YYMedia.NETWORK_WIFI) &&
			(myNetworkType==YYMedia.NETWORK_3G || myNetworkType==YYMedia.NETWORK_WIFI)) {
    		mMedia.setPeerAliveThreshold(PEER_NOT_ALIVE_CHECK_INTERVAL_3G_WIFI);
    	} else {
    		mMedia.setPeerAliveThreshold(PEER_NOT_ALIVE_CHECK_INTERVAL_2G);
    	}
		mMedia.enablePeerAliveCheck(true);
    }

    /**
     * Enabling RS also turns off double-voice sending. Disabling RS leaves that setting as it was.
     */
    public void enableAudioRS(boolean enableRS) {
    	LogUI.e("mark", "## sdk.enableAudioRS:"+enableRS);
    	mMedia.enableYYCallAudioRS(enableRS);
    	if(enableRS) {
	    	mMedia.enableSendDoubleVoice(false);
	    }
    }

	public void enableMultiFrame(boolean enable) {
    	LogUI.e("mark", "## sdk.enableMultiFrame:"+enable);
		mMedia.enableMultiFrameSwitch(enable);
	}

    public void enableAudioP2p() {
    	mMedia.enableP2p(true, false);
    }

    public void enableVideoP2pModified(boolean enable) {
    	mVideo.enableVideoP2pModify(enable);
    }

    public boolean isOutgoing() {
    	return !mIsIncoming;
    }

    /**
     * Replaced with null by stopMedia.
     */
    public void addSpeakerChangeListener(YYMedia.OnSpeakerChangeListener listener) {
    	mMedia.setOnSpeakerChangeListener(listener);
    }

	public void setLocalSpeakChangeListener(YYMedia.LocalSpeakChangeListener listener) {
		mMedia.setLocalSpeakChangeListener(listener);
	}

    /**
     * Disabling only clears the flag and does not stop a running recorder. Enabling starts the
     * recorder on the UI handler, the thread handleMediaConnectStatus also runs on, so the two
     * starts see the same flags. That happens only when the server already connected and no
     * recorder is running yet.
     */
    @Override
    public void enableRecorderDevice(boolean enable) {
    	LogUI.i(TAG, "[mediasdk]enable recorder device:" + enable);
    	mCanStartRecorder = enable;
    	if (enable) {
    		mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					LogUI.e(TAG, "[debug]enableRecorderDevice, MS_connected:" +
	    					mMSHasConnected + ",isRecorderStarted:" + mIsRecorderStarted);
					//  start record if mic enabled when MS connected
					if (mMSHasConnected && !mIsRecorderStarted) {
						if(mMedia == null) {
							LogUI.w(TAG,"mMedia = null");
							return;
						}
						LogUI.i(TAG, "[mediasdk]start record after device enabled.");
						mMedia.startRecord();
						mIsRecorderStarted = true;
					}
				}
    		});
    	}
    }

    /**
     * Each status is posted and handled later; a post that runs after stopMedia finds mMedia null
     * and is dropped. Statuses not listed below are ignored. Exceptions are caught so one bad
     * status does not stop the handler.
     */
    private void handleMediaConnectStatus(final int status) {
    	this.mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mMedia == null) {
					LogUI.w(TAG,"mMedia = null");
					return;
				}
				int event = EVENT_NONE;
				LogUI.i("YYMedia", "handleMediaConnectStatus state:"+status);
				try {
				// A server connect over UDP or TCP. Before the peer has connected it is the first
				// login: the recorder starts if allowed and EVENT_MEDIA_RECORD_LOGINMS_TS is sent.
				// After the peer connected it counts as a reconnect and goes straight to
				// MS_PEER_CONNECTED.
				if (YYMedia.MEDIA_SERVER_CONNECTED == status || YYMedia.MEDIA_SERVER_CONNECTED_TCP == status) {
	 				if (!mMSPeerHasConnected) {
	 					if (mCanStartRecorder) {
		 					// only start recorder if microphone enabled
			 				LogUI.i(TAG, "[mediasdk]start record after ms connected.");
		 					mMedia.startRecord();
	 						mIsRecorderStarted = true;
	 					}
		 				mMSHasConnected = true;
	 					mMSState = MS_SERVER_CONNECTED;
	 					event = EVENT_MEDIA_RECORD_LOGINMS_TS; // login to MS succeed
	 				} else {
	 					mMSState = MS_PEER_CONNECTED;
	 				}
	 				// Only the callee arms the peer-alive check when the server connects.
	 				// configAudioParams does nothing while the peer network type is still NETWORK_UNKNOWN.
	 				if(mIsIncoming){   //call in need peer alive check
	 					enablePeerAliveCheck();
	 				}
 	 				// Audio status checking starts on every server connect; stopMedia stops it.
 	 				mMedia.startAudioStatusCheck();
	 				configAudioParams();
 					mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, event);
				} else if (YYMedia.MEDIA_PEER_CONNECTED == status) {
					mMSState = MS_PEER_CONNECTED;
					mMSPeerHasConnected = true;
					mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, event);
				} else if (YYMedia.MEDIA_SERVER_CONNECTING == status) {
	 				if(mMSPeerHasConnected)
	 					mMSState = MS_RECONNECTING;
	 				else
	 					mMSState = MS_CONNECTING;
 	 				mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, event);
				} else if (YYMedia.MEDIA_SERVER_CONNECT_FAIL == status) {
	 				mMSState = MS_DISCONNECTED;
	 	 			mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, event);
				} else if(YYMedia.MEDIA_REGET_MS_LIST == status) {
	 				mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, EVENT_MEDIA_REGET_MS_LIST);
				} else if (YYMedia.MEDIA_PEER_NOT_ALIVE == status) {
					// Reported only on the transition, so repeated not-alive statuses send one
					// notification.
					if(mMSState!=MS_PEER_NOT_ALIVE) {
	 					mMSState = MS_PEER_NOT_ALIVE;
	 					mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, event);
					}
				} else if (YYMedia.MEDIA_PEER_BECOME_ALIVE == status) {
	 				mMSState = MS_PEER_CONNECTED;
	 	 			mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, event);
				} else if (YYMedia.MEDIA_RECORDER_DEVICE_ERROR == status) {
					mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, EVENT_MEDIA_RECORDER_DEVICE_ERROR);
				}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
    }

    /**
     * Maps the video engine's numeric statuses, named in the log strings, onto the listener.
     * Connection statuses change mVSState. Camera, frame, resolution and quality statuses keep
     * mVSState and carry an EVENT_ code. Unknown codes are ignored.
     */
    private void handleVideoStatus(final int status) {
    	this.mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				int event = EVENT_NONE;
				switch (status) {
				case 5003:
						LogUI.i("YYVideo", "OnVideoStatusListener OP_NETWORK_CONNECTED");
						mVSState = VS_CONNECTED;
						mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, event);
						break;
				case 5004:
						LogUI.i("YYVideo", "OnVideoStatusListener OP_NETWORK_DISCONNECTED");
						mVSState = VS_DISCONNECTED;
						mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, event);
						break;
				case 5010:
						LogUI.i("YYVideo", "OnVideoStatusListener OP_NETWORK_RECONNECTING");
						mVSState = VS_RECONNECTING;
						mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, event);
						break;
				case 6002:
						// no usable camera; mVSState is kept the same
						LogUI.i("YYVideo", "OnVideoStatusListener OP_INVALID_CAMERA_INDEX");
						mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_VIDEO_OP_INVALID_CAMERA_INDEX);
						break;
				case 5002:
						LogUI.i("YYVideo", "OnVideoStatusListener OP_FIRST_IFRAME_ARRIVE");
						// The flag stays set until initVideo or resetState clears it.
						mIsVideoFirstFrameArrived = true;
						mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_VIDEO_OP_FIRST_IFRAME_ARRIVE);
						break;
				case 5005:
						LogUI.i("YYVideo", "Video Resolution changed");
						mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_VIDEO_OP_REMOTE_VIDEO_RESOLUTION_CHANGED);
						break;
				case 9000:
						mVSState = VS_P2PCONNECTED;
						mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, event);
						break;
				case 9001:
						mVSState = VS_P2PDISCONNECTED;
						mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, event);
						break;
				case 5011:
						LogUI.d("mark", "reget video VS.");
						mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_MEDIA_REGET_MS_LIST);
						break;
				case 5006:
						LogUI.i("YYVideo", "Camera resolution set.");
						mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_VIDEO_OP_CAMERA_RESOLUTION_SET);
						break;
				case 5007:
						mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_VIDEO_OP_CAMERA_OPEN_ERROR);
						break;
				case 10000:
						mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_VIDEO_OP_LOW_VIDEO_QUALITY);
						break;
				case 10001:
						mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_VIDEO_OP_NORMAL_VIDEO_QUALITY);
						break;
					}
			}
		});
    }

    /**
     * Backs IsFirstFrameArrived. clearFirstIFrameFlag clears the engine's flag but not this one.
     */
    private boolean mIsVideoFirstFrameArrived = false;

    /**
     * Builds new port lists for each server, keeping server and port order. An empty vector gives
     * an empty list. The vector must be non-null, which startMedia and handleRegetMSRes check
     * first.
     */
    private ArrayList<com.lorlator.mobile.mediasdk.IPInfo> vector2MediaArray(Vector<IpInfo> vec) {
    	ArrayList<com.lorlator.mobile.mediasdk.IPInfo> serverList = new ArrayList<com.lorlator.mobile.mediasdk.IPInfo>();
    	for (IpInfo aVec : vec) {
			com.lorlator.mobile.mediasdk.IPInfo one = new com.lorlator.mobile.mediasdk.IPInfo();
			int tcpport;
			int tcpsize;
			int udpport;
			int udpsize;
			List<Integer> tcpPorts    = new ArrayList<Integer>();
			List<Integer> udpPorts    = new ArrayList<Integer>();

			tcpsize = aVec.getTcpPorts().size();
			udpsize = aVec.getUdpPorts().size();
			int num;
			for (num = 0; num < tcpsize; num++) {
				tcpport = aVec.getTcpPorts().get(num);
				tcpPorts.add(tcpport);
			}

			for (num = 0; num < udpsize; num++) {
				udpport = aVec.getUdpPorts().get(num);
				udpPorts.add(udpport);
			}

			one.setIP(aVec.getIP());
			one.setTcpPorts(tcpPorts);
			one.setUdpPorts(udpPorts);
			serverList.add(one);
		}

		return serverList;
    }

    /**
     * Speaker is checked first, so it gets mode 3 even with a headset attached. Wired headset or
     * A2DP gets mode 0, and the earpiece gets mode 1. Only logs when the service is not bound.
     */
    public void updateAecmRoutingMode() {
		if  (mMedia != null && mMedia.IsServiceOK()) {
			AudioManager audioMgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			if (audioMgr.isSpeakerphoneOn()) {
				mMedia.setAecMRoutingMode(3);
				LogUI.i(TAG, "[call_control]set AECM mode=3 for speaker");
			} else {
				if (audioMgr.isWiredHeadsetOn() || audioMgr.isBluetoothA2dpOn()) {
					mMedia.setAecMRoutingMode(0);
					LogUI.i(TAG, "[call_control]set AECM mode=0 for headset");
				} else {
					mMedia.setAecMRoutingMode(1);
					LogUI.i(TAG, "[call_control]set AECM mode=1 for earphone");
				}
			}
		} else {
			LogUI.w(TAG,"mMedia = null");
		}
    }

    /**
     * Same conversion as vector2MediaArray, but into the video engine's IPInfo type.
     */
    private ArrayList<com.lorlator.mobile.videosdk.IPInfo> vector2VideoArray(Vector<IpInfo> vec) {
		ArrayList<com.lorlator.mobile.videosdk.IPInfo> serverList = new ArrayList<com.lorlator.mobile.videosdk.IPInfo>();

		for (IpInfo aVec : vec) {
			com.lorlator.mobile.videosdk.IPInfo one = new com.lorlator.mobile.videosdk.IPInfo();
			int tcpport;
			int tcpsize;
			int udpport;
			int udpsize;
			List<Integer> tcpPorts    = new ArrayList<Integer>();
			List<Integer> udpPorts    = new ArrayList<Integer>();
			tcpsize = aVec.getTcpPorts().size();
			udpsize = aVec.getUdpPorts().size();
			int num;
			for (num = 0; num < tcpsize; num++) {
				tcpport = aVec.getTcpPorts().get(num);
				tcpPorts.add(tcpport);
			}

			for (num = 0; num < udpsize; num++) {
				udpport = aVec.getUdpPorts().get(num);
				udpPorts.add(udpport);
			}

			one.setIP(aVec.getIP());
			one.setTcpPorts(tcpPorts);
			one.setUdpPorts(udpPorts);
			serverList.add(one);
		}

		return serverList;
    }

    public void configAudioParams() {
    	// NETWORK_UNKNOWN is the peer network type until setPeerInfo or setPeerNetworkType supplies
    	// one, so nothing is configured until then.
    	if (mMedia == null || mPeerNetworkType == YYMedia.NETWORK_UNKNOWN) {
			LogUI.e(TAG, "[configAudioParam]YYMedia/PeerNetworkType not available.");
			return ;
		}

    	// Skips configuration until the service is bound, since the engine call needs it.
    	if (!mMedia.IsServiceOK()) {
    		LogUI.e(TAG, "[configAudioParam]YYMedia not bind.");
    		return;
    	}

		// An empty network string means this device's type is unknown, so nothing is sent.
		String myNetworkType = Utils.getNetworkType(mContext);
		if (myNetworkType.equals("")) {
			LogUI.e(TAG, "[configAudioParam]my network type not available.");
			return ;
		}

		int myType = Utils.translateNetType(myNetworkType);
		int histType = mPeerNetworkType;
		mMedia.updatePeersNetworkType(myType, histType);

		LogUI.e(TAG, "[configAudioParam]my net:" + myNetworkType
				+ ", peer net:" + mPeerNetworkType);
    }

    /**
     * Needs both a video engine and a known peer type, and is skipped when this device's network
     * string is empty. The 2G test runs first and either side can trigger it. For example, a peer
     * on 3G with this device on 2G takes the 2G branch. The 3G branch and the last branch apply
     * the same settings.
     */
    public void configVideoParams() {
    	if (mVideo == null || mPeerNetworkType == YYMedia.NETWORK_UNKNOWN) {
			LogUI.e(TAG, "[configVideoParams]YYVideo/PeerNetworkType not available.");
			return ;
		}

		String myNetworkType = Utils.getNetworkType(mContext);
		if (myNetworkType.equals("")) {
			LogUI.e(TAG, "[configVideoParams]my network type is not available.");
			return ;
		}
		int peerNetworkType = mPeerNetworkType;

		if ((peerNetworkType == YYMedia.NETWORK_2G)
				|| myNetworkType.equals(",2")) {
			// Only the start rate and the first low-quality monitor value differ from the other
			// branches: 1000 here against 10000 elsewhere.
			mVideo.setInitCodeRate(1000); // 1K
			mVideo.setCodeRateRange(1000, 500000); // 1K - 500K
			mVideo.setCongestionControlMod(1);
			mVideo.setLowQualityMonitor(1000, 80, 8);
			LogUI.i(TAG, "[video-config]1k, 1k~200k, mode1 for 2G");
		} else if ((peerNetworkType == YYMedia.NETWORK_3G)
				|| myNetworkType.equals(",3")) {
			mVideo.setInitCodeRate(100000); // 100K
			mVideo.setCodeRateRange(1000, 500000); // 1K - 500K
			mVideo.setCongestionControlMod(1);
			mVideo.setLowQualityMonitor(10000, 80, 8);
			LogUI.i(TAG, "[video-config]100k, 1k~500k, mode1 for 3G");
		} else {
			mVideo.setInitCodeRate(100000); // 100K
			mVideo.setCodeRateRange(1000, 500000); // 1K - 500K
			mVideo.setCongestionControlMod(1);
			mVideo.setLowQualityMonitor(10000, 80, 8);
			LogUI.i(TAG, "[video-config]100k, 1k~1000k, mode1 for WIFI");
		}
    }

    /**
     * msListInfo must be non-null. Audio servers are added to the current list only when the
     * service is bound and the list is non-empty. Video servers go to the engine's reget handling
     * whenever the engine exists.
     */
    public void handleRegetMSRes(int sid, PYYMediaServerInfo msListInfo) {
    	LogUI.v(TAG, "CallController.handleRegetMSRes");
		if (mMedia != null && mMedia.IsServiceOK()) {
			if (msListInfo.mMediaProxyInfo != null
					&& msListInfo.mMediaProxyInfo.size() > 0) {
				ArrayList<com.lorlator.mobile.mediasdk.IPInfo> serverList = this
						.vector2MediaArray(msListInfo.mMediaProxyInfo);
				mMedia.networkOP(YYMedia.OP_ADD_SERVER_LIST, serverList);
			}
		}
		if (mVideo != null) {
			if (msListInfo.mVideoProxyInfo != null
					&& msListInfo.mVideoProxyInfo.size() > 0) {
				List<com.lorlator.mobile.videosdk.IPInfo> serverList = this
						.vector2VideoArray(msListInfo.mVideoProxyInfo);
				mVideo.handleReget(serverList);
			}
		}
    }

    /**
     * CpuInfo is read lazily on first use. Up to one core gets 320x240 at frequency up to 1000000,
     * otherwise 480x360. Two cores get 480x360 up to 1500000, otherwise 640x480, and more cores
     * always get 640x480. For example, two cores at 1200000 give 480x360.
     */
    private void updateMaxResolutionOnCpuInfo() {
    	// pick the capture resolution limit from CPU count and frequency
    	if (mVideo != null) {
    		if (CpuInfo.CPU_COUNT <= 0) {
    			CpuInfo.initCpuInfo();
    		}
    		if (CpuInfo.CPU_COUNT <= 1) {
    			if (CpuInfo.CPU_FREQ <= 1000000) {
        			mVideo.setCaptureMaxResolution(320, 240);
    			} else {
    				mVideo.setCaptureMaxResolution(480, 360);
    			}
    		} else if (CpuInfo.CPU_COUNT == 2) {
    			if (CpuInfo.CPU_FREQ <= 1500000) {
    				mVideo.setCaptureMaxResolution(480, 360);
    			} else {
    				mVideo.setCaptureMaxResolution(640, 480);
    			}
    		} else {
    			mVideo.setCaptureMaxResolution(640, 480);
    		}
    		mVideo.setPreviewEncodeResolutionSelectionMode(2);
    	}
    }

    /**
     * Forwarded only when the front view changes, so a call with the same front view but new dummy
     * or back views is not passed on. Ignored before initVideo.
     */
    @Override
	public void setSurfaceView(SurfaceView dummyPreview,GLSurfaceView frontPreview, GLSurfaceView backPreview) {
		if (mVideo != null) {
	    	if (mFrontGLSurfaceView != frontPreview) {
	    		mVideo.setSurfaceView(dummyPreview, frontPreview, backPreview);
	    		mFrontGLSurfaceView = frontPreview;
	    	}
    	}
	}

	@Override
	public void pauseCapture() {
		if (mVideo != null) {
			mVideo.pauseCapture();
		}
	}

	@Override
	public void resumeCapture() {
		if (mVideo != null) {
			mVideo.resumeCapture();
		}
	}

	@Override
	public boolean isCapturePaused() {
		if (mVideo != null) {
			return mVideo.isCapturePaused();
		}
		return false;
	}

	@Override
	public void muteVideo() {
		if (mVideo != null) {
			mVideo.muteVideo(true);
		}
	}

	@Override
	public void unmuteVideo() {
		if (mVideo != null) {
			mVideo.muteVideo(false);
		}
	}

	@Override
	public void checkConnect() {
		if (mVideo != null) {
			mVideo.checkConnect();
		}
	}

	/**
	 * Toggles between front and back indices. From any index other than the front one it moves to
	 * front. Returns false without a video engine or without a different, existing camera.
	 * Example: front 1, back 0, current 1 switches to 0.
	 */
	@Override
	public boolean switchCamera() {
		boolean ret = false;
		if (mVideo != null) {
			int newCamIndex = mCurrentCameraIndex;
			if (newCamIndex == mFrontCameraIndex) {
				newCamIndex = mBackCameraIndex;
			} else {
				newCamIndex = mFrontCameraIndex;
			}
			if (newCamIndex != mCurrentCameraIndex && newCamIndex != -1) {
				// The current index is updated before the engine call, whatever that call returns.
				mCurrentCameraIndex = newCamIndex;
				ret = mVideo.switchCamera(newCamIndex);
			}
		}
		return ret;
	}

	@Override
	public void switchViews() {
		if (mVideo != null) {
			mVideo.switchViews();
		}
	}

	@Override
	public boolean IsPreviewInFront() {
		if (mVideo != null) {
			return mVideo.IsPreviewInFront();
		}
		return false;
	}

	/**
	 * Reads the speakerphone state back after setting it, so AEC and routing follow the state the
	 * system reports.
	 */
	private void switchSpeaker(boolean on) {
		if (mMedia != null && mMedia.IsServiceOK()) {
			AudioManager audioMgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			audioMgr.setSpeakerphoneOn(on);
			boolean externalSpeaker = audioMgr.isSpeakerphoneOn();
        	mMedia.enableAEC(externalSpeaker);
    		mMedia.changeSpeakerType();
    		updateAecmRoutingMode();
		}
	}

	@Override
	public void disableAudioSpeaker() {
		switchSpeaker(false);
	}

	@Override
	public void enableAudioSpeaker() {
		switchSpeaker(true);
	}

	@Override
	public void muteAudio() {
		// mRecorderMuted changes only when the engine accepted the call.
		if (mMedia != null && mMedia.IsServiceOK()) {
			mMedia.muteMe(true);
			mRecorderMuted = true;
		}
	}

	@Override
	public void unmuteAudio() {
		if (mMedia != null && mMedia.IsServiceOK()) {
			mMedia.muteMe(false);
			mRecorderMuted = false;
		}
	}

	/**
	 * Reflects only muteAudio and unmuteAudio; the mute applied in startMedia is not counted.
	 */
	@Override
	public boolean isRecorderMuted() {
		return mRecorderMuted;
	}

	@Override
	public void mutePlayer() {
		if (mMedia != null && mMedia.IsServiceOK()) {
			mMedia.mutePlayer(true);
		}
	}

	@Override
	public void unmutePlayer() {
		if (mMedia != null && mMedia.IsServiceOK()) {
			mMedia.mutePlayer(false);
		}
	}

	@Override
	public void pauseMediaFromServer(){
		if (mMedia != null && mMedia.IsServiceOK()) {
			mMedia.pauseMediaFromServer();
		}
	}

	@Override
	public void resumeMediaFromServer(){
		if (mMedia != null && mMedia.IsServiceOK()) {
			mMedia.resumeMediaFromServer();
		}
	}

	/**
	 * Needs probing to have succeeded and some camera to be selected.
	 */
	@Override
	public boolean isCameraUsable() {
		return mIsCameraUsable && mCurrentCameraIndex != -1;
	}

	@Override
	public boolean isCameraSwitchable() {
		return mFrontCameraIndex != -1 && mBackCameraIndex != -1;
	}

	/**
	 * When several cameras share a facing, the last one in the system's order wins. Before
	 * Gingerbread one back camera at index 0 is assumed. If probing throws, indices found so far
	 * are kept but the camera is marked unusable.
	 */
	@SuppressLint("NewApi")
	private void initCameraIndex() {
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				int numberOfCameras = Camera.getNumberOfCameras();
				Camera.CameraInfo info = new Camera.CameraInfo();
				for (int i = 0; i < numberOfCameras; i++) {
					Camera.getCameraInfo(i, info);
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		                mFrontCameraIndex = i;
		            } else {
		            	mBackCameraIndex = i;
		            }
				}
			} else {
				mBackCameraIndex = 0;
			}
			mIsCameraUsable = true;
		} catch (Exception e) {
			LogUI.e(TAG, "[MediaSdkMgr]failed to get camera info", e);
			mIsCameraUsable = false;
		}

		if (mFrontCameraIndex != -1) {
			mCurrentCameraIndex = mFrontCameraIndex;
		} else if (mBackCameraIndex != -1) {
			mCurrentCameraIndex = mBackCameraIndex;
		}
	}

	/**
	 * Baselines for the rate figures in getVideoStatusInfo, reset by initVideo.
	 */
	private int mLastCameraCapCount = 0;
    private int mLastEncodeCount = 0;
	private long lastStatTime = 0;
	private long mLastVideoEncodeBytes = 0;

	/**
	 * Rates cover the time since the previous call, because the baselines are replaced each time.
	 * Frames per second are the count delta times 1000 over elapsed ms; 30 frames in 2000 ms give
	 * 15. Encode bits per second use the byte delta times 8000 over ms, so 25000 bytes in 2000 ms
	 * give 100000. The first call, or zero elapsed time, reports zeros.
	 */
	@Override
	public void getVideoStatusInfo(StringBuilder sb) {
		if (mVideo != null) {
	    	long now = System.currentTimeMillis();
			int cameraRate = 0;
			int encodeRate = 0;
			int videoCodeRate = 0;

			if (lastStatTime > 0) {
				int timeDiff = (int) (now - lastStatTime);
				if (timeDiff != 0) {
					int cameraCapCount = mVideo.getCameraCapCount();
					cameraRate = ((cameraCapCount - mLastCameraCapCount) * 1000) / timeDiff;

					int encodeCount = mVideo.getEncodeCount();
					encodeRate = ((encodeCount - mLastEncodeCount) * 1000) / timeDiff;

					videoCodeRate = (int) ((mVideo.getVideoEncodeBytes() - mLastVideoEncodeBytes) * 8 * 1000 / timeDiff);
				}
			}

			lastStatTime = now;
			mLastCameraCapCount = mVideo.getCameraCapCount();
			mLastEncodeCount = mVideo.getEncodeCount();
			mLastVideoEncodeBytes = mVideo.getVideoEncodeBytes();

			int videoWriteCodeRate = mVideo.getWriteCodeRate();
			int videoReadCodeRate = mVideo.getReadCodeRate();

			String status = "\n\nVideo statistics:\n";
			status += String.format("Camere width:%d, height:%d \n", mVideo.getCameraOpenWidth(), mVideo.getCameraOpenHeight());
			status += String.format("Remote width:%d, hieght:%d \n", mVideo.getRemoteWidth(), mVideo.getRemoteHeight());
			status += String.format("CodeRate:%d, CodecType:%d FrameRate:%d \n", mVideo.getCodeRate(), mVideo.getCodecType(), mVideo.getFrameRate());
			status += String.format("CapFrameRate:%d, sendFrameRate:%d, videoEncodeRate:%d\n", cameraRate, encodeRate, videoCodeRate);
			status += String.format("video Bandwidth:%d\n", mVideo.getBandwidth());
			status += String.format("readBytes:%d, writeBytes:%d \n", mVideo.getBytesRecv(), mVideo.getBytesSend());
			status += String.format("LossRate:%d, LossRateCount:%d rtt:%d \n", mVideo.getLossRate(), mVideo.getLossPackageCount(), mVideo.getRtt());
			status += String.format("DataFlow: read %d bps, write %d bps", videoReadCodeRate, videoWriteCodeRate);
			sb.append(status);
		}
	}

	/**
	 * The engine's per-second byte counts are multiplied by 8 to print bits per second.
	 */
	@Override
	public void getAudioStatusInfo(StringBuilder sb) {
		if (mMedia != null && mMedia.IsServiceOK()) {
	    	int bytesWritePerSecond = mMedia.getBytesWritePerSecond();
			int bytesReadPerSecond = mMedia.getBytesReadPerSecond();
			String audioStatus = "Audio statistics:\n";
			audioStatus += String.format("DataFlow: read %d bps, write %d bps\n", bytesReadPerSecond * 8, bytesWritePerSecond * 8);
			audioStatus += String.format("rttP2p: %d, rttMS: %d\n", mMedia.getRTT(), mMedia.getRTTMS());
			audioStatus += "P2P: " + mMedia.isInP2pMode();
			audioStatus += ", RS: " + mMedia.isAudioRSEnable();
			sb.append(audioStatus);
		}
	}

	@Override
	public boolean IsFirstFrameArrived() {
        return mIsVideoFirstFrameArrived;
	}

	@Override
	public int getRemoteWidth() {
		return mPeerScreenWidth;
	}

	@Override
	public int getRemoteHeight() {
		return mPeerScreenHeight;
	}

	/**
	 * Live total while the engine exists, otherwise the value saved by stopVideo. startMSSDK sets
	 * the saved value to 0.
	 */
	@Override
	public int getNetworkVideoTraffic() {
		return mVideo != null ? mVideo.getBytesRecv() + mVideo.getBytesSend()
				: mLastNetworkVideoTraffic;
	}

	@Override
	public int getNetworkAudioTraffic() {
		// Live total only while the service is bound, otherwise the value saved by stopMedia.
		return mMedia != null && mMedia.IsServiceOK() ? mMedia.getBytesRead()
				+ mMedia.getBytesWrite() : mLastNetworkAudioTraffic;
	}

	/**
	 * Returns 0 when the audio service is unavailable, as the next two getters also do.
	 */
	@Override
	public int getAudioRTT() {
        return mMedia != null && mMedia.IsServiceOK() ? mMedia.getRTTMS() : 0;
	}

	@Override
	public int getAudioP2pRTT() {
        return mMedia != null && mMedia.IsServiceOK() ? mMedia.getRTT() : 0;
	}

	@Override
	public int getAudioPlayLoss() {
        return mMedia != null && mMedia.IsServiceOK() ? mMedia.getMissingRate() : 0;
	}

	@Override
	public int getVideoRTT() {
        return mVideo != null ? mVideo.getRtt() : 0;
	}

	/**
	 * isMediaServer is true for MS_ states and false for VS_ states. onMSSDKBound is called once
	 * for each bindMSSDK. Both methods run on the thread the engines use for their callbacks or,
	 * for status changes, on the UI handler.
	 */
	public interface OnMediaSDKStatusListener {
		void onMSSDKStatusChange(boolean isMediaServer, int status, int event);
		void onMSSDKBound(boolean bound, int ssrcId);
	}

	@Override
	public void clearFirstIFrameFlag() {
		if(mVideo != null) {
			mVideo.clearPlayingFlag();
		}
	}

	@Override
	public void changeSystemVol(int nVol) {
		if(mMedia != null && mMedia.IsServiceOK()) {
			mMedia.changeSystemVol(nVol);
		}
	}

	/**
	 * Returns 0 without calling the engine when the service is unavailable.
	 */
	@Override
	public int adjustSystemVol(boolean louder, boolean extra) {
		return mMedia != null && mMedia.IsServiceOK() ? mMedia.adjustSystemVol(louder, extra) : 0;
	}

	@Override
	public void setViewBorderWidth(GLSurfaceView v, int width) {
		if(mVideo != null) {
			mVideo.setViewBorderWidth(v, width);
		}
	}

	/**
	 * Does the same engine call as pauseMediaFromServer.
	 */
	@Override
	public void pauseAudioFromServer() {
		if (mMedia != null && mMedia.IsServiceOK()) {
			mMedia.pauseMediaFromServer();
		}
	}

	@Override
	public void resumeAudioFromServer() {
		if (mMedia != null && mMedia.IsServiceOK()) {
			mMedia.resumeMediaFromServer();
		}
	}

	/**
	 * Undoes the pauseMedia applied in startMedia.
	 */
	public void resumeMedia() {
		if(mMedia != null && mMedia.IsServiceOK()) {
			mMedia.resumeMedia();
		}
	}

	/**
	 * No null check, so it needs a prepared engine.
	 */
	public void setVadConfig(int muteDetectInMs, int voiceDetectInMs) {
		mMedia.setVadConfig(muteDetectInMs, voiceDetectInMs);
	}

	/**
	 * Accepts levels from -10 to 10. Out-of-range values or an unbound service return false
	 * without calling the engine.
	 */
	@Override
	public boolean setVolLevel(int nVol) {
		boolean ret = false;
		if(nVol <= 10 && nVol >= -10 && mMedia != null && mMedia.IsServiceOK()) {
			mMedia.setVolLevel(nVol);
			ret = true;
		}
		return ret;
	}

	/**
	 * Uses the engine's total counters rather than the ones in getNetworkAudioTraffic. It has no
	 * null fallback and needs a live engine.
	 */
	public long getMediaTrafficTotal() {
		long total = mMedia.getTotalBytesRead()+mMedia.getTotalBytesWrite();
		return total;
	}

	/**
	 * Same sum as getNetworkVideoTraffic but as a long and with no fallback after stopVideo.
	 */
	public long getVideoTrafficTotal() {
		long total = mVideo.getBytesRecv()+mVideo.getBytesSend();
		return total;
	}

}
