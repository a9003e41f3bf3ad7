/*
 * Connects a native media engine to Java. Native methods are declared on this object, and plain
 * Java callbacks forward engine events (connection status, speakers, local voice, ringtone,
 * karaoke, statistics) to listeners stored in fields by the setters. onCallConfig applies parallel
 * key/value arrays to the global SdkEnvironment.CONFIG and the AudioParams singleton. It then
 * notifies, saves and tells AudioDeviceManager once per batch. Listeners must be registered before
 * events arrive, because a callback with no listener drops the event instead of queuing it. CPU
 * and memory figures come from the YYMediaInterface set through setYYMediaInterface.
 */
package com.lorlator.mobile.mediasdk;

import android.os.Process;

import com.lorlator.mobile.audio.AudioDeviceManager;
import com.lorlator.mobile.audio.cap.AudioParams;
import com.lorlator.mobile.audio.statistics.CPUMemoryStatistics;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.SdkEnvironment;

public class YYMediaJniProxy {

	/**
	 * Log tag for this class; setLocalSpeakVolListener and setCallConfig log under "AudioMicTest"
	 * instead.
	 */
	private static final String TAG = "yy-media";

	private int native_mediaHandler = 0;
	private int native_mediaSdkHelper = 0;
	private YYMediaService mMediaService = null;
	private YYMediaInterface mMediaInterface = null;

	public void setYYMediaService(YYMediaService mService) {
		this.mMediaService = mService;
	}
	
