/*
 * Gives an app one facade over a local Android audio service and its native libraries. The
 * constructor loads the native libraries, sets the process-wide output directories in
 * SdkEnvironment and passes build info to the native layer. bind() starts an asynchronous bind,
 * and mConnection stores the service reference and notifies the OnMediaServiceBoundListener once
 * it arrives. Most instance methods log, call checkService and forward to that reference, so they
 * belong between the bound callback and release(). The static proxy setters go straight to the
 * native proxy and need no bound service.
 */
package com.lorlator.mobile.mediasdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;

import com.lorlator.mobile.audio.LorlaTorVersion;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.util.CPUFeatures;
import com.lorlator.mobile.util.LibraryLoader;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.NativeCrashLogger;
import com.lorlator.mobile.util.SdkEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.List;

public class YYMedia {
	/**
	 * Status codes in the 900s. 912 is listed last rather than in numeric order, and every value
	 * in this group is distinct.
	 */
	public static final int MEDIA_SERVER_CONNECTED = 901;
	public static final int MEDIA_SERVER_CONNECTED_TCP = 902;
	public static final int MEDIA_SERVER_CONNECTING = 903;
	public static final int MEDIA_SERVER_CONNECT_FAIL = 904;
	public static final int MEDIA_P2P_CONNECTED = 905;
	public static final int MEDIA_P2P_DISCONNECTED = 906;
	public static final int MEDIA_PEER_CONNECTED = 909;
	public static final int MEDIA_PEER_NOT_ALIVE = 910;
	public static final int MEDIA_PEER_BECOME_ALIVE = 911;
	public static final int MEDIA_FIRST_VOICE_RECEIVED = 913;
	public static final int MEDIA_AUDIO_RECORD_ALL_ZERO = 914;
	public static final int MEDIA_NO_VOICE_PLAYED = 915;
	public static final int MEDIA_VOICE_PLAYED = 916;
	public static final int MEDIA_VOICE_QUALITY_LOW = 917;
	public static final int MEDIA_VOICE_QUALITY_NORMAL = 918;
	public static final int MEDIA_AUDIO_RECORD_STARTED = 919;
	public static final int MEDIA_REGET_MS_LIST = 920;
	public static final int MEDIA_RECORDER_DEVICE_ERROR = 912;

	/**
	 * Values for the two speaker routes.
	 */
	public static final int EARPIECE = 0;
	public static final int LOUDSPEAKER = 1;

	/**
	 * Network type values. No constant in this class uses 4.
	 */
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_2G = 2;
	public static final int NETWORK_3G = 3;
	public static final int NETWORK_UNKNOWN = 5;

	/**
	 * Operation codes named for server-list changes. networkOP passes its op argument to the
	 * service unchanged, so this class never checks it against these values.
	 */
	public static final int OP_ADD_SERVER_LIST = 301;
	public static final int OP_ADD_SERVER = 302;
	public static final int OP_REMOVE_SERVER = 303;
	public static final int OP_REMOVE_SERVER_LIST = 304;
	public static final int OP_RESET_SERVER_LIST = 305;
	
	/**
	 * Selectors for setFileOutputDir. A type matching neither one still creates the directory
	 * there but updates no path.
	 */
	public static final int OUTPUT_DEBUG = 0;
	public static final int OUTPUT_CONFIG = 1;

	private String iplist = "";
	private static final String TAG = "yy-media";

	public static int netType = 0;
	
	/**
	 * Static, so it is shared by every instance. When true, checkService throws instead of only
	 * logging an error.
	 */
	private static boolean sIsDebug = false;
	private Context mContext = null;
	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected, always together with
	 * mIsBound.
	 */
	private YYMediaService mServiceImpl;
	private boolean mIsBound = false;
	/**
	 * Set by bind and cleared by release, so a callback arriving after release notifies no one.
	 */
	private OnMediaServiceBoundListener mListener;
	private OnPeriodNotifyVoiceResentListener mOnPeriodNotifyVoiceResentListener;
	public static final int KARAOKE_STOP_REASON_END_OF_FILE = 0;
	public static final int KARAOKE_STOP_REASON_STOP_WAS_CALLED = 1;
	public static final int KARAOKE_STOP_REASON_INVALID_FILE_FORMAT = -1;

	/**
	 * Contiguous selectors 0 through 15 named for audio statistics. getAudioStatByType forwards
	 * its type to the service as given.
	 */
	public static final int AUDIO_STAT_RECORD_DATA = 0;
	public static final int AUDIO_STAT_SEND_TO_MS_BY_BYTES = 1;
	public static final int AUDIO_STAT_SEND_TO_MS_BY_PACKETS = 2;
	public static final int AUDIO_STAT_RECEIVE_FROM_MS_BY_BYTES = 3;
	public static final int AUDIO_STAT_RECEIVE_FROM_MS_BY_PACKETS = 4;
	public static final int AUDIO_STAT_LOSS_FROM_MS_BY_PACKETS = 5;
	public static final int AUDIO_STAT_LOSS_BETWEEN_RECORD_ENCODED = 6;
	public static final int AUDIO_STAT_RTT_MS_MAX = 7;
	public static final int AUDIO_STAT_RTT_MS_MIN = 8;
	public static final int AUDIO_STAT_RTT_MS_ARG = 9;
	public static final int AUDIO_STAT_JITTER_MAX = 10;
	public static final int AUDIO_STAT_JITTER_MIN = 11;
	public static final int AUDIO_STAT_JITTER_AVG = 12;
	public static final int AUDIO_STAT_WRITE_TO_PLAYBUFFER_BY_BYTES = 13;
	public static final int AUDIO_STAT_WRITE_TO_PLAYBUFFER_BY_PACKETS = 14;
	public static final int AUDIO_STAT_MS_IP = 15;

