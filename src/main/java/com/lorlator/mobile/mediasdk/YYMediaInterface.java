/*
 * Maps the service's calls onto a native proxy. onCreate builds the proxy, links it back to the
 * service and to this object, and creates the native instance; most other methods use mProxy, so
 * onCreate must run first. onDestroy stops capture and render before releasing the native
 * instance. Most methods forward a single call, but a few keep Java-side state that is sent later:
 * the uid together with the jitter delays, the merged server list, the stereo flag read when the
 * render thread starts, and unsigned byte totals. The thread start and stop methods synchronize on
 * this object.
 */
package com.lorlator.mobile.mediasdk;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.lorlator.mobile.audio.AudioDeviceManager;
import com.lorlator.mobile.audio.cap.AudioParams;
import com.lorlator.mobile.audio.cap.AudioRecordThread;
import com.lorlator.mobile.audio.render.AudioPlayThread;
import com.lorlator.mobile.audio.statistics.CPUMemoryStatistics;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.NetworkUtil;
import com.lorlator.mobile.util.SdkEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The service's layer over the native engine: one YYMediaJniProxy per service, each call mapped
 * to its yymedia_* native. It owns the capture thread (startRecord/stopRecord) and the render
 * thread (startMedia/stopMedia).
 */
public class YYMediaInterface {
	private static final String TAG = "yy-media";
	/** The extra volume steps above the system maximum, see YYMediaService's max volume level */
	static final int EXTRA_VOL_STEPS = 5;

	private final YYMediaService mService;
	private YYMediaJniProxy mProxy;
	private CPUMemoryStatistics mStatistics;
	private AudioRecordThread mRecordThread = null;
	private AudioPlayThread mPlayThread = null;

	/**
	 * Servers known to the engine. networkOP locks this list and sends all of it to the engine
	 * after each change.
	 */
	private final List<IPInfo> mServerList = new ArrayList<IPInfo>();
	/**
	 * Set by prepare and sent with every jitter config, so jitter setters called before prepare
	 * send uid 0.
	 */
	private int mUid = 0;
	/**
	 * The codec offered in prepare. setEncoderType compares against it to decide whether the
	 * engine must force a new encoder.
	 */
	private int mEncoderType = 2;
	/**
	 * Read only when startMedia creates the render thread. A change made while that thread runs
	 * reaches the thread only after stopMedia and startMedia, although setStereoPlayer tells the
	 * engine at once.
	 */
	private boolean mStereoPlayer = false;
	/**
	 * The three jitter delays are kept here because the native call takes all of them together.
	 * Each setter changes one or two and sends the rest unchanged.
	 */
	private int mJBInitDelay = 120;
	private int mJBMinDelay = 80;
	private int mJBMaxDelay = 8000;
	/**
	 * Sent only inside enablePeerAliveCheck, so setPeerAliveThreshold has no effect on the engine
	 * until the next enablePeerAliveCheck call.
	 */
	private int mPeerAliveThreshold = 30;
	/**
	 * The last AEC choice. enableAEC compares against it so that only a real change sets the
	 * render thread's flag.
	 */
	private boolean mAecEnabled = false;
	/**
	 * The largest unsigned value seen from the engine's total counter. It never goes down.
	 */
	private long mTotalBytesRead = 0;
	private long mTotalBytesWrite = 0;

	public YYMediaInterface(YYMediaService service) {
		mService = service;
	}

	public void onCreate() {
		mProxy = new YYMediaJniProxy();
		mProxy.setYYMediaService(mService);
		mProxy.setYYMediaInterface(this);
		mStatistics = new CPUMemoryStatistics();
		mProxy.yymedia_createSdkIns();
		// String.getBytes() encodes the device model in the platform default charset.
		mProxy.yymedia_set_model_info(Build.MODEL.getBytes());
	}

	public void onDestroy() {
		// Capture and render are stopped before the native instance is released, and stopMedia
		// also sends yymedia_stop. The back-references are cleared last.
		stopRecord();
		stopMedia();
		mProxy.yymedia_releaseSdkIns();
		mProxy.setYYMediaInterface(null);
		mProxy.setYYMediaService(null);
	}

	public CPUMemoryStatistics getStatistics() {
		return mStatistics;
	}

	public void prepare(int uid, int sid, int asid, byte[] cookie, int cookieday, int clientversion, byte netType) {
		mUid = uid;
		// One codec list holding only the current encoder type, for example {{2}} by default. The
		// same array is passed for both codec arguments.
		short[][] codecs = new short[][] { { (short) mEncoderType } };
		// The first argument is fixed at 0. The local IP comes from NetworkUtil's cache and is 0
		// if no address was found. The uid also goes in as the only member of the id list.
		mProxy.yymedia_prepare(0, NetworkUtil.refreshAndGetLocalIp(), asid, cookie, uid, sid, netType,
				new int[] { uid }, codecs, codecs);
	}