	/**
	 * getMemoryUsage and getCPUUsage read this interface, so they return 0 until it is set;
	 * passing null returns them to that state.
	 */
	public void setYYMediaInterface(YYMediaInterface mInterface) {
		this.mMediaInterface = mInterface;
	}
	
	
	/**
	 * keys and values are parallel arrays read by the same index. A values array shorter than keys
	 * throws ArrayIndexOutOfBoundsException partway through, after earlier pairs are already
	 * applied. Extra values are ignored, and null arrays throw NullPointerException. Pairs apply
	 * in array order, so for a duplicate key the last pair wins. An empty keys array still runs
	 * the notify, save and device steps at the end.
	 */
	public void onCallConfig(int[] keys, int[] values){
		for(int i=0; i<keys.length; i++){
			int key = keys[i];
			int value = values[i];
			// Every pair is logged at error level before it is applied, including keys that turn
			// out to be unknown.
			Log.e(TAG, "[net-adapter]key:" + key + " -> value:" + value);
			switch(key){
			case 1:		// 消除回声的EC模式
				AudioParams.inst().setAecModeConfig(0, value);
				break;
			case 2: 	// 消除回声的降噪环境
				AudioParams.inst().setAecModeConfig(1, value);
				break;
			case 3: 	// 双声道
				// Two flags encode three states: 1 gives use=true/doNot=false, 0 gives
				// use=false/doNot=true, and any other value such as 2 leaves both false.
				SdkEnvironment.CONFIG.audioUseStereo = (value == 1);
				SdkEnvironment.CONFIG.audioDoNotUseStereo = (value == 0);
				break;
			case 4: 	// 语音通信，开启时关闭语音电话
				// Voice communication and voice call are kept mutually exclusive only when one is
				// switched on. Value 0 clears this flag and leaves the other as it was.
				SdkEnvironment.CONFIG.audioUseVoiceComm = (value == 1);
				if(value == 1)
					SdkEnvironment.CONFIG.audioUseVoiceCall = false;
				break;
			case 6: 	// 通话的音频模式
				// The byte cast keeps only the low 8 bits, so 300 is stored as 44 and 200 as -56.
				SdkEnvironment.CONFIG.audioUseModeInCall = (byte) (value);
				break;
			case 8: 	// 语音电话，开启时关闭语音通信
				// Mirror of key 4: enabling voice call clears voice communication, and disabling
				// leaves it untouched.
				SdkEnvironment.CONFIG.audioUseVoiceCall = (value == 1);
				if(value == 1)
					SdkEnvironment.CONFIG.audioUseVoiceComm = false;
				break;
			case 9: 	// 使用opensl
				AudioParams.inst().setUseOpensl(value == 1);
				break;
			case 101: 	// AudioTrack使用STREAM_MUSIC
				SdkEnvironment.CONFIG.audioTrackUseStreamMusic = (value == 1);
				SdkEnvironment.CONFIG.audioTrackDoNotUseStreamMusic = (value == 0);
				break;
			case 114: 	// 打开AudioTrack时重新开启AudioRecord
				// Any nonzero value enables this flag, unlike most boolean keys here, which need
				// exactly 1.
				SdkEnvironment.CONFIG.resetRecorderOnAudioTrackUp = (value != 0);
				break;
			case 115: 	// 录音的声道配置
				// Values above 127 get their upper 24 bits set, so 255 becomes 0xffffffff (-1)
				// before the byte cast, which also yields -1.
				if(value > 127) {
					value |= 0xffffff00;
				}
				SdkEnvironment.CONFIG.audioRecordChannelConfig = (byte)(value);
				break;
			case 116: 	// 录音的麦克风类型
				if(value > 127) {
					value |= 0xffffff00;
				}
				// A nonzero mic type clears both voice-mode flags. Because pairs apply in order, a
				// key 4 or 8 placed after key 116 in the same batch switches its mode back on. For
				// input 256 the OR gives -256, so the stored byte is 0, yet the flags are still
				// cleared.
				SdkEnvironment.CONFIG.audioRecordMicType = (byte)(value);
				if(value != 0){
					SdkEnvironment.CONFIG.audioUseVoiceComm = false;
					SdkEnvironment.CONFIG.audioUseVoiceCall = false;
				}
				break;
			case 200:
				SdkEnvironment.CONFIG.videoUseNV21 = (value == 1);
				break;
			case 201:
				SdkEnvironment.CONFIG.videoUse10sFocus = (value == 1);
				break;
			case 202:
				SdkEnvironment.CONFIG.videoUseAutoFlesh = (value == 1);
				break;
			case 203:
				SdkEnvironment.CONFIG.videoUseYV12 = (value == 1);
				break;
			case 204:
				SdkEnvironment.CONFIG.videoUseAutoFocusMode = (value == 1);
				break;
			case 205:
				// Stored as a byte like key 6, so only the low 8 bits survive.
				SdkEnvironment.CONFIG.videoCameraOrientation = (byte)(value);
				break;
			default: 
				// Any key without a case is looked up in AudioParams.mMap, and the mapped int is
				// used as a parameter index. Keys missing from the map are silently skipped apart
				// from the log line above. This includes listed message codes such as 5 or 7.
				if(AudioParams.mMap.get(key) != null)
					AudioParams.inst().setParamsFromIndex(AudioParams.mMap.get(key).intValue(), value);
				break;
			}
		}
		// These run once, after all pairs, so listeners, the saved copy and AudioDeviceManager see
		// the combined result of the whole batch rather than each step.
		SdkEnvironment.CONFIG.notifyConfigChanged();
		SdkEnvironment.CONFIG.save();
		AudioDeviceManager.instance().onCallConfig();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	public native void yymedia_createSdkIns();
	public native void yymedia_releaseSdkIns();

	public native void yymedia_set_debug_mode(boolean flag);
	
	public native void yymedia_set_model_info(byte[] model);

	public native void yymedia_set_conn_number(int number);

	public native void yymedia_connect();

	public native void yymedia_disconnect();

	public native void yymedia_set_encoder_type(int type, boolean forceNew, int newPacketDuration);

	public native void yymedia_start_capture();

	public native void yymedia_stop_capture();

	public native void yymedia_switch_to_speaker(boolean flag);

	public native void yymedia_play_ringtone(byte[] data, boolean looping);

	public native void yymedia_stop_play_ringtone();

	public native void yymedia_enable_mic_test(boolean flag);

	public native int yymedia_enable_audio_loop(boolean flag);

	public native void yymedia_set_vad_config(int maxOkSilence, int leastEffective);

	public native void yymedia_add_dtmf_event(byte byDtmfID);

	public native void yymedia_mute_me(boolean mute);

	public native void yymedia_mute_player(boolean mute);

	public native void yymedia_prepare(int publicIP, int localIP,
			int startChannelNo, byte[] mediaKey, int myPeerID, int sessionID,
			byte callMode, int[] peerIDs, short[][] codecs, short[][] codecSrcs);

	public native void yymedia_start();

	public native void yymedia_stop();

	public native void yymedia_setFixCompactHeader(boolean flag);
	
	public native void yymedia_enable_send_double_voice(boolean flag);
	
	public native void yymedia_update_localIp(int ip);

	public native void yymedia_update_ms(int[] mSvrId, short[][] mIps, short[][] mPorts);
	
	public native void yymedia_pause_media();

	public native void yymedia_resume_media();

	public native void yymedia_pause_media_from_server(int appID, int sessionID, int[] pauseAppIDs, int[] pauseSessionsID);

	public native void yymedia_resume_media_from_server(int appID, int sessionID, int[] resumeAppIDs, int[] resumeSessionsID);

	public native void yymedia_update_peers_network_type(int peerID, int networkType);

	public native void yymedia_set_is_group_call(boolean isGroupCall);

	public native byte[] yymedia_get_version();

	public native byte[] yymedia_get_version_tag();

	public native int yymedia_get_version_code();

	public native boolean yymedia_is_in_p2p_mode();
	
	public native void yymedia_set_volume_level(int level);

	public native void yymedia_set_max_player_count(int count);

	public native void yymedia_set_use_stereo_player(boolean flag);

    public native void yymedia_set_is_caller(boolean caller);

    public native void yymedia_set_mic_volume(int volume);

    public native int yymedia_get_mic_volume();
	
	public native int yymedia_get_mic_min_volume();
	
	public native int yymedia_get_mic_max_volume();
	
	public native void yymedia_start_karaoke(String filePath);
	
	public native void yymedia_pause_karaoke();
	
	public native void yymedia_resume_karaoke();
	
	public native void yymedia_stop_karaoke();
	
	public native void yymedia_set_karaoke_volume(int volume);
		
	public native int yymedia_get_karaoke_volume();
	
	public native int yymedia_get_karaoke_min_volume();
	
	public native int yymedia_get_karaoke_max_volume();
	
	public native int yymedia_get_karaoke_current_play_position();
	
	public native int yymedia_get_karaoke_file_duration();

	public native void yymedia_set_local_vad_config(int maxOkSilence, int leastEffective);

	public native int yymedia_get_bytes_write();
	
	public native int yymedia_get_bytes_read();
	
	public native int yymedia_get_total_bytes_write();
	
	public native int yymedia_get_total_bytes_read();
	
	public native int yymedia_get_bytes_write_per_second();
	
	public native int yymedia_get_bytes_read_per_second();

	public native void yymedia_stop_statistics();
	
	public native void yymedia_start_audio_status_check();
	
	public native void yymedia_stop_audio_status_check();
	
	public native void yymedia_set_jitter_config(int init_delay, int min_delay, int max_delay, int id);

	public native void yymedia_set_call_accepted(boolean isCallAccept);

    public native boolean yymedia_is_rs_enable();
    
    public native void yymedia_enable_p2p(boolean isCallerP2P, boolean isCalleeP2P);

	public native int yymedia_get_voice_broken_count();
	
	public native int yymedia_get_voice_broken_time();

	public native int yymedia_get_rtt();
	
	public native int yymedia_get_rttMs();
	
	public native int yymedia_get_rttRs();

	public native int yymedia_get_play_loss_rate();

	public native int yymedia_get_statistics_data_by_type(int type);

    public native void yymedia_enable_peer_alive_check(boolean needCheck, int purpose);
    
    public native void yymedia_enable_compact_voice_header(boolean enable);
    
    /**
     * Declared static, so these can be called without a proxy instance, unlike the other native
     * methods.
     */
    public static native void yymedia_set_build_info(int proto, String product, String model, boolean beta, String tag);

	public native void yymedia_enable_agc(boolean isOpen);
	public static native void yymedia_set_proxy_info(boolean isUseProxy, int ip, short port);
	public static native void yymedia_set_proxy_auth_name(boolean isUseProxy, String name, String passwd);
	public native void yymedia_enable_multiframe_switch(boolean isOpen);
	
	public native void yymedia_enable_app_cong_avoid(boolean enable);
	
	public native void yymedia_get_audio_send_stat(int[] retdata);
	public native void yymedia_get_audio_play_stat(int[] retdata);
	
	public native void yymedia_enable_app_rs(boolean enable);
	
	public native void yymedia_enable_voip_call(boolean enable);
	
	
	/**
	 * YYMediaSdk 回调消息类型定义
	 * 
	 */
	public static class MediaMsgCode {

		/**
		 * 服务器连接成功
		 */
		public static final int kMediaServerConnected = 0;

		/**
		 * 服务器连接成功，使用TCP连接
		 */
		public static final int kMediaServerConnectedTCP = 1;

		/**
		 * 服务器连接中
		 */
		public static final int kMediaServerConnecting = 2;

		/**
		 * 服务器连接失败
		 */
		public static final int kMediaServerConnectFail = 3;

		/**
		 * 对端连接成功
		 */
		public static final int kMediaPeerConnected = 4;

		/**
		 * 对端不活跃
		 */
		public static final int kMediaPeerNotAlive = 5;

		/**
		 * 对端活跃
		 */
		public static final int kMediaPeerBecomeAlive = 6;

		/**
		 * 重新获取MS列表
		 */
		public static final int kMediaRegetMSList = 7;

		/**
		 * 音频中断
		 */
		public static final int kMediaAudioInterrupted = 8;

		/**
		 * 录音设备异常
		 */
		public static final int kMediaAudioRecordDeviceError = 9;

		/**
		 * 音频初始化失败
		 */
		public static final int kMediaSdkAudioInitializeFailed = 10;

		/**
		 * 音频P2P已连接
		 */
		public static final int kMediaAudioP2pConnected = 11;

		/**
		 * 音频P2P未链接
		 */
		public static final int kMediaAudioP2pDisconnected = 12;

		/**
		 * 音频中断恢复成功
		 */
		public static final int kMediaAudioInterruptResumeSuccess = 13;

		/**
		 * 音频中断恢复失败
		 */
		public static final int kMediaAudioInterruptResumeFail = 14;

		/**
		 * 收到首个语音
		 */
		public static final int kMediaFirstVoiceReceived = 15;

		/**
		 * 没有声音播放
		 */
		public static final int kMediaNoVoicePlayed = 16;

		/**
		 * 有声音播放
		 */
		public static final int kMediaVoicePlayed = 17;

		/**
		 * 通话质量差
		 */
		public static final int kMediaVoiceQualityLow = 18;

		/**
		 * 通话质量正常
		 */
		public static final int kMediaVoiceQualityNormal = 19;

	}

	/**
	 * YYMediaSdk 编码器类型
	 */
	public static class MediaCodecType {

		/**
		 * Plain consecutive int codes 0 to 6; nothing in this class checks a value against them.
		 */
		public static final int kCodecSPEEXMode2 = 0;

		public static final int kCodecSPEEXMode8 = 1;

		public static final int kCodecSILK16k = 2;

		public static final int kCodecSILK8k = 3;

		public static final int kCodecSILK8kSamp = 4;

		public static final int kCodecSILK24k = 5;

		public static final int kCodecAAC = 6;

	}

	/**
	 * 由JNI调用，回调相应的状态类型
	 * 
	 * @param what
	 *            状态类型，详细MediaMsgCode类型定义
	 */
	public void onMsgCallBack(int what) {
		// Without a listener the status code is only logged and lost, so setMediaReadyListener has
		// to run before the engine starts reporting.
		if (mMediaConnStatusListener == null) {
			Log.e(TAG, "mMediaConnStatusListener empty");
			return;
		}

		// Each handled MediaMsgCode maps one-to-one to a YYMedia status constant. Codes 8, 10, 13
		// and 14 have no case here and reach the default branch, where they are logged as
		// unrecognized and not delivered.
		switch (what) {
		case MediaMsgCode.kMediaServerConnected:
			mMediaConnStatusListener
					.onMediaConnectionStatusChange(YYMedia.MEDIA_SERVER_CONNECTED);
			break;
		case MediaMsgCode.kMediaServerConnectedTCP:
			mMediaConnStatusListener
					.onMediaConnectionStatusChange(YYMedia.MEDIA_SERVER_CONNECTED_TCP);
			break;
		case MediaMsgCode.kMediaServerConnectFail:
			mMediaConnStatusListener
					.onMediaConnectionStatusChange(YYMedia.MEDIA_SERVER_CONNECT_FAIL);
			break;
		case MediaMsgCode.kMediaServerConnecting:
			mMediaConnStatusListener
					.onMediaConnectionStatusChange(YYMedia.MEDIA_SERVER_CONNECTING);
			break;
		case MediaMsgCode.kMediaPeerConnected:
			mMediaConnStatusListener
					.onMediaConnectionStatusChange(YYMedia.MEDIA_PEER_CONNECTED);
			break;
		case MediaMsgCode.kMediaPeerNotAlive:
			mMediaConnStatusListener
					.onMediaConnectionStatusChange(YYMedia.MEDIA_PEER_NOT_ALIVE);
			break;
		case MediaMsgCode.kMediaPeerBecomeAlive:
			mMediaConnStatusListener
					.onMediaConnectionStatusChange(YYMedia.MEDIA_PEER_BECOME_ALIVE);
			break;
		case MediaMsgCode.kMediaRegetMSList:
			mMediaConnStatusListener
					.onMediaConnectionStatusChange(YYMedia.MEDIA_REGET_MS_LIST);
			break;
		case MediaMsgCode.kMediaAudioRecordDeviceError:
			mMediaConnStatusListener
					.onMediaConnectionStatusChange(YYMedia.MEDIA_RECORDER_DEVICE_ERROR);
			break;
		case MediaMsgCode.kMediaAudioP2pConnected:
			mMediaConnStatusListener
					.onMediaConnectionStatusChange(YYMedia.MEDIA_P2P_CONNECTED);
			break;
		case MediaMsgCode.kMediaAudioP2pDisconnected:
			mMediaConnStatusListener
					.onMediaConnectionStatusChange(YYMedia.MEDIA_P2P_DISCONNECTED);
			break;
		case MediaMsgCode.kMediaFirstVoiceReceived:
			mMediaConnStatusListener
					.onMediaConnectionStatusChange(YYMedia.MEDIA_FIRST_VOICE_RECEIVED);
			break;
		case MediaMsgCode.kMediaNoVoicePlayed:
			mMediaConnStatusListener
					.onMediaConnectionStatusChange(YYMedia.MEDIA_NO_VOICE_PLAYED);
			break;
		case MediaMsgCode.kMediaVoicePlayed:
			mMediaConnStatusListener
					.onMediaConnectionStatusChange(YYMedia.MEDIA_VOICE_PLAYED);
			break;
		case MediaMsgCode.kMediaVoiceQualityLow:
			mMediaConnStatusListener
					.onMediaConnectionStatusChange(YYMedia.MEDIA_VOICE_QUALITY_LOW);
			break;
		case MediaMsgCode.kMediaVoiceQualityNormal:
			mMediaConnStatusListener
					.onMediaConnectionStatusChange(YYMedia.MEDIA_VOICE_QUALITY_NORMAL);
			break;
		default:
			Log.e(TAG, "unrecognized error msg=" + what);
			break;
		}
	}
	
	/**
	 * The id array and count are handed on unchanged; with no listener the event is dropped.
	 */
	public void onSpeakerChange(int[] speakerIds, int size){
		if (null != mSpeakerChangeListener) {
			mSpeakerChangeListener.onSpeakerChange(speakerIds, size);
		}
	}

	/**
	 * Forwards the raw int unchanged; a null listener drops it.
	 */
	public void onLocalSpeakChange(int ret) {
		if (null != mLocalSpeakChangeListener) {
			mLocalSpeakChangeListener.onLocalSpeakChange(ret);
		}
	}

    /**
     * Same pattern for the local volume value: passed through as received, dropped when no
     * listener is set.
     */
    public void onLocalSpeakVol(int ret){
        if(mLocalSpeakVolListener != null){
            mLocalSpeakVolListener.onLocalSpeakVol(ret);
        }
    }

    /**
     * No argument is carried; the listener is simply told that ringtone playback completed.
     */
    public void onRingtoneCompletion() {
        if (mRingtoneCompletionListener != null) {
            mRingtoneCompletionListener.onCompletion();
        }
    }

    /**
     * onStart and onStop below share one listener field, so replacing it mid-playback routes the
     * stop event to the new listener.
     */
    public void onKaraokePlayerStart(int duration) {
        if (mKaraokePlayerListener != null)
            mKaraokePlayerListener.onStart(duration);
    }

    public void onKaraokePlayerStop(int type) {
        if(mKaraokePlayerListener!=null)
            mKaraokePlayerListener.onStop(type);
    }
	/**
	 * 分别设置不同类型的监听器
	 * 
	 * @param listener
	 */
	public void setMediaReadyListener(
			YYMedia.OnMediaConnectionStatusListener listener) {
		// The same listener is also handed to AudioDeviceManager so its device-level status
		// reaches the same place. Passing null clears it in both.
		mMediaConnStatusListener = listener;
		AudioDeviceManager.instance().setMediaConnectionStatusListener(listener);
	}
	
	public void setOnSpeakerChangeListener(YYMedia.OnSpeakerChangeListener listener){
		mSpeakerChangeListener = listener;
	}

	public void setLocalSpeakChangeListener(
			YYMedia.LocalSpeakChangeListener listener) {
		mLocalSpeakChangeListener = listener;
	}

    public void setLocalSpeakVolListener(YYMedia.LocalSpeakVolListener listener){
    	Log.d("AudioMicTest", "setLocalSpeakVolListener");
        mLocalSpeakVolListener = listener;
    }

	/**
	 * Behaves exactly like onCallConfig apart from the extra log line; the final modifiers only
	 * stop reassignment inside this method.
	 */
	public void setCallConfig(final int[] intKey, final int[] intValue) {
		Log.e("AudioMicTest", "setCallConfig");
		onCallConfig(intKey, intValue);
	}

    public void setRingtoneCompletionListener(YYMediaService.IRingtoneCompletionListener listener){
        mRingtoneCompletionListener = listener;
    }

    public void setKaraokePlayerListener(YYMediaService.IKaraokePlayerListener listener) {
        mKaraokePlayerListener = listener;
    }

	/**
	 * All listener fields start null and are replaced, not added to, by their setters, so only the
	 * most recently set listener of each kind receives events.
	 */
	private YYMedia.OnMediaConnectionStatusListener mMediaConnStatusListener;
	private YYMedia.OnSpeakerChangeListener mSpeakerChangeListener;
	private YYMedia.LocalSpeakChangeListener mLocalSpeakChangeListener;
    private YYMedia.LocalSpeakVolListener mLocalSpeakVolListener;
    private YYMediaService.IRingtoneCompletionListener mRingtoneCompletionListener;
    private YYMediaService.IKaraokePlayerListener mKaraokePlayerListener;
    
    

	/////////////////////////////////////////////////////////////////////////////////////////////////
	public void setStatEventListener(YYMedia.StatEventListener listener){
		mStatEventListener = listener;
	}
	/**
	 * A new StatEvent is built for each call and stamped with the Java wall-clock time at which
	 * the event reached this method. When no listener is set, no object is created.
	 */
	public void onStatEvent(int type, float value) {
		if (mStatEventListener != null){
			YYMedia.StatEvent statEvent = new YYMedia.StatEvent();
			statEvent.time = System.currentTimeMillis();
			statEvent.type = type;
			statEvent.value = value;
			mStatEventListener.onStatEvent(statEvent);
		}
	}
	
	private YYMedia.StatEventListener mStatEventListener;

	
	
	/////////////////////////////////////////////////////////////////////////
	public int getMemoryUsage(){
		// getStatistics is queried on every call. A missing interface, missing statistics and a
		// genuine zero all return 0, so callers cannot tell them apart.
		if (mMediaInterface != null) {
			CPUMemoryStatistics cpuMemoryStatistics = mMediaInterface.getStatistics();
			if (cpuMemoryStatistics != null) {
				return cpuMemoryStatistics.getMemoryUsage();
			} else {
				return 0;
			}				
        } else {
        	return 0;
        }
	}
	
	/**
	 * Same fallback chain as getMemoryUsage, returning the CPU figure or 0.
	 */
	public int getCPUUsage() {
        if (mMediaInterface != null) {
			CPUMemoryStatistics cpuMemoryStatistics = mMediaInterface.getStatistics();
			if (cpuMemoryStatistics != null) {
				return cpuMemoryStatistics.getCPUUsage();
			} else {
				return 0;
			}				
        } else {
        	return 0;
        }
	}
	
	/**
	 * Process.setThreadPriority(int) changes the priority of the calling thread, so this must be
	 * called on the thread to adjust. Only SecurityException is turned into false; other
	 * exceptions, such as IllegalArgumentException for an out-of-range priority, propagate to the
	 * caller.
	 */
	public boolean setThreadPriority(int priority){
		boolean ret = true;
		try {
			Process.setThreadPriority(priority);  
        } catch (SecurityException e) {  
        	Log.e(TAG, "permission denied.");  
			ret = false;
        }  
	    return ret;
	}
	
	
}