	/**
	 * Exact device model strings, filled once by the static blocks when the class is loaded. The
	 * sets are public and mutable, and no method in this class reads them.
	 */
	public static final HashSet<String> MODELS_VOICE_COMMUNICATION = new HashSet<String>();
	static {
		MODELS_VOICE_COMMUNICATION.add("MI-ONE Plus");
		MODELS_VOICE_COMMUNICATION.add("Galaxy Nexus");
	}
	public static final HashSet<String> MODELS_AECM_ON_EARPHONE = new HashSet<String>();
	static {
		MODELS_AECM_ON_EARPHONE.add("MI 2");
	}
	/**
	 * A model can be in several sets: "MI 2" and "MI-ONE Plus" each appear here and in one set
	 * above.
	 */
	public static final HashSet<String> MODELS_STEREO_ONLY = new HashSet<String>();
	static {
		MODELS_STEREO_ONLY.add("MI 2");
		MODELS_STEREO_ONLY.add("MI-ONE Plus");
		MODELS_STEREO_ONLY.add("MI 1S");
		MODELS_STEREO_ONLY.add("GIO-GiONEE C620");
		MODELS_STEREO_ONLY.add("Coolpad 5891");
	}

	/**
	 * Loads three native libraries, one after another, through LibraryLoader with this class's
	 * loader. The constructor wraps this call and logs an UnsatisfiedLinkError, but a direct
	 * caller receives the error.
	 */
	public static void initModule(Context context) {
		LibraryLoader.load(context, "yycommonlib", YYMedia.class
				.getClassLoader());
		LibraryLoader.load(context, "audiosdk", YYMedia.class.getClassLoader());
		LibraryLoader
				.load(context, "newaudio", YYMedia.class.getClassLoader());
	}

	public YYMedia(Context context) {
		try {

			// CPU feature detection runs before the libraries load. Both calls sit in the same
			// try, so a link failure in either is logged and construction continues.
			CPUFeatures.init(context);
			initModule(context);
		} catch (UnsatisfiedLinkError ex) {
			Log.e(TAG, "### load library failed in YYVideo()!!!", ex);
		}

		mContext = context;

		// These SdkEnvironment fields are static, so each new instance resets both directories.
		// That discards any path set earlier through setFileOutputDir. The config directory
		// defaults to the app's files dir plus a separator, and the debug directory to the
		// external storage root plus a separator.
		SdkEnvironment.appFilesDir = context.getFilesDir().getPath();
		SdkEnvironment.configOutputDir = SdkEnvironment.appFilesDir + File.separator;
		SdkEnvironment.debugOutputDir = Environment.getExternalStorageDirectory() + File.separator;

		Log.i(TAG, "[YYMediaAPI]create instance @" + SystemClock.uptimeMillis());
		Log.i(TAG, "[YYMediaAPI]SDK Version:" + LorlaTorVersion.getVersionName());
		Log.i(TAG,
				"[YYMediaAPI]SDK Version Code:" + LorlaTorVersion.getVersionCode());
		Log.i(TAG, "[YYMediaAPI]SDK Version Tag:" + LorlaTorVersion.getVersionTag());

		// The native crash logger is initialised before the first native call that passes build
		// info, with "Android" as the platform string.
		NativeCrashLogger.Initialize(context);
		YYMediaJniProxy.yymedia_set_build_info(LorlaTorVersion.getVersionCode(),
				LorlaTorVersion.getVersionName(), LorlaTorVersion.getVersionTag(),
				LorlaTorVersion.DEBUG, "Android");
	}

	public Context context() {
		return mContext;
	}

	public static String getVersion() {
		return LorlaTorVersion.getVersionName();
	}

	public static int getVersionCode() {
		return LorlaTorVersion.getVersionCode();
	}

	public static String getVersionTag() {
		return LorlaTorVersion.getVersionTag();
	}

	/**
	 * Affects all instances, because checkService reads this static flag.
	 */
	public static void enableDebug(boolean isDebug) {
		sIsDebug = isDebug;
	}

	/**
	 * Goes straight to the native proxy and does not need a bound service. The port is a signed
	 * short, so ports above 32767 have to be cast: 40000 becomes (short) -25536.
	 */
	public static void setProxy(boolean enable, int ip, short port) {
		YYMediaJniProxy.yymedia_set_proxy_info(enable, ip, port);
	}
	
	/**
	 * Also static and native-only, so it can be called before bind().
	 */
	public static void setProxyAuth(boolean enable, String uname, String passwd) {
		YYMediaJniProxy.yymedia_set_proxy_auth_name(enable, uname, passwd);
	}

	/**
	 * if you are caller, then set the true
	 * @param isCaller
	 */
	public void setIsCaller(boolean isCaller){
		Log.d(TAG, "[YYMediaAPI]:setIsCaller = " + isCaller);
		// checkService only logs unless debug is on, so this line still runs when the service is
		// not bound.
		checkService();
		mServiceImpl.setIsCaller(isCaller);
	}
	
	public void setIsGroupCall(boolean isGroupCall){
		Log.d(TAG, "[YYMediaAPI]:setIsGroupCall = " + isGroupCall);
		checkService();
		mServiceImpl.setIsGroupCall(isGroupCall);
	}
	