	public void connect() {
		mProxy.yymedia_connect();
	}

	public void disconnect() {
		mProxy.yymedia_disconnect();
	}

	/** Keeps the server list by op (YYMedia.OP_*) and hands the whole list to the engine. */
	public void networkOP(int op, List<IPInfo> list) {
		// Holding the list's lock while editing it and building the arrays means a concurrent
		// networkOP cannot change the list halfway through a snapshot.
		synchronized (mServerList) {
			switch (op) {
			case YYMedia.OP_RESET_SERVER_LIST:
				mServerList.clear();
				mServerList.addAll(list);
				break;
			case YYMedia.OP_ADD_SERVER_LIST:
			case YYMedia.OP_ADD_SERVER:
				// Entries already present, judged by IPInfo equality, are skipped. For example,
				// adding [A, B, A] to [A] gives [A, B].
				for (IPInfo one : list) {
					if (!mServerList.contains(one)) {
						mServerList.add(one);
					}
				}
				break;
			case YYMedia.OP_REMOVE_SERVER:
			case YYMedia.OP_REMOVE_SERVER_LIST:
				// Removes every entry equal to any entry in list.
				mServerList.removeAll(list);
				break;
			// An unknown op returns before the engine is called, so nothing is sent.
			default:
				Log.w(TAG, "[YYMediaInterface]unknown networkOP " + op);
				return;
			}
			// The arrays run in parallel: index i of ips, tcp and udp describes the same server.
			// An empty list sends zero-length arrays.
			int n = mServerList.size();
			int[] ips = new int[n];
			short[][] tcp = new short[n][];
			short[][] udp = new short[n][];
			for (int i = 0; i < n; i++) {
				IPInfo one = mServerList.get(i);
				ips[i] = one.getIP();
				tcp[i] = toShorts(one.getTcpPorts());
				udp[i] = toShorts(one.getUdpPorts());
			}
			mProxy.yymedia_update_ms(ips, tcp, udp);
		}
	}

	/**
	 * Narrows each port to a short while keeping its low 16 bits, so ports above 32767 come out
	 * negative; for example, 40000 becomes -25536. A null list gives an empty array.
	 */
	private static short[] toShorts(List<Integer> ports) {
		if (ports == null) {
			return new short[0];
		}
		short[] out = new short[ports.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = (short) ports.get(i).intValue();
		}
		return out;
	}

	public void updatePeersNetworkType(int myNetType, int peerNetType) {
		// The types are also stored in SdkEnvironment, where reset clears both.
		SdkEnvironment.localNetType = myNetType;
		SdkEnvironment.remoteNetType = peerNetType;
		mProxy.yymedia_update_peers_network_type(myNetType, peerNetType);
	}

	public void updateLocalIp(int ip) {
		mProxy.yymedia_update_localIp(ip);
	}

	public synchronized void startMedia() {
		// yymedia_start is sent on every call, but a play thread is created only when none exists,
		// so repeated calls keep a single thread.
		mProxy.yymedia_start();
		if (mPlayThread == null) {
			mPlayThread = new AudioPlayThread(mStereoPlayer);
			mPlayThread.start();
		}
	}

	public synchronized void stopMedia() {
		if (mPlayThread != null) {
			mPlayThread.stopPlay();
			try {
				// Waits at most 2 s. After a timeout or an interrupt the reference is dropped
				// anyway and the engine is stopped.
				mPlayThread.join(2000);
			} catch (InterruptedException e) {
				Log.e(TAG, "[YYMediaInterface]stop play thread interrupted");
			}
			mPlayThread = null;
		}
		mProxy.yymedia_stop();
	}

	public synchronized void startRecord() {
		// Returns early while capture runs, so yymedia_start_capture is sent once per start/stop
		// pair.
		if (mRecordThread != null) {
			return;
		}
		mProxy.yymedia_start_capture();
		mRecordThread = new AudioRecordThread();
		mRecordThread.start();
	}

	public synchronized void stopRecord() {
		if (mRecordThread != null) {
			// The thread is told to stop but not waited for, unlike stopMedia's join. The engine's
			// capture is stopped right after.
			mRecordThread.stopRecord();
			mRecordThread = null;
			mProxy.yymedia_stop_capture();
		}
	}

	public void startKaraoke(String file) {
		mProxy.yymedia_start_karaoke(file);
	}