	/**
	 * The listener is stored before binding starts because the connection callback runs later and
	 * reads mListener. Android delivers that callback on the main thread.
	 */
	public void bind(OnMediaServiceBoundListener l) {
		mListener = l;
		doBindService();
	}

	/**
	 * Called from onServiceConnected after mServiceImpl and mIsBound are set, so the listener
	 * already sees IsServiceOK() return true.
	 */
	private void serviceBound() {
		if (mListener != null) {
			mListener.onMediaServiceBound();
			Log.d(TAG, "MediaSDK service connected");
		} else {
			Log.d(TAG, "MediaSDK service connected but no listener to handle it");
		}
	}

	/**
	 * True only between onServiceConnected and either onServiceDisconnected or release.
	 */
	public boolean IsServiceOK() {
		return mIsBound && mServiceImpl != null;
	}

	/**
	 * In release mode it logs and returns, and the caller's forwarding line runs anyway. Only when
	 * enableDebug(true) was called does it throw IllegalStateException and stop the call.
	 */
	private void checkService() {
		if (!mIsBound || mServiceImpl == null) {
			Log.e(TAG, "[yymedia-svc]service haven't been bound!");
			if (sIsDebug) {
				throw new IllegalStateException(
						"YYMediaService haven't been bound!");
			}
		}
	}

	/**
	 * Unlike most forwards, this one skips the call silently when unbound. It neither logs an
	 * error nor throws, even in debug mode.
	 */
	public void prepare(int uid, int sid, int subSid, byte[] cookie,
			int timestamp, int cookiekeyver) {

		Log.d(TAG, "[YYMediaAPI]prepare:" + uid + "," + sid);
		if (mIsBound && mServiceImpl != null) {
			mServiceImpl.prepare(uid, sid, subSid, cookie, timestamp,
					cookiekeyver);
		}
	}

	/**
	 * Like prepare, this only calls the service when bound and never goes through checkService.
	 */
	public void connect() {
		Log.d(TAG, "[YYMediaAPI]connect");
		if (mIsBound && mServiceImpl != null) {
			mServiceImpl.connect();
		}
	}

	public void networkOP(int op, List<IPInfo> msList) {
		// msList.size() runs before checkService, so a null list throws here even if the service
		// is bound.
		Log.d(TAG, "[YYMediaAPI]networkOP:" + op + ",msList:" + msList.size());
		checkService();
		mServiceImpl.networkOP(op, msList);
	}

	public void disconnect() {
		Log.d(TAG, "[YYMediaAPI]disconnect");
		checkService();
		mServiceImpl.disconnect();
	}

	public void startMedia() {
		Log.d(TAG, "[YYMediaAPI]startMedia");
		checkService();
		mServiceImpl.startMedia();
	}

	public void stopMedia() {
		Log.d(TAG, "[YYMediaAPI]stopMedia");
		checkService();
		mServiceImpl.stopMedia();
	}

	public int getVoiceBrokenTime() {
		checkService();
		return mServiceImpl.getVoiceBrokenTime();
	}

	public int getVoiceBrokenCount() {
		checkService();
		return mServiceImpl.getVoiceBrokenCount();
	}

	public void startRecord() {
		Log.d(TAG, "[YYMediaAPI]startRecord");
		checkService();
		mServiceImpl.startRecord();
	}

	public void stopRecord() {
		Log.d(TAG, "[YYMediaAPI]stopRecord");
		checkService();
		mServiceImpl.stopRecord();
	}

	public static interface onKaraokePlayerStatusListener {
		public void onStart(int reason);

		public void onStop(int reason);
	}

	public void startKaraoke(String karaokeFile) {
		Log.d(TAG, "[YYMediaAPI]startKaraoke");
		checkService();
		mServiceImpl.startKaraoke(karaokeFile);
	}

	public void stopKaraoke() {
		Log.d(TAG, "[YYMediaAPI]stopKaraoke");
		checkService();
		mServiceImpl.stopKaraoke();
	}

	public void pauseKaraoke() {
		Log.d(TAG, "[YYMediaAPI]pauseKaraoke");
		checkService();
		mServiceImpl.pauseKaraoke();
	}

	public void resumeKaraoke() {
		Log.d(TAG, "[YYMediaAPI]resumeKaraoke");
		checkService();
		mServiceImpl.resumeKaraoke();
	}

	public int getKaraokeFileDuration() {
		Log.d(TAG, "[YYMediaAPI]getKaraokeFileDuration");
		checkService();
		return mServiceImpl.getKaraokeFileDuration();
	}

	public int getKaraokeCurrentPlayPosition() {
		Log.d(TAG, "[YYMediaAPI]getKaraokeCurrentPlayPosition");
		checkService();
		return mServiceImpl.getKaraokeCurrentPlayPosition();
	}

	public void setKaraokeVolume(int volume) {
		Log.d(TAG, "[YYMediaAPI]setKaraokeVolume");
		checkService();
		mServiceImpl.setKaraokeVolume(volume);
	}

	public int getKaraokeVolume() {
		Log.d(TAG, "[YYMediaAPI]getKaraokeVolume");
		checkService();
		return mServiceImpl.getKaraokeVolume();
	}

	public void setMicVolume(int volume) {
		Log.d(TAG, "[YYMediaAPI]setMicVolume");
		checkService();
		mServiceImpl.setMicVolume(volume);
	}

	public int getMicVolume() {
		Log.d(TAG, "[YYMediaAPI]getMicVolume");
		checkService();
		return mServiceImpl.getMicVolume();
	}

	public int getMicMinVolume() {
		Log.d(TAG, "[YYMediaAPI]getMicMinVolume");
		checkService();
		return mServiceImpl.getMicMinVolume();
	}