	public void setKaraokePlayerListener(YYMediaService.IKaraokePlayerListener listener) {
		mProxy.setKaraokePlayerListener(listener);
	}

	public void stopKaraoke() {
		mProxy.yymedia_stop_karaoke();
	}

	public void pauseKaraoke() {
		mProxy.yymedia_pause_karaoke();
	}

	public void resumeKaraoke() {
		mProxy.yymedia_resume_karaoke();
	}

	public int getKaraokeFileDuration() {
		return mProxy.yymedia_get_karaoke_file_duration();
	}

	public int getKaraokeCurrentPlayPosition() {
		return mProxy.yymedia_get_karaoke_current_play_position();
	}

	public void setKaraokeVolume(int vol) {
		mProxy.yymedia_set_karaoke_volume(vol);
	}

	public int getKaraokeVolume() {
		return mProxy.yymedia_get_karaoke_volume();
	}

	public int getKaraokeMinVolume() {
		return mProxy.yymedia_get_karaoke_min_volume();
	}

	public int getKaraokeMaxVolume() {
		return mProxy.yymedia_get_karaoke_max_volume();
	}

	public void setMicVolume(int vol) {
		mProxy.yymedia_set_mic_volume(vol);
	}

	public int getMicVolume() {
		return mProxy.yymedia_get_mic_volume();
	}

	public int getMicMinVolume() {
		return mProxy.yymedia_get_mic_min_volume();
	}

	public int getMicMaxVolume() {
		return mProxy.yymedia_get_mic_max_volume();
	}

	public void stopStatistics() {
		mProxy.yymedia_stop_statistics();
	}

	public void muteMe(boolean mute) {
		mProxy.yymedia_mute_me(mute);
	}

	public void mutePlayer(boolean mute) {
		mProxy.yymedia_mute_player(mute);
	}

	public void setCallAccepted(boolean accepted) {
		mProxy.yymedia_set_call_accepted(accepted);
	}

	public void pauseMediaFromServer(int coreType, int playerType, int[] idList, int[] typeList) {
		mProxy.yymedia_pause_media_from_server(coreType, playerType, idList, typeList);
	}

	public void resumeMediaFromServer(int coreType, int playerType, int[] idList, int[] typeList) {
		mProxy.yymedia_resume_media_from_server(coreType, playerType, idList, typeList);
	}

	public void pauseMedia() {
		mProxy.yymedia_pause_media();
	}

	public void resumeMedia() {
		mProxy.yymedia_resume_media();
	}

	public void enableAGC(boolean enabled, int level) {
		mProxy.yymedia_enable_agc(enabled);
	}

	public void setVolLevel(int level) {
		mProxy.yymedia_set_volume_level(level);
	}

	public void changeSystemVol(int level) {
		AudioParams ap = AudioParams.inst();
		// Does nothing when AudioParams has no instance.
		if (ap != null) {
			ap.changeSystemVol(level);
		}
	}

	private AudioManager audioManager() {
		return (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * With extra, steps the extra volume above the system maximum (or back down before the system
	 * volume goes down). Returns the whole volume in percent of system maximum plus extra steps.
	 */
	public int adjustSystemVol(boolean louder, boolean extra) {
		// Unlike changeSystemVol, this method uses ap without a null check, so AudioParams must
		// already exist.
		AudioParams ap = AudioParams.inst();
		int stream = AudioDeviceManager.instance().getPlayStream();
		int sysVol = audioManager().getStreamVolume(stream);
		int sysMax = audioManager().getStreamMaxVolume(stream);
		int extraVol = ap.getExtraVol();
		if (extra) {
			// Extra steps go up only when the system volume is already at its maximum and there is
			// room below EXTRA_VOL_STEPS. Going down, extra steps are removed first.
			if (louder && sysVol >= sysMax && extraVol < EXTRA_VOL_STEPS) {
				ap.setExtraVol(++extraVol);
			} else if (!louder && extraVol > 0) {
				ap.setExtraVol(--extraVol);
			}
		}
		// The system level itself is not stepped here; its current value is passed unchanged to
		// changeSystemVol.
		ap.changeSystemVol(sysVol);
		// Gives the percent of the combined range. For example, with sysMax 15, sysVol 15 and
		// extraVol 2 the result is (15+2)*100/(15+5) = 85, and integer division rounds down.
		return (sysVol + extraVol) * 100 / (sysMax + EXTRA_VOL_STEPS);
	}

	public int getExtraVolPercentage() {
		// The extra steps as a share of EXTRA_VOL_STEPS; for example, 3 steps give 60.
		return AudioParams.inst().getExtraVol() * 100 / EXTRA_VOL_STEPS;
	}

	public int getSysVolPercentage() {
		int stream = AudioDeviceManager.instance().getPlayStream();
		int sysMax = audioManager().getStreamMaxVolume(stream);
		// A zero maximum returns 0 instead of dividing by zero. For example, volume 7 of 15 gives
		// 700/15 = 46.
		return sysMax > 0 ? audioManager().getStreamVolume(stream) * 100 / sysMax : 0;
	}

	public void startAudioStatusCheck() {
		mProxy.yymedia_start_audio_status_check();
	}

	public void stopAudioStatusCheck() {
		mProxy.yymedia_stop_audio_status_check();
	}

	private void applyJitterConfig() {
		mProxy.yymedia_set_jitter_config(mJBInitDelay, mJBMinDelay, mJBMaxDelay, mUid);
	}

	/**
	 * minBufFill becomes the initial delay and maxBufSize the maximum delay; the minimum delay
	 * keeps its value.
	 */
	public void setBufferSize(int minBufFill, int maxBufSize) {
		mJBInitDelay = minBufFill;
		mJBMaxDelay = maxBufSize;
		applyJitterConfig();
	}

	public void setJBMaxDelay(int maxDelay) {
		mJBMaxDelay = maxDelay;
		applyJitterConfig();
	}

	public void setJBMinDelay(int minDelay) {
		mJBMinDelay = minDelay;
		applyJitterConfig();
	}

	public void setStereoPlayer(boolean stereo) {
		mStereoPlayer = stereo;
		mProxy.yymedia_set_use_stereo_player(stereo);
	}

	public void setPlayerMaxCount(int count) {
		mProxy.yymedia_set_max_player_count(count);
	}

	/** Packet duration is framePerPack frames of 20 ms. */
	public void setEncoderType(int encoderType, int sampleRate, boolean isVoiceSplit, int framePerPack,
			boolean variableBandwidth, int maxBandwidthInBps) {
		// forceNew is true only when the type differs from the one last set here or offered in
		// prepare.
		boolean forceNew = encoderType != mEncoderType;
		mEncoderType = encoderType;
		// The packet duration is sent in milliseconds; for example, framePerPack 3 gives 60.
		mProxy.yymedia_set_encoder_type(encoderType, forceNew, framePerPack * 20);
	}

	public void setConnectionNumber(int number) {
		mProxy.yymedia_set_conn_number(number);
	}

	public void enableSendDoubleVoice(boolean enable) {
		mProxy.yymedia_enable_send_double_voice(enable);
	}

	public void enableRecordToFile(boolean enable) {
	}

	public void setVadConfig(int maxOkSilence, int leastEffective) {
		mProxy.yymedia_set_vad_config(maxOkSilence, leastEffective);
	}

	public void setLocalVadConfig(int maxOkSilence, int leastEffective) {
		mProxy.yymedia_set_local_vad_config(maxOkSilence, leastEffective);
	}

	public void enablePeerAliveCheck(boolean enable) {
		// Sends the stored threshold, which is 30 unless setPeerAliveThreshold changed it.
		mProxy.yymedia_enable_peer_alive_check(enable, mPeerAliveThreshold);
	}

	public void setPeerAliveThreshold(int threshold) {
		mPeerAliveThreshold = threshold;
	}

	public void enableCompactVoiceHeader(boolean enable) {
		mProxy.yymedia_enable_compact_voice_header(enable);
	}

	public void enableAudioLoop(boolean enable) {
		mProxy.yymedia_enable_audio_loop(enable);
	}

	public void enableYYCallAudioRS(boolean enable) {
		mProxy.yymedia_enable_app_rs(enable);
	}

	public void enableVoipCall(boolean enable) {
		mProxy.yymedia_enable_voip_call(enable);
	}

	public boolean isAudioRSEnable() {
		return mProxy.yymedia_is_rs_enable();
	}

	public void enableMultiFrameSwitch(boolean enable) {
		mProxy.yymedia_enable_multiframe_switch(enable);
	}

	public void enableCongAvoid(boolean enable) {
		mProxy.yymedia_enable_app_cong_avoid(enable);
	}

	/** A change asks the running render thread to rebuild its AEC. */
	public void enableAEC(boolean enable) {
		// Only the static flag on AudioPlayThread is set, and nothing goes to the engine here.
		// Passing the same value again changes nothing.
		if (enable != mAecEnabled) {
			mAecEnabled = enable;
			AudioPlayThread.needResetAec = true;
		}
	}

	public void enableNearendAudioProcessing(boolean enable) {
	}

	public void setAecMRoutingMode(int mode) {
	}

	public void setIsCaller(boolean isCaller) {
		mProxy.yymedia_set_is_caller(isCaller);
	}

	public void setIsGroupCall(boolean isGroupCall) {
		mProxy.yymedia_set_is_group_call(isGroupCall);
	}

	public void enableP2p(boolean isTryP2pConnect, boolean startFromAccepted) {
		mProxy.yymedia_enable_p2p(isTryP2pConnect, startFromAccepted);
	}

	public boolean isInP2pMode() {
		return mProxy.yymedia_is_in_p2p_mode();
	}

	public void changeSpeakerType() {
		// Passes AudioManager's current speakerphone state. This method does not switch the audio
		// route itself.
		mProxy.yymedia_switch_to_speaker(audioManager().isSpeakerphoneOn());
	}

	public void setMediaReadyListener(YYMedia.OnMediaConnectionStatusListener listener) {
		mProxy.setMediaReadyListener(listener);
	}

	public void setOnSpeakerChangeListener(YYMedia.OnSpeakerChangeListener listener) {
		mProxy.setOnSpeakerChangeListener(listener);
	}

	public void setLocalSpeakChangeListener(YYMedia.LocalSpeakChangeListener listener) {
		mProxy.setLocalSpeakChangeListener(listener);
	}

	public void setLocalSpeakVolListener(YYMedia.LocalSpeakVolListener listener) {
		mProxy.setLocalSpeakVolListener(listener);
	}

	public void setCallConfig(int[] keys, int[] values) {
		mProxy.setCallConfig(keys, values);
	}

	public void enableMicTest(boolean enable) {
		mProxy.yymedia_enable_mic_test(enable);
	}

	public int getMissingRate() {
		return mProxy.yymedia_get_play_loss_rate();
	}

	public int getBytesRead() {
		return mProxy.yymedia_get_bytes_read();
	}

	public int getBytesWrite() {
		return mProxy.yymedia_get_bytes_write();
	}

	public int getBytesReadPerSecond() {
		return mProxy.yymedia_get_bytes_read_per_second();
	}

	public int getBytesWritePerSecond() {
		return mProxy.yymedia_get_bytes_write_per_second();
	}

	/** The engine's int counter may wrap; the total is kept here as a long. */
	public synchronized long getTotalBytesRead() {
		// Reads the engine's int as unsigned, so -1 becomes 4294967295, then keeps the larger of
		// that and the stored total.
		long now = mProxy.yymedia_get_total_bytes_read() & 0xffffffffL;
		mTotalBytesRead = Math.max(mTotalBytesRead, now);
		return mTotalBytesRead;
	}

	public synchronized long getTotalBytesWrite() {
		long now = mProxy.yymedia_get_total_bytes_write() & 0xffffffffL;
		mTotalBytesWrite = Math.max(mTotalBytesWrite, now);
		return mTotalBytesWrite;
	}

	public int getRTT() {
		return mProxy.yymedia_get_rtt();
	}

	public int getRTTMS() {
		return mProxy.yymedia_get_rttMs();
	}

	public int getRTTRS() {
		return mProxy.yymedia_get_rttRs();
	}

	public void getAudioPlayStat(int[] stat) {
		mProxy.yymedia_get_audio_play_stat(stat);
	}

	public void getAudioSendStat(int[] stat) {
		mProxy.yymedia_get_audio_send_stat(stat);
	}

	public int getVoiceBrokenTime() {
		return mProxy.yymedia_get_voice_broken_time();
	}

	public int getVoiceBrokenCount() {
		return mProxy.yymedia_get_voice_broken_count();
	}

	public void setDebugMode(boolean enable) {
		mProxy.yymedia_set_debug_mode(enable);
	}

	public void setStatEventListener(YYMedia.StatEventListener listener) {
		mProxy.setStatEventListener(listener);
	}

	public void playRingtone(byte[] pcm, YYMediaService.IRingtoneCompletionListener listener, boolean isLoop) {
		// The completion listener is registered before playback is started.
		mProxy.setRingtoneCompletionListener(listener);
		mProxy.yymedia_play_ringtone(pcm, isLoop);
	}

	public void stopPlayRingtone() {
		mProxy.yymedia_stop_play_ringtone();
	}

	public void addDtmfEvent(byte event) {
		mProxy.yymedia_add_dtmf_event(event);
	}

	public void fixCompactHeader(boolean fix) {
		mProxy.yymedia_setFixCompactHeader(fix);
	}

	public int getAudioStatByType(int type) {
		return mProxy.yymedia_get_statistics_data_by_type(type);
	}
}