	public int getMicMaxVolume() {
		Log.d(TAG, "[YYMediaAPI]getMicMaxVolume");
		checkService();
		return mServiceImpl.getMicMaxVolume();
	}

	public int getKaraokeMinVolume() {
		Log.d(TAG, "[YYMediaAPI]getKaraokeMinVolume");
		checkService();
		return mServiceImpl.getKaraokeMinVolume();
	}

	public int getKaraokeMaxVolume() {
		Log.d(TAG, "[YYMediaAPI]getKaraokeMaxVolume");
		checkService();
		return mServiceImpl.getKaraokeMaxVolume();
	}

	public void setKaraokePlayerStatusListener(
			onKaraokePlayerStatusListener onKaraokeStatusChangeListener) {
		Log.d(TAG, "[YYMediaAPI]setKaraokePlayerStatusListener");
		checkService();
		mServiceImpl
				.setKaraokePlayerStatusListener(onKaraokeStatusChangeListener);
	}

	public void stopStatistics() {
		Log.d(TAG, "[YYMediaAPI]stopStatistics");
		checkService();
		mServiceImpl.stopStatistics();
	}

	public void muteMe(boolean mute) {
		Log.d(TAG, "[YYMediaAPI]mute me:" + mute);
		checkService();
		mServiceImpl.muteMe(mute);
	}

	public void setCallAccepted(boolean accepted) {
		Log.d(TAG, "[YYMediaAPI]set call accepted:" + accepted);
		checkService();
		mServiceImpl.setCallAccepted(accepted);
	}

	/**
	 * Passes uid 0, allmode 1 and empty uid/mode arrays, so the service receives a pause with no
	 * per-user entries.
	 */
	public void pauseMediaFromServer() {
		Log.d(TAG, "[YYMediaAPI]pause media from  server.");
		int uid = 0, allmode = 1;
		int[] uIds = new int[0];
		int[] umodes = new int[0];
		checkService();
		mServiceImpl.pauseMediaFromServer(uid, allmode, uIds, umodes);
	}

	/**
	 * Same shape as pauseMediaFromServer, but with allmode 0.
	 */
	public void resumeMediaFromServer() {
		Log.d(TAG, "[YYMediaAPI]resume media from server.");
		int uid = 0, allmode = 0;
		int[] uIds = new int[0];
		int[] umodes = new int[0];

		checkService();
		mServiceImpl.resumeMediaFromServer(uid, allmode, uIds, umodes);
	}

	public void mutePlayer(boolean mute) {
		Log.d(TAG, "[YYMediaAPI]mute player:" + mute);
		checkService();
		mServiceImpl.mutePlayer(mute);
	}

	public void pauseMedia() {
		Log.d(TAG, "[YYMediaAPI]pauseMedia, stop sending voice to me.");
		checkService();
		mServiceImpl.pauseMedia();
	}

	public void resumeMedia() {
		Log.d(TAG, "[YYMediaAPI]resumeMedia, start sending voice to me.");
		checkService();
		mServiceImpl.resumeMedia();
	}

	public void enableAGC(boolean enable, int val){
		Log.d(TAG, "[YYMediaAPI]enableAGC:"+enable+",val="+val);
		checkService();
		mServiceImpl.enableAGC(enable, val);
	}
	/**
	 * 调正音量
	 * 
	 * @param nVol
	 *            音量值
	 */
	public void setVolLevel(int nVol) {
		Log.d(TAG, "[YYMediaAPI]setVolLevel:" + nVol);
		checkService();
		mServiceImpl.setVolLevel(nVol);
	}

	/**
	 * 切换系统音量
	 */
	public void changeSystemVol(int level) {
		checkService();
		mServiceImpl.changeSystemVol(level);
	}

	/**
	 * 
	 * @param isIncrease
	 *            isIncrease: true 增加音量 false 减小音量
	 */
	public int adjustSystemVol(boolean isIncrease, boolean isLongPress) {
		checkService();
		return mServiceImpl.adjustSystemVol(isIncrease, isLongPress);
	}

	public int getExtraVolPercentage() {
		checkService();
		return mServiceImpl.getExtraVolPercentage();
	}

	/**
	 * @return system volume with the percentage
	 */
	public int getSysVolPercentage() {
		checkService();
		return mServiceImpl.getSysVolPercentage();
	}

	public void startAudioStatusCheck() {
		checkService();
		mServiceImpl.startAudioStatusCheck();
	}

	public void stopAudioStatusCheck() {
		checkService();
		mServiceImpl.stopAudioStatusCheck();
	}
	public int getAudioStatByType(int type){
		checkService();
		return mServiceImpl.getAudioStatByType(type);
	}
	public void changeSpeakerType() {
		checkService();
		mServiceImpl.changeSpeakerType();
	}

	public void setMicType(int type) {
		Log.d(TAG, "[YYMediaAPI]setMicType:" + type);
		checkService();
	}

	public void setBufferSize(int firstBufferSize, int lastBufferSize) {
		Log.d(TAG, "[YYMediaAPI]setBufferSize:" + firstBufferSize + "/"
				+ lastBufferSize);
		checkService();
		mServiceImpl.setBufferSize(firstBufferSize, lastBufferSize);
	}

	public void setStereoPlayer(boolean enable) {
		Log.d(TAG, "[YYMediaAPI]setStereoPlayer for device not support mono mix:" + enable);
		checkService();
		mServiceImpl.setStereoPlayer(enable);
	}

	public void setJBMaxDelay(int delay) {
		Log.d(TAG, "[YYMediaAPI]setJBMaxDelay=" + delay);
		checkService();
		mServiceImpl.setJBMaxDelay(delay);
	}

	public void setJBMinDelay(int delay) {
		Log.d(TAG, "[YYMediaAPI]setJBMinDelay=" + delay);
		checkService();
		mServiceImpl.setJBMinDelay(delay);
	}

	public void setJBDiscardFrameThreshold(int threshold) {
		Log.d(TAG, "[YYMediaAPI]setJBDiscardFrameThreshold=" + threshold);
		checkService();
		mServiceImpl.setJBDiscardFrameThreshold(threshold);
	}

	public void setPlayerMaxCount(int count) {
		Log.d(TAG, "[YYMediaAPI]setPlayerMaxCount=" + count);
		checkService();
		mServiceImpl.setPlayerMaxCount(count);
	}

	/**
	 * Clears the listener first, so a connection callback still pending after release notifies no
	 * one.
	 */
	public void release() {
		Log.i(TAG, "[YYMediaAPI]release yymedia service.");
		mListener = null;
		doUnBindService();
	}

	/**
	 * get rtt stat
	 */
	public int getRTT() {
		checkService();
		return mServiceImpl.getRTT();
	}

	/**
	 * get rtt stat between client and media server
	 */
	public int getRTTMS() {
		checkService();
		return mServiceImpl.getRTTMS();
	}

	/**
	 * get rtt stat of the relay server
	 */
	public int getRTTRS() {
		checkService();
		return mServiceImpl.getRTTRS();
	}

	/**
	 * get audio play stat
	 * 
	 * @param stat
	 *            output array filled by the service
	 */
	public void getAudioPlayStat(int[] stat) {
		checkService();
		mServiceImpl.getAudioPlayStat(stat);
	}

	/**
	 * get audio send stat
	 * 
	 * @param stat
	 *            output array filled by the service
	 */
	public void getAudioSendStat(int[] stat) {
		checkService();
		mServiceImpl.getAudioSendStat(stat);
	}

	public String getIPList() {
		return iplist;
	}

	/**
	 * get audio missing rate
	 */
	public int getMissingRate() {
		Log.d(TAG, "[YYMediaAPI]getMissingRate");
		checkService();
		return mServiceImpl.getMissingRate();
	}

	public int getBytesRead() {
		checkService();
		return mServiceImpl.getBytesRead();

	}

	public int getBytesWrite() {
		checkService();
		return mServiceImpl.getBytesWrite();
	}

	public int getBytesReadPerSecond() {
		checkService();
		return mServiceImpl.getBytesReadPerSecond();
	}

	public int getBytesWritePerSecond() {
		checkService();
		return mServiceImpl.getBytesWritePerSecond();
	}

	public long getTotalBytesRead() {
		checkService();
		return mServiceImpl.getTotalBytesRead();
	}

	public long getTotalBytesWrite() {
		checkService();
		return mServiceImpl.getTotalBytesWrite();
	}

	/**
	 * Chooses the frame count from isCall (2 for calls, 4 otherwise) and always passes
	 * qualityValue 1. For example, (codec, 16000, false, false) arrives as nframe 4, highQuality
	 * false, qualityValue 1, unlike the five-argument overload, which maps false to 0.
	 */
	public boolean setEncoderType(int codectype, int samplerate, boolean isCall,
			boolean highQuality) {
		if (isCall) {
			return setEncoderType(codectype, samplerate, isCall, 2,
					highQuality, 1);
		} else {
			return setEncoderType(codectype, samplerate, isCall, 4,
					highQuality, 1);
		}
	}

	/**
	 * Same frame-count choice as above, with highQuality true and qualityValue 1.
	 */
	public boolean setEncoderType(int codectype, int samplerate, boolean isCall) {
		if (isCall) {
			return setEncoderType(codectype, samplerate, isCall, 2, true, 1);
		} else {
			return setEncoderType(codectype, samplerate, isCall, 4, true, 1);
		}
	}

	/**
	 * Derives qualityValue from highQuality: true gives 1, false gives 0.
	 */
	public boolean setEncoderType(int codectype, int samplerate, boolean isCall,
			int nframe, boolean highQuality) {
		int qualityValue;
		if (highQuality) {
			qualityValue = 1;
		} else {
			qualityValue = 0;
		}
		return setEncoderType(codectype, samplerate, isCall, nframe,
				highQuality, qualityValue);
	}

	/**
	 * 设置发送的音频编码类型
	 * 
	 * @return 编码类型不受支持时返回false
	 */
	public boolean setEncoderType(int codectype, int samplerate, boolean isCall,
			int nframe, boolean highQuality, int qualityValue) {
		// Logs isCall under the label "split".
		Log.i(TAG, "[YYMediaAPI]setEncoderType:" + "codec=" + codectype 
				+ ",srate=" + samplerate + ",split=" + isCall + ",frames=" + nframe
				+ ",highQ=" + highQuality + ",qualityValue=" + qualityValue);
		boolean result = false;
		// Only the listed codec values reach the service and return true. Any other value, for
		// example 3, returns false without calling checkService or touching the service.
		switch (codectype) {
		case 0:
		case 5:
		case 6:
		case 7:
		case 23:
		case 97:
		case 21:
		case 2:
			checkService();
			mServiceImpl.setEncoderType(codectype, samplerate, isCall, nframe,
					highQuality, qualityValue);
			result = true;
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Defaults highQuality to true and qualityValue to 1.
	 */
	public boolean setEncoderType(int codectype, int samplerate, boolean isCall,
			int nframe) {
		return setEncoderType(codectype, samplerate, isCall, nframe, true, 1);
	}

	/**
	 * Keeps the caller's qualityValue but forces highQuality to true.
	 */
	public boolean setEncoderType(int codectype, int samplerate, boolean isCall,
			int nframe, int qualityValue) {
		return setEncoderType(codectype, samplerate, isCall, nframe, true,
				qualityValue);
	}

	public void setSoundTouchEffect(boolean enable, float val) {
		Log.d(TAG, "[YYMediaAPI]setSoundTouchEffect:"+enable+",val="+val);
		checkService();
		mServiceImpl.setSoundTouchEffect(enable, val);
	}

	/**
	 * 
	 * @return 如果conNum取值为0，或1，或2时，会返回true
	 *         否则返回false，比如：传入了不正确的一个负值
	 */
	public boolean setConnectionNumber(int conNum) {
		Log.d(TAG, "[YYMediaAPI]setConnectionNumber:"+conNum);
		// The range is 0 to 2 inclusive. For example, 2 is forwarded and returns true, while -1 or
		// 3 return false and never reach the service or checkService.
		if(conNum <= 2 && conNum >=0){
			checkService();
			mServiceImpl.setConnectionNumber(conNum);
			return true;
		}
		return false;
	}

	public void enableSendDoubleVoice(boolean enable) {
		Log.d(TAG, "[YYMediaAPI]enableSendDoubleVoice:"+enable);
		checkService();
		mServiceImpl.enableSendDoubleVoice(enable);
	}
	public void enableRecordToFile(boolean enable) {
		Log.d(TAG, "[YYMediaAPI]enableRecordToFile:"+enable);
		checkService();
		mServiceImpl.enableRecordToFile(enable);
	}
	public void setVadConfig(int silenceDetectTime, int startUpDetectTime) {
		Log.d(TAG, "[YYMediaAPI]setVadConfig:"+silenceDetectTime +","+ startUpDetectTime);
		checkService();
		mServiceImpl.setVadConfig(silenceDetectTime, startUpDetectTime);
	}

	public void enablePeerAliveCheck(boolean enable) {
		Log.d(TAG, "[YYMediaAPI]enable PeerAliveCheck:"+enable);
		checkService();
		mServiceImpl.enablePeerAliveCheck(enable);
	}

	public void enableCompactVoiceHeader(boolean enable) {
		Log.d(TAG, "[YYMediaAPI]enable CompactVoiceHeader:"+enable);
		checkService();
		mServiceImpl.enableCompactVoiceHeader(enable);
	}

	public void enableCompactVoiceFEC(boolean enable) {
		Log.d(TAG, "[YYMediaAPI]enable CompactVoiceFEC:"+enable);
		checkService();
		mServiceImpl.enableCompactVoiceFEC(enable);
	}

	public void enableAudioLoop(boolean enable) {
		Log.d(TAG, "[YYMediaAPI]enable AudioLoop:"+enable);
		checkService();
		mServiceImpl.enableAudioLoop(enable);
	}

	public boolean isAudioRSEnable() {
		checkService();
		// Guards against a null service, so in release mode an unbound call returns false instead
		// of dereferencing the reference.
		return mServiceImpl != null ? mServiceImpl.isAudioRSEnable() : false;
	}

	/*
	 * check the voice resent enable status
	 */
	public boolean isYYCallRSEnabled() {
		checkService();
		// Same null guard as isAudioRSEnable. Note that the setter below forwards to
		// enableYYCallRS.
		return mServiceImpl != null ? mServiceImpl.isYYCallRSEnabled() : false;
	}

	public void enableYYCallAudioRS(boolean enable) {
		Log.d(TAG, "[YYMediaAPI]enable AudioYYCallAudioRS:"+enable);
		checkService();
		mServiceImpl.enableYYCallRS(enable);
	}

	public void enableVoipCall(boolean enable) {
		Log.d(TAG, "[YYMediaAPI]enable AudioVoipCall:"+enable);
		checkService();
		mServiceImpl.enableVoipCall(enable);
	}

	public void enableMultiFrameSwitch(boolean enable) {
		Log.d(TAG, "[YYMediaAPI]enable MultiFrame:"+enable);
		checkService();
		mServiceImpl.enableMultiFrameSwitch(enable);
	}

	public void enableCongAvoid(boolean enable) {
		Log.d(TAG, "[YYMediaAPI]enable CongAvoid:"+enable);
		checkService();
		mServiceImpl.enableCongAvoid(enable);
	}

	public void enableAEC(boolean enable) {
		Log.d(TAG, "[YYMediaAPI]enableAEC:"+enable);
		checkService();
		mServiceImpl.enableAEC(enable);
	}
	
	public void enableNearendAudioProcessing(boolean enable) {
		Log.d(TAG, "[YYMediaAPI]enableNearendAudioProcessing:"+enable);
		checkService();
		mServiceImpl.enableNearendAudioProcessing(enable);
	}

	public void enableMixer(boolean mixerEnabled) {
	}

	public void setAecMParam(double param) {
	}

	public void setAecMRoutingMode(int mode) {
		Log.d(TAG, "[YYMediaAPI]setAecMRoutingMode:" + mode);
		checkService();
		mServiceImpl.setAecMRoutingMode(mode);
	}

	public void setRecoverCountThreshold(int count) {
		Log.d(TAG, "[YYMediaAPI]setRecoverCountThreshold:"+count);
		checkService();
		mServiceImpl.setRecoverCountThreshold(count);
	}

	public void setPeerAliveThreshold(int seconds) {
		checkService();
		mServiceImpl.setPeerAliveThreshold(seconds);
	}

	public interface OnMediaConnectionStatusListener {
		public void onMediaConnectionStatusChange(int status);
	}

	/**
	 * 设置音频（语音）连接状态的回调
	 * 
	 * @param listener
	 */
	public void setMediaReadyListener(
			OnMediaConnectionStatusListener listener) {
		Log.i(TAG, "[YYMediaAPI]setMediaReadyListener:" + listener);
		checkService();
		mServiceImpl.setMediaReadyListener(listener);
	}

	/**
	 * @param enableP2P
	 *            使能P2p开关
	 */
	public void enableP2p(boolean enableP2P, boolean differentNat) {
		checkService();
		mServiceImpl.enableP2p(enableP2P, differentNat);
	}

	/**
	 * 如果进入P2P模式了，那么返回true，否则返回false
	 */
	public boolean isInP2pMode() {
		checkService();
		return mServiceImpl != null ? mServiceImpl.isInP2pMode() : false;
	}

	/*
	 * 设置双方的网络类型
	 */
	public void updatePeersNetworkType(int myNetworkType, int peersNetworkType) {
		checkService();
		// Checks explicitly for a null service and logs a warning instead of forwarding, so this
		// call is skipped when unbound in release mode.
		if (mServiceImpl != null) {
			mServiceImpl.updatePeersNetworkType(myNetworkType, peersNetworkType);
		} else {
			Log.w(TAG,
					"[YYMedia]updatePeersNetworkType while service is not bound.");
		}
	}

	public void switchToCallMode(boolean inCallMode) {
		checkService();
		mServiceImpl.switchToCallMode(inCallMode);
	}

	/** 在使用外放的时候用stream_music */
	public void setUseStreamMusicWhenLoudspeakerIsOn() {
		checkService();
		mServiceImpl.setUseStreamMusicWhenLoudspeakerIsOn();
	}

	/** 在使用外放的时候用stream_voice_call */
	public void setUseStreamVoiceCallWhenLoudspeakerIsOn() {
		checkService();
		mServiceImpl.setUseStreamVoiceCallWhenLoudspeakerIsOn();
	}

	public boolean isUsingStreamMusicWhenLoudspeakerIsOn() {
		checkService();
		return mServiceImpl.isUsingStreamMusicWhenLoudspeakerIsOn();
	}

	public void fixCompactHeader(boolean isFix) {
		android.util.Log.e(TAG, "[YYMedia]fixCompactHeader=" + isFix);
		checkService();
		mServiceImpl.fixCompactHeader(isFix);
	}

	public static interface OnSpeakerChangeListener {
		/**
		 * 
		 * @param speakers
		 * @param count
		 *            speakers中speaker的数量
		 */
		public void onSpeakerChange(int[] speakers, int count);
	}

	public void setOnSpeakerChangeListener(OnSpeakerChangeListener listener) {
		Log.i(TAG, "[YYMediaAPI]setOnSpeakerChangeListener:" + listener);
		checkService();
		mServiceImpl.setOnSpeakerChangeListener(listener);
	}

	/**
	 * 本地说话状态改变
	 */
	public interface LocalSpeakChangeListener {
		public void onLocalSpeakChange(int param);
	}

	public void setLocalSpeakChangeListener(LocalSpeakChangeListener listener) {
		Log.i(TAG, "[YYMediaAPI]setLocalSpeakChangeListener:" + listener);
		checkService();
		mServiceImpl.setLocalSpeakChangeListener(listener);
	}

	/**
	 * 本地说话的音量
	 */
	public interface LocalSpeakVolListener {
		/**
		 * param: 本地说话的Vol值
		 */
		public void onLocalSpeakVol(int param);
	}

	public void setLocalSpeakVolListener(LocalSpeakVolListener listener) {
		Log.i(TAG, "[YYMediaAPI]setLocalSpeakVolListener:" + listener);
		checkService();
		mServiceImpl.setLocalSpeakVolListener(listener);
	}

	/**
	 * 语音通话过程中，设置业务需要的配置信息
	 * 
	 * @param keys
	 *            配置信息的key数组
	 * @param values
	 *            配置信息的键值
	 */
	public void setCallConfig(int[] keys, int[] values) {
		Log.i(TAG, "[YYMediaAPI]setCallConfig");
		checkService();
		mServiceImpl.setCallConfig(keys, values);
	}

	/**
	 * 进入麦序测试模式。
	 * 
	 * @param enable
	 *            ：true 麦序测试模式，false 关闭麦序测试选项
	 */
	public void enableMicTest(boolean enable) {
		Log.i(TAG, "[YYMediaAPI] enableMicTest:" + enable);
		checkService();
		mServiceImpl.enableMicTest(enable);
		// Also records the flag in the SdkConfig singleton after forwarding, so process-wide
		// config reflects it too.
		SdkConfig.instance().enableMicTest(enable);
	}

	/*
	 * 此接口用于设置本地VAD起静音切换的时间。
	 * silenceDetectInMs：触发静音的时间，单位为毫秒。 voiceDetectInMs：解除静音的时间，单位为毫秒。
	 */
	public void setLocalVadConfig(int silenceDetectInMs, int voiceDetectInMs) {
		Log.d(TAG, "[YYMediaAPI]setLocalVadConfig:"+silenceDetectInMs +","+ voiceDetectInMs);
		checkService();
		mServiceImpl.setLocalVadConfig(silenceDetectInMs, voiceDetectInMs);
	}

	/**
	 * 监听周期通知对端语音重传的事件
	 * 
	 * @param listener
	 */
	public void setOnPeriodNotifyVoiceResentListener(
			OnPeriodNotifyVoiceResentListener listener) {
		Log.i(TAG, "[YYMediaAPI]setOnPeriodNotifyVoiceResentListener:"
				+ listener);
		// Kept on this object only. It is not passed to the service.
		mOnPeriodNotifyVoiceResentListener = listener;
	}

	/**
	 * 周期通知语音重传的监听器
	 * 
	 * @see setOnPeriodNotifyVoiceResentListener
	 */
	public interface OnPeriodNotifyVoiceResentListener {
		public void onPeriodNotifyVoiceResent(int value);
	}

	/**
	 * 回调的onCompletion表示播放完成
	 */
	public interface onRingtoneCompletionListener {
		public void onCompletion();
	}
	/**
	 * 播放铃声
	 * @param m_inBufPlayRingtone	铃声的pcm流数据buffer
	 * @param listener  监听器
	 * @param isLoop    是否循环播放
	 */
	public void playRingtone(byte[] m_inBufPlayRingtone,onRingtoneCompletionListener listener,boolean isLoop){
		// Reads the buffer length for the log before checkService, so a null buffer throws here.
		Log.i(TAG, "[YYMediaAPI]playRingtone. pcm buffer length:" + m_inBufPlayRingtone.length + ", loop:" + isLoop);
		checkService();
		mServiceImpl.playRingtone(m_inBufPlayRingtone, listener, isLoop);
	}
	/**
	 * 停止播放铃声
	 */
	public void stopPlayRingtone(){
		mServiceImpl.stopPlayRingtone();
	}
	
	/**
	 * add dtmf telephone-event
	 * @param number dtmf digit
	 */
	public void addDtmfEvent(byte number) {
		Log.d(TAG, "[YYMediaAPI]addDtmfEvent:" + number);
		checkService();
		mServiceImpl.addDtmfEvent(number);
	}
	
	public void setFileOutputDir(int type, String outputDir) {
		Log.i(TAG, "[YYMediaAPI]setFileOutputDir, type: " + type + ", dir: " + outputDir);
		// Creates missing directories first. If mkdirs fails, it returns without changing either
		// output path.
		File dir = new File(outputDir);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				Log.e(TAG, "[YYMediaService]create output dir failed.");
				return;
			}
		}
		// Paths are stored with a trailing separator, so "/sdcard/logs" is saved as
		// "/sdcard/logs/" and an existing "/sdcard/logs/" is kept as is.
		if (!outputDir.endsWith(File.separator))
			outputDir = outputDir + File.separator;
		
		// These are static fields, so the change applies to all instances until the next
		// constructor resets them.
		if (type == OUTPUT_CONFIG) {
			SdkEnvironment.configOutputDir = outputDir;
		} else if (type == OUTPUT_DEBUG) {
		    SdkEnvironment.debugOutputDir = outputDir;
		}
	}
	
	public void setDebugMode(boolean isDebug) {
		Log.d(TAG, "[YYMediaAPI]setDebugMode:" + isDebug);
		checkService();
		mServiceImpl.setDebugMode(isDebug);
	}

	public interface StatEventListener {
		void onStatEvent(StatEvent event);
	}

	/**
	 * Carries one statistic sample: type is one of the STAT_EVENT constants below, plus a float
	 * value and a long time. The five type values 0 through 4 are distinct.
	 */
	public static class StatEvent {
		public static final int STAT_EVENT_NET_RTT_MAX = 1;
		public static final int STAT_EVENT_NET_RTT_MIN = 2;
		public static final int STAT_EVENT_NET_RTT_AVG = 3;

		public static final int STAT_EVENT_PLAY_LOSS_RATE = 0;
		public static final int STAT_EVENT_PLAY_JITTER_LENGTH = 4;

		public int type;
		public float value;
		public long time;
	}

	public void setStatEventListener(StatEventListener listener) {
		Log.i(TAG, "[YYMediaAPI]setStatEventListener");
		checkService();
		mServiceImpl.setStatEventListener(listener);
	}
	
	/**
	 * Shared by doBindService and doUnBindService. Unbinding needs the same ServiceConnection
	 * instance that was used to bind.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i(TAG, "[YYMedia]connected with yymedia service.");
			// The service is local, so its binder can be cast directly.
			YYMediaService.LocalBinder binder = (YYMediaService.LocalBinder) service;
			// The service reference is stored before mIsBound is set, and serviceBound runs last,
			// so the listener sees a usable service.
			mServiceImpl = binder.getService();
			mIsBound = true;
			serviceBound();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "[YYMedia]disconnected with yymedia service.");
			// Android calls this when the bound service is lost. mListener is kept, so if the
			// binding reconnects, onServiceConnected notifies the listener again.
			mIsBound = false;
			mServiceImpl = null;
		}
	};

	private void doBindService() {
		Log.d(TAG, "[YYMedia]start bind yymedia service.");
		Intent intent = new Intent(mContext, YYMediaService.class);
		// BIND_AUTO_CREATE starts YYMediaService if it is not already running. The result arrives
		// later through mConnection.
		mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	private void doUnBindService() {
		Log.d(TAG, "[YYMedia]start unbind yymedia service.");
		// Unbinds only when the connection callback has set mIsBound. mIsBound is then cleared,
		// but mServiceImpl keeps its reference.
		if (mIsBound) {
			mContext.unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * Called once per onServiceConnected, through serviceBound.
	 */
	public interface OnMediaServiceBoundListener {
		public void onMediaServiceBound();
	}
}
