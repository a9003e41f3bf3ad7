/*
 * Keeps a single shared set of call audio settings and moves playback and capture between
 * loudspeaker, earpiece, wired headset and Bluetooth SCO. The constructor registers SCO and
 * headset-plug receivers, picks profiles from the route already active and publishes itself
 * through instance(). changeSpeakerType then switches route on a worker thread, and SCO broadcasts
 * complete the switches that must wait for the link to come up or go down. Audio loops report
 * their running state through the looping setters and read the reset flags to rebuild their
 * devices after a switch. Buffer-size helpers and in-place PCM converters derive their sizes from
 * the stored rates, widths and channel counts, and onCallConfig brings the stored settings back in
 * line with the ModelAudioProfiles values.
 */
package com.lorlator.mobile.audio;

import java.util.Set;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.lorlator.mobile.audio.cap.AudioParams;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.mediasdk.YYMedia;

/**
 * Only the most recently constructed instance is reachable through instance(); onDestroy leaves
 * sInstance set, so hasInstance stays true after teardown.
 */
public class AudioDeviceManager {

	private static String TAG = "AudioDeviceManager";

	// play device
	public static final int PLAY_DEVICE_SPEAKERPHONE = 0;
	/**
	 * Within this class these device codes are only stored and printed by
	 * getPlayDeviceInformation; routing decisions read the live AudioManager state instead.
	 */
	public static final int PLAY_DEVICE_EARPHONE = 1;
	public static final int PLAY_DEVICE_WIRED_HEADSET = 2;
	public static final int PLAY_DEVICE_WIRED_EARPIECE = 3;
	public static final int PLAY_DEVICE_BLUETOOTH_SCO = 4;

	// play stream
	public static final int PLAY_STREAM_VOICE_CALL = 0;
	/**
	 * The stream numbers 0, 3 and 6 match AudioManager.STREAM_VOICE_CALL, STREAM_MUSIC and
	 * STREAM_BLUETOOTH_SCO, which lets switchToNextAudioTrackConfig pass a play stream straight
	 * through as the volume stream.
	 */
	public static final int PLAY_STREAM_MUSIC = 3;
	public static final int PLAY_STREAM_BLUETOOTH_SCO = 6;

	// play sample rate
	public static final int PLAY_SAMPLE_RATE_8K = 8000;
	public static final int PLAY_SAMPLE_RATE_16K = 16000;
	public static final int PLAY_SAMPLE_RATE_44K1 = 44100;
	public static final int PLAY_SAMPLE_RATE_48K = 48000;

	// play channel
	public static final int PLAY_CHANNEL_MONO = AudioFormat.CHANNEL_OUT_MONO;
	/**
	 * getPlayChannelCount counts any mask other than PLAY_CHANNEL_MONO as two channels.
	 */
	public static final int PLAY_CHANNEL_STEREO = AudioFormat.CHANNEL_OUT_STEREO;

	// play sample width
	public static final int PLAY_SAMPLE_16BIT = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * getPlaySampleByteCount maps 8-bit to one byte and every other value, known or not, to two.
	 */
	public static final int PLAY_SAMPLE_8BIT = AudioFormat.ENCODING_PCM_8BIT;

	// record device
	public static final int RECORD_DEVICE_MIC_SPEAKER = 0;
	/**
	 * The record device code is the key passed to ModelAudioProfiles to look up the mic source and
	 * channel index, so it must be set before those lookups.
	 */
	public static final int RECORD_DEVICE_MIC_EARPHONE = 1;
	public static final int RECORD_DEVICE_WIRED_HEADSET = 2;
	public static final int RECORD_DEVICE_WIRED_EARPIECE = 3;
	public static final int RECORD_DEVICE_BLUETOOTH_SCO = 4;

	// record source
	public static final int RECORD_SOURCE_DEFAULT = MediaRecorder.AudioSource.DEFAULT;
	public static final int RECORD_SOURCE_MIC = MediaRecorder.AudioSource.MIC;
	public static final int RECORD_SOURCE_VOICE_CALL = MediaRecorder.AudioSource.VOICE_CALL;
	@SuppressLint("InlinedApi")
	public static final int RECORD_SOURCE_VOICE_COMM = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

	// record channel config
	public static final int RECORD_CHANNEL_SOLE = 0;
	/**
	 * SOLE, LEFT, RIGHT and BOTH are channel-select values chosen by setRecordChannelByIndex; the
	 * MONO and STEREO values below are the AudioRecord masks it stores alongside them.
	 */
	public static final int RECORD_CHANNEL_LEFT = 1;
	public static final int RECORD_CHANNEL_RIGHT = 2;
	public static final int RECORD_CHANNEL_BOTH = 3;
	public static final int RECORD_CHANNEL_MONO = AudioFormat.CHANNEL_IN_MONO;
	public static final int RECORD_CHANNEL_STEREO = AudioFormat.CHANNEL_IN_STEREO;

	// record sample rate
	public static final int RECORD_SAMPLE_RATE_8K = 8000;
	public static final int RECORD_SAMPLE_RATE_16K = 16000;
	public static final int RECORD_SAMPLE_RATE_44K1 = 44100;
	public static final int RECORD_SAMPLE_RATE_48K = 48000;

	// record sample width
	public static final int RECORD_SAMPLE_16BIT = AudioFormat.ENCODING_PCM_16BIT;
	public static final int RECORD_SAMPLE_8BIT = AudioFormat.ENCODING_PCM_8BIT;

	// volume stream
	public static final int VOLUME_STREAM_DEFAULT = AudioManager.USE_DEFAULT_STREAM_TYPE;
	public static final int VOLUME_STREAM_VOICE_CALL = AudioManager.STREAM_VOICE_CALL;
	public static final int VOLUME_STREAM_MUSIC = AudioManager.STREAM_MUSIC;
	public static final int VOLUME_STREAM_BLUETOOTH_SCO = AudioManager.STREAM_BLUETOOTH_SCO;

	// mode config
	public static final int MODE_NORMAL = AudioManager.MODE_NORMAL;
	/**
	 * MODE_VOICE_CALL is MODE_IN_CALL, the mode forced while audio is routed over SCO.
	 */
	public static final int MODE_VOICE_CALL = AudioManager.MODE_IN_CALL;
	@SuppressLint("InlinedApi")
	public static final int MODE_COMMUNICATION = AudioManager.MODE_IN_COMMUNICATION;
	public static final int MODE_DEFAULT = 14;

	// audio config
	private static final int atConfigNum = 5;

	/**
	 * Current playback settings, written by the use*Profile methods, onCallConfig and
	 * switchToNextAudioTrackConfig, and read through the getters and by the buffer-size helpers.
	 */
	private int mPlayStream;
	private int mPlayDevice;
	private int mPlayChannel;
	private int mPlaySampleRate;
	private int mPlaySampleBit;

	/**
	 * Current capture settings, written by the mic profiles and onCallConfig.
	 */
	private int mRecordDevice;
	private int mRecordSource;
	private int mRecordChannelConfig;
	/**
	 * Which channel of a stereo capture to keep; RECORD_CHANNEL_SOLE whenever capture is mono.
	 */
	private int mRecordChannelSelect;
	private int mRecordSampleRate;
	private int mRecordSampleBit;

	/**
	 * Stream whose system volume the volume methods and changeSpeakerType act on; every profile
	 * sets mVolume to 1.0 and nothing in this class reads it back except getVolume.
	 */
	private int mVolumeStream;
	private float mVolume;

	/**
	 * Codec-side format, separate from the device profiles; the constructor sets 16 kHz mono with
	 * 2-byte decoder samples, and getSource20msBuffSize derives the decoder chunk size from it.
	 */
	private int mDecoderSampleRate;
	private int mDecoderChannelCount;
	private int mDecoderSampleByteCount;
	private int mEncoderSampleRate;
	private int mEncoderChannelCount;

	private Context context;
	private AudioManager mAM;
	/**
	 * Bound to the main looper, so the delayed route check, the SCO fallback and the record-error
	 * timer all run on the main thread.
	 */
	private Handler mHandler;
	private static AudioDeviceManager sInstance = null;
	/**
	 * Static and set at the end of the constructor; changeSpeakerType refuses to run while it is
	 * false, and onDestroy clears it.
	 */
	private static boolean initiated = false;

	/**
	 * Guards against registering the SCO receiver twice and against unregistering one that is not
	 * registered.
	 */
	private boolean BluetoothReceiverRegistered = false;
	private BroadcastReceiver BluetoothReceiver =
			new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// A missing extra gives -1, which matches none of the SCO states, so
					// checkStateAndSetScoOn only logs it.
					int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
					checkStateAndSetScoOn(state);
				}
			};
	/**
	 * Speakerphone state saved by the constructor on models that force the speaker on while
	 * ringing; setPlayerLooping restores it when audio first flows.
	 */
	private boolean speakerPhoneStateBeforeRing = false;
	/**
	 * Set by setIsCaller; changeSpeakerType proceeds only once the role is set or the call has
	 * been established.
	 */
	private boolean isCaller = false;
	private boolean isCallerSet = false;
	/**
	 * Becomes true the first time the player starts looping; onDestroy clears it together with
	 * isCallerSet.
	 */
	private boolean callEstablished = false;
	/**
	 * Pending-switch markers read by checkStateAndSetScoOn: the DISCONNECTED broadcast finishes a
	 * move to the loudspeaker, the CONNECTED one a move to SCO.
	 */
	private boolean isSwitchingToOuterSpeaker = false;
	private boolean isSwitchingToBluetoothSco = false;
	/**
	 * Written by the audio loops, the switching thread and the main handler, hence volatile; a
	 * reset flag is raised only while its loop is running and is cleared by setReset*Done or
	 * onDestroy.
	 */
	private volatile boolean mRecorderLooping = false;
	private volatile boolean mPlayerLooping = false;
	private volatile boolean mResetRecorder = false;
	private volatile boolean mResetPlayer = false;

	/**
	 * One candidate playback setup; atConfigInit fills a table of these for
	 * switchToNextAudioTrackConfig to step through.
	 */
	class AudioTrackConfig {
		public int playStream;
		public int channelConfig;
		public int sampleRate;
		public int sampleBit;

		public AudioTrackConfig(int ps, int cc, int sr, int sb) {
			playStream = ps;
			channelConfig = cc;
			sampleRate = sr;
			sampleBit = sb;
		}
	};

	/**
	 * Because the index is incremented before use, the first switchToNextAudioTrackConfig applies
	 * entry 1, not entry 0.
	 */
	private int atConfigIndex = 0;
	private AudioTrackConfig[] atConfigs = new AudioTrackConfig[atConfigNum];
	/**
	 * Reports the route actually in force to AudioParams, in priority order: speakerphone gives 1,
	 * an enabled and connected SCO link 2, a wired headset 3, anything else 0. changeSpeakerType
	 * posts it 1.5 s after starting a switch, so it reads the state after the switch has had time
	 * to apply.
	 */
	public Runnable checkAndSetAudioOutRoute = new Runnable() {

		@Override
		public void run() {
			AudioParams ap = AudioParams.inst();
			if (ap == null || mAM == null) {
				return;
			}
			if (mAM.isSpeakerphoneOn()) {
				ap.changeAudioOutRoute(1);
			} else {
				// SCO counts only when the sticky broadcast says connected and AudioManager also
				// reports SCO routing on.
				int scoState = getBluetoothScoState();
				if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED && mAM.isBluetoothScoOn()) {
					ap.changeAudioOutRoute(2);
				} else {
					if (mAM.isWiredHeadsetOn()) {
						ap.changeAudioOutRoute(3);
					} else {
						ap.changeAudioOutRoute(0);
					}
				}
			}
			Log.w(TAG, "check: mode=" + mAM.getMode() + ",speaker:" + mAM.isSpeakerphoneOn() + ",stream:" + getPlayStream() + ",channel:" + getPlayChannelCount() + ",rate:"
					+ getPlaySampleRate());
		}
	};

	/**
	 * Returns true whenever the model uses the music stream for the loudspeaker; a running player
	 * then rebuilds after each route switch, since an AudioTrack's stream type is fixed when it is
	 * created.
	 */
	private boolean needResetPlayer() {
		if (isBluetoothHeadsetConnected() && isUsingStreamMusicWhenLoudspeakerIsOn())
			return true;
		if (isUsingStreamMusicWhenLoudspeakerIsOn())
			return true;
		return false;
	}

	/**
	 * A connected Bluetooth headset makes every switch restart a running recorder, as SCO capture
	 * uses its own source and 8 kHz rate against 16 kHz for the built-in mics.
	 */
	private boolean needResetRecorder() {
		if (isBluetoothHeadsetConnected()){
			return true;
		}
		return false;
	}

	private void setDefaultEnDecoderParameters() {
		setEncoderChannelCount(1);
		setEncoderSampleRate(RECORD_SAMPLE_RATE_16K);
		setDecoderChannelCount(1);
		setDecoderSampleByteCount(2);
		setDecoderSampleRate(PLAY_SAMPLE_RATE_16K);
	}

	/**
	 * Fills only the playback settings, so callers pair it with a mic profile. Stream and volume
	 * stream move together so the volume methods act on the stream actually played.
	 */
	public void useOuterSpeakerProfile() {
		setPlayDevice(PLAY_DEVICE_SPEAKERPHONE);
		if (isUsingStreamMusicWhenLoudspeakerIsOn()) {
			Log.w(TAG, "Device " + Build.MODEL + " use STREAM_MUSIC for speakerphone!");
			setPlayStream(PLAY_STREAM_MUSIC);
			setVolumeStream(VOLUME_STREAM_MUSIC);
		} else {
			setPlayStream(PLAY_STREAM_VOICE_CALL);
			setVolumeStream(VOLUME_STREAM_VOICE_CALL);
		}
		setPlaySampleRate(PLAY_SAMPLE_RATE_16K);
		if (ModelAudioProfiles.useChannelStereo()) {
			Log.w(TAG, "Device " + Build.MODEL + " use CHANNEL_STEREO for speakerphone!");
			setPlayChannelConfig(PLAY_CHANNEL_STEREO);
		} else {
			setPlayChannelConfig(PLAY_CHANNEL_MONO);
		}
		setPlaySampleBitConfig(PLAY_SAMPLE_16BIT);
		setVolume(1.0f);
	}

	/**
	 * SCO playback is fixed at 8 kHz mono on the voice-call stream, with the volume taken from the
	 * SCO stream.
	 */
	public void useBluetoothScoProfile() {
		setPlayDevice(PLAY_DEVICE_BLUETOOTH_SCO);
		setPlayStream(PLAY_STREAM_VOICE_CALL);
		setPlaySampleRate(PLAY_SAMPLE_RATE_8K);
		setPlayChannelConfig(PLAY_CHANNEL_MONO);
		setPlaySampleBitConfig(PLAY_SAMPLE_16BIT);
		setVolumeStream(VOLUME_STREAM_BLUETOOTH_SCO);
		setVolume(1.0f);
	}

	/**
	 * Same playback settings as the headset and earpiece profiles below; only the stored device
	 * code differs between the three.
	 */
	public void useInnerSpeakerProfile() {
		setPlayDevice(PLAY_DEVICE_EARPHONE);
		setPlayStream(PLAY_STREAM_VOICE_CALL);
		setPlaySampleRate(PLAY_SAMPLE_RATE_16K);
		if (ModelAudioProfiles.useChannelStereo()) {
			Log.w(TAG, "Device " + Build.MODEL + " use STEREO for inner speaker!");
			setPlayChannelConfig(PLAY_CHANNEL_STEREO);
		} else {
			setPlayChannelConfig(PLAY_CHANNEL_MONO);
		}
		setPlaySampleBitConfig(PLAY_SAMPLE_16BIT);
		setVolumeStream(VOLUME_STREAM_VOICE_CALL);
		setVolume(1.0f);
	}

	public void useHeadsetSpeakerProfile() {
		setPlayDevice(PLAY_DEVICE_WIRED_HEADSET);
		setPlayStream(PLAY_STREAM_VOICE_CALL);
		setPlaySampleRate(PLAY_SAMPLE_RATE_16K);
		if (ModelAudioProfiles.useChannelStereo()) {
			Log.w(TAG, "Device " + Build.MODEL + " use STEREO for inner speaker!");
			setPlayChannelConfig(PLAY_CHANNEL_STEREO);
		} else {
			setPlayChannelConfig(PLAY_CHANNEL_MONO);
		}
		setPlaySampleBitConfig(PLAY_SAMPLE_16BIT);
		setVolumeStream(VOLUME_STREAM_VOICE_CALL);
		setVolume(1.0f);
	}

	public void useEarpieceSpeakerProfile() {
		setPlayDevice(PLAY_DEVICE_WIRED_EARPIECE);
		setPlayStream(PLAY_STREAM_VOICE_CALL);
		setPlaySampleRate(PLAY_SAMPLE_RATE_16K);
		if (ModelAudioProfiles.useChannelStereo()) {
			Log.w(TAG, "Device " + Build.MODEL + " use STEREO for inner speaker!");
			setPlayChannelConfig(PLAY_CHANNEL_STEREO);
		} else {
			setPlayChannelConfig(PLAY_CHANNEL_MONO);
		}
		setPlaySampleBitConfig(PLAY_SAMPLE_16BIT);
		setVolumeStream(VOLUME_STREAM_VOICE_CALL);
		setVolume(1.0f);
	}

	/**
	 * The device code has to be set first, because the mic source and channel index are both
	 * looked up through getRecordDevice().
	 */
	public void useEarphoneMicProfile() {
		setRecordDevice(RECORD_DEVICE_MIC_EARPHONE);
		setRecordSourceByMicConfig(ModelAudioProfiles.getAudioRecordMicConfig(getRecordDevice()));
		setRecordSampleRate(RECORD_SAMPLE_RATE_16K);
		setRecordChannelByIndex(ModelAudioProfiles.getRecorderChannelIdx(getRecordDevice()));
		setRecordSampleBitConfig(RECORD_SAMPLE_16BIT);
	}

	public void useSpeakerMicProfile() {
		setRecordDevice(RECORD_DEVICE_MIC_SPEAKER);
		setRecordSourceByMicConfig(ModelAudioProfiles.getAudioRecordMicConfig(getRecordDevice()));
		setRecordSampleRate(RECORD_SAMPLE_RATE_16K);
		setRecordChannelByIndex(ModelAudioProfiles.getRecorderChannelIdx(getRecordDevice()));
		setRecordSampleBitConfig(RECORD_SAMPLE_16BIT);
	}

	public void useHeadsetMicProfile() {
		setRecordDevice(RECORD_DEVICE_WIRED_HEADSET);
		setRecordSourceByMicConfig(ModelAudioProfiles.getAudioRecordMicConfig(getRecordDevice()));
		setRecordSampleRate(RECORD_SAMPLE_RATE_16K);
		setRecordChannelByIndex(ModelAudioProfiles.getRecorderChannelIdx(getRecordDevice()));
		setRecordSampleBitConfig(RECORD_SAMPLE_16BIT);
	}

	public void useEarpieceMicProfile() {
		setRecordDevice(RECORD_DEVICE_WIRED_EARPIECE);
		setRecordSourceByMicConfig(ModelAudioProfiles.getAudioRecordMicConfig(getRecordDevice()));
		setRecordSampleRate(RECORD_SAMPLE_RATE_16K);
		setRecordChannelByIndex(ModelAudioProfiles.getRecorderChannelIdx(getRecordDevice()));
		setRecordSampleBitConfig(RECORD_SAMPLE_16BIT);
	}

	/**
	 * Bluetooth capture bypasses the per-device mic config and channel index: the source comes
	 * from model flags, voice communication checked before voice call, and the format is fixed at
	 * 8 kHz mono.
	 */
	public void useBluetoothMicProfile() {
		setRecordDevice(RECORD_DEVICE_BLUETOOTH_SCO);
		if (ModelAudioProfiles.micUseVoiceCommunication()) {
			Log.w(TAG, "Device " + Build.MODEL + " uses mic voice_communication in bluetooth");
			setRecordSource(RECORD_SOURCE_VOICE_COMM);
		} else if (ModelAudioProfiles.micUseVoiceCall()) {
			Log.w(TAG, "Device " + Build.MODEL + " uses mic voice_call in bluetooth");
			setRecordSource(RECORD_SOURCE_VOICE_CALL);
		} else {
			setRecordSource(RECORD_SOURCE_DEFAULT);
		}
		setRecordSampleRate(RECORD_SAMPLE_RATE_8K);
		setRecordChannelConfig(RECORD_CHANNEL_MONO);
		setRecordSampleBitConfig(RECORD_SAMPLE_16BIT);
	}

	/**
	 * Chooses profiles from the route already active when the manager is built, in the order
	 * speakerphone, SCO, wired headset, built-in earpiece. The wired test also reads the plug
	 * state captured by registerHeadsetPlugReceiver, so this has to run after that registration.
	 */
	private void useDefaultSpeakerAndMicProfile() {
		if (mAM.isSpeakerphoneOn()) {
			useOuterSpeakerProfile();
			useSpeakerMicProfile();
		} else if (mAM.isBluetoothScoOn()) {
			useBluetoothScoProfile();
			useBluetoothMicProfile();
		} else if (mAM.isWiredHeadsetOn() || isWiredHeadsetPlugedIn()) {
			useInnerSpeakerProfile();
			if (isWiredHeadsetHasMic()) {
				useHeadsetMicProfile();
			} else {
				useEarpieceMicProfile();
			}
		} else {
			useInnerSpeakerProfile();
			useEarphoneMicProfile();
		}
	}

	/**
	 * Model flags pick the call mode, with the communication flag taking precedence over the
	 * in-call flag; MODE_IN_COMMUNICATION only exists from API 11, so older releases get
	 * MODE_IN_CALL instead.
	 */
	@TargetApi(11)
	private int getDefaultCallMode() {
		int mode = AudioDeviceManager.MODE_NORMAL;
		if (ModelAudioProfiles.useModeInCommunication()) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				mode = AudioDeviceManager.MODE_COMMUNICATION;
			} else {
				mode = AudioDeviceManager.MODE_VOICE_CALL;
			}
		} else if (ModelAudioProfiles.useModeInCall()) {
			mode = AudioDeviceManager.MODE_VOICE_CALL;
		} else {
			mode = AudioDeviceManager.MODE_NORMAL;
		}
		return mode;
	}

	public int getPlayDevice() {
		return mPlayDevice;
	}

	public void setPlayDevice(int mPlayDevice) {
		this.mPlayDevice = mPlayDevice;
	}

	public int getPlayStream() {
		return mPlayStream;
	}

	public void setPlayStream(int mPlayStream) {
		this.mPlayStream = mPlayStream;
	}

	public int getPlaySampleRate() {
		return mPlaySampleRate;
	}

	public void setPlaySampleRate(int mPlaySampleRate) {
		this.mPlaySampleRate = mPlaySampleRate;
	}

	public int getPlayChannelConfig() {
		return mPlayChannel;
	}

	public void setPlayChannelConfig(int mPlayChannel) {
		this.mPlayChannel = mPlayChannel;
	}

	public int getPlayChannelCount() {
		return mPlayChannel == PLAY_CHANNEL_MONO ? 1 : 2;
	}

	public int getPlaySampleBitConfig() {
		return mPlaySampleBit;
	}

	/**
	 * Any value other than 8-bit, including an unset 0, is counted as two bytes per sample.
	 */
	public int getPlaySampleByteCount() {
		if (mPlaySampleBit == PLAY_SAMPLE_8BIT) {
			return 1;
		} else if (mPlaySampleBit == PLAY_SAMPLE_16BIT) {
			return 2;
		} else {
			return 2;
		}
	}

	public void setPlaySampleBitConfig(int mPlaySampleBit) {
		this.mPlaySampleBit = mPlaySampleBit;
	}

	public int getRecordDevice() {
		return mRecordDevice;
	}

	public void setRecordDevice(int mRecordDevice) {
		this.mRecordDevice = mRecordDevice;
	}

	public int getRecordSource() {
		return mRecordSource;
	}

	public void setRecordSource(int mRecordSource) {
		this.mRecordSource = mRecordSource;
	}

	public int getRecordSampleRate() {
		return mRecordSampleRate;
	}

	public void setRecordSampleRate(int mRecordSampleRate) {
		this.mRecordSampleRate = mRecordSampleRate;
	}

	public int getRecordChannelConfig() {
		return mRecordChannelConfig;
	}

	/**
	 * Any config other than RECORD_CHANNEL_MONO counts as two channels.
	 */
	public int getRecordChannelCount() {
		return mRecordChannelConfig == RECORD_CHANNEL_MONO ? 1 : 2;
	}

	public int getRecordChannelSelect() {
		return mRecordChannelSelect;
	}

	public void setRecordChannelConfig(int mRecordChannelConfig) {
		this.mRecordChannelConfig = mRecordChannelConfig;
	}

	/**
	 * A positive index selects stereo capture and the channel to keep: 1 left, 2 right, any larger
	 * value both; zero or negative gives mono with RECORD_CHANNEL_SOLE. For example, index 2
	 * stores CHANNEL_IN_STEREO with RECORD_CHANNEL_RIGHT.
	 */
	public void setRecordChannelByIndex(int channelIdx) {
		if (channelIdx > 0) {
			mRecordChannelConfig = RECORD_CHANNEL_STEREO;
			switch (channelIdx) {
			case 1:
				mRecordChannelSelect = RECORD_CHANNEL_LEFT;
				break;
			case 2:
				mRecordChannelSelect = RECORD_CHANNEL_RIGHT;
				break;
			default:
				mRecordChannelSelect = RECORD_CHANNEL_BOTH;
			}
		} else {
			mRecordChannelConfig = RECORD_CHANNEL_MONO;
			mRecordChannelSelect = RECORD_CHANNEL_SOLE;
		}
	}

	public int getRecordSampleBitConfig() {
		return mRecordSampleBit;
	}

	public int getRecordSampleByteCount() {
		return mRecordSampleBit == RECORD_SAMPLE_8BIT ? 1 : 2;
	}

	public void setRecordSampleBitConfig(int mRecordSampleBit) {
		this.mRecordSampleBit = mRecordSampleBit;
	}

	public int getVolumeStream() {
		return mVolumeStream;
	}

	public void setVolumeStream(int mVolumeStream) {
		this.mVolumeStream = mVolumeStream;
	}

	public float getVolume() {
		return mVolume;
	}

	public void setVolume(float mVolume) {
		this.mVolume = mVolume;
	}

	/**
	 * Reads the values back from the AudioRecord object itself rather than from this manager;
	 * sources, masks, rates or encodings outside the listed cases print as placeholders.
	 */
	static public String audioRecordParameterToString(AudioRecord ar) {
		String str = "AudioRecord params: Source";

		switch (ar.getAudioSource()) {
		case MediaRecorder.AudioSource.DEFAULT:
			str += " DEFAULT";
			break;
		case MediaRecorder.AudioSource.MIC:
			str += " MIC";
			break;
		case MediaRecorder.AudioSource.VOICE_CALL:
			str += " VOICE_CALL";
			break;
		case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
			str += " VOICE_COMMUNICATION";
			break;
		default:
			str += " Unknown";
			break;
		}

		switch (ar.getChannelConfiguration()) {
		case AudioFormat.CHANNEL_IN_STEREO:
			str += ", Stereo";
			break;
		case AudioFormat.CHANNEL_IN_MONO:
			str += ", Mono";
			break;
		default:
			str += ", Unknown Channel";
			break;
		}

		switch (ar.getSampleRate()) {
		case 8000:
			str += ", 8KHz";
			break;
		case 16000:
			str += ", 16KHz";
			break;
		case 44100:
			str += ", 44.1KHz";
			break;
		case 48000:
			str += ", 48KHz";
			break;
		default:
			str += ", ??Hz";
			break;
		}

		switch (ar.getAudioFormat()) {
		case AudioFormat.ENCODING_PCM_16BIT:
			str += " 16bit.";
			break;
		case AudioFormat.ENCODING_PCM_8BIT:
			str += " 8bit.";
			break;
		default:
			str += " ?? bit.";
			break;
		}

		return str;
	}

	/**
	 * Same for an AudioTrack; only the music and voice-call streams are named, so a track on the
	 * SCO stream prints as Unknown.
	 */
	static public String audioTrackParameterToString(AudioTrack at) {
		String str = "AudioTrack params: Stream";

		switch (at.getStreamType()) {
		case AudioManager.STREAM_MUSIC:
			str += " Music";
			break;
		case AudioManager.STREAM_VOICE_CALL:
			str += " Voice";
			break;
		default:
			str += " Unknown";
			break;
		}

		switch (at.getChannelConfiguration()) {
		case AudioFormat.CHANNEL_OUT_MONO:
			str += ", Mono";
			break;
		case AudioFormat.CHANNEL_OUT_STEREO:
			str += ", Stereo";
			break;
		default:
			// Should never reach here
			str += ", Unknown Channel";
			break;
		}

		switch (at.getSampleRate()) {
		case 8000:
			str += ", 8KHz";
			break;
		case 16000:
			str += ", 16KHz";
			break;
		case 44100:
			str += ", 44.1KHz";
			break;
		case 48000:
			str += ", 48KHz";
			break;
		default:
			str += ", ?? Hz";
			break;
		}

		switch (at.getAudioFormat()) {
		case AudioFormat.ENCODING_PCM_16BIT:
			str += " 16bit.";
			break;
		case AudioFormat.ENCODING_PCM_8BIT:
			str += " 8bit.";
			break;
		default:
			str += ", ?? bit.";
			break;
		}

		return str;
	}

	/**
	 * Halves the rate in place by keeping every other 16-bit sample, with no filtering. For
	 * dataLen 8 holding samples s0 s1 s2 s3, bytes 0 to 3 become s0 s2 and 4 is returned. Writes
	 * never overtake reads, because the write index i stays at half the read index j.
	 */
	static public int from16k16bitMonoTo8k16bitMono(byte[] buf, int dataLen) {
		for (int i = 0, j = 0; i < (dataLen / 2); i += 2, j += 4) {
			buf[i] = buf[j];
			buf[i + 1] = buf[j + 1];
		}
		return (dataLen / 2);
	}

	/**
	 * Duplicates each 16-bit sample into a left and a right slot: dataLen 4 holding samples A B
	 * becomes A A B B over 8 bytes, and 8 is returned. When the buffer cannot hold twice dataLen
	 * it returns 0 and leaves the data untouched.
	 */
	static public int fromXXk16bitMonoToXXk16bitStereo(byte[] buf, int dataLen) {
		if (buf.length < dataLen * 2)
			return 0;

		// copied backwards so the expansion can be done in place
		for (int i = dataLen - 2, j = (2 * dataLen) - 4; i >= 0; i -= 2, j -= 4) {
			buf[j + 3] = buf[i + 1]; // R
			buf[j + 2] = buf[i]; // R
			buf[j + 1] = buf[i + 1]; // L
			buf[j + 0] = buf[i]; // L
		}
		return 2 * dataLen;
	}

	/**
	 * Joins a little-endian pair, b1 low and b2 high; b1 0x34 with b2 0x12 gives 0x1234. b1 is
	 * masked so its sign bit cannot spread into the high byte.
	 */
	public short byte2short(byte b1, byte b2) {
		return (short) ((b1 & 0xff) | b2 << 8);
	}

	/**
	 * Doubles the rate in place by repeating every sample, the same byte operation as the stereo
	 * expansion above: 20 ms of 8 kHz mono, 320 bytes, becomes 640 bytes, which is 20 ms at 16
	 * kHz.
	 */
	static public int from8k16bitMonoTo16k16bitMono(byte[] buf, int dataLen) {
		if (buf.length < dataLen * 2)
			return 0;

		// copied backwards so the expansion can be done in place
		for (int i = dataLen - 2, j = (2 * dataLen) - 4; i >= 0; i -= 2, j -= 4) {
			buf[j + 3] = buf[i + 1]; // R
			buf[j + 2] = buf[i]; // R
			buf[j + 1] = buf[i + 1]; // L
			buf[j + 0] = buf[i]; // L
		}
		return 2 * dataLen;
	}

	/**
	 * Describes the stored settings rather than a live track; codes outside the constants print as
	 * Unknown or ??.
	 */
	public String getPlayDeviceInformation() {
		String str = "Play Device: ";
		switch (mPlayDevice) {
		case PLAY_DEVICE_SPEAKERPHONE:
			str += "Speakerphone";
			break;
		case PLAY_DEVICE_EARPHONE:
			str += "Earphone";
			break;
		case PLAY_DEVICE_WIRED_HEADSET:
			str += "Wired Headset";
			break;
		case PLAY_DEVICE_WIRED_EARPIECE:
			str += "Wired Earpiece";
			break;
		case PLAY_DEVICE_BLUETOOTH_SCO:
			str += "Bluetooth";
			break;
		default:
			str += "Unknown Device";
			break;
		}
		switch (mPlayStream) {
		case PLAY_STREAM_VOICE_CALL:
			str += ", Voice";
			break;
		case PLAY_STREAM_MUSIC:
			str += ", Music";
			break;
		default:
			str += ", Unknown Stream";
			break;
		}
		switch (mPlayChannel) {
		case PLAY_CHANNEL_MONO:
			str += ", Mono";
			break;
		case PLAY_CHANNEL_STEREO:
			str += ", Stereo";
			break;
		default:
			str += ", Unknown Channel";
			break;
		}
		switch (mPlaySampleRate) {
		case PLAY_SAMPLE_RATE_8K:
			str += ", 8KHz";
			break;
		case PLAY_SAMPLE_RATE_16K:
			str += ", 16KHz";
			break;
		case PLAY_SAMPLE_RATE_44K1:
			str += ", 44.1KHz";
			break;
		case PLAY_SAMPLE_RATE_48K:
			str += ", 48KHz";
			break;
		default:
			str += ", ?? Hz";
			break;
		}
		switch (mPlaySampleBit) {
		case PLAY_SAMPLE_16BIT:
			str += " 16bit.";
			break;
		case PLAY_SAMPLE_8BIT:
			str += " 8bit.";
			break;
		default:
			str += " ?? bit.";
			break;
		}
		return str;
	}

	public String getRecordDeviceInformation() {
		String str = "Record Device:";
		switch (mRecordDevice) {
		case RECORD_DEVICE_MIC_SPEAKER:
			str += "Speaker Mic";
			break;
		case RECORD_DEVICE_MIC_EARPHONE:
			str += "Earphone Mic";
			break;
		case RECORD_DEVICE_WIRED_HEADSET:
			str += "Wired HeadMic";
			break;
		case RECORD_DEVICE_WIRED_EARPIECE:
			str += "Wired Earpiece";
			break;
		case RECORD_DEVICE_BLUETOOTH_SCO:
			str += "Bluetooth Mic";
			break;
		default:
			str += "Unknown Device";
			break;
		}
		switch (mRecordSource) {
		case RECORD_SOURCE_DEFAULT:
			str += ", Source Default";
			break;
		case RECORD_SOURCE_MIC:
			str += ", Source Mic";
			break;
		case RECORD_SOURCE_VOICE_CALL:
			str += ", Source Voice Call";
			break;
		case RECORD_SOURCE_VOICE_COMM:
			str += ", Source Voice Comm";
			break;
		default:
			str += ", Unknown Source";
			break;
		}
		switch (mRecordChannelConfig) {
		case RECORD_CHANNEL_MONO:
			str += ", Mono";
			break;
		case RECORD_CHANNEL_STEREO:
			str += ", Stereo";
			break;
		default:
			str += ", Unknown Channel";
			break;
		}
		switch (mRecordSampleRate) {
		case RECORD_SAMPLE_RATE_8K:
			str += ", 8KHz";
			break;
		case RECORD_SAMPLE_RATE_16K:
			str += ", 16KHz";
			break;
		case RECORD_SAMPLE_RATE_44K1:
			str += ", 44.1KHz";
			break;
		case RECORD_SAMPLE_RATE_48K:
			str += ", 48KHz";
			break;
		default:
			str += ", ?? Hz";
			break;
		}
		switch (mRecordSampleBit) {
		case RECORD_SAMPLE_16BIT:
			str += " 16bit.";
			break;
		case RECORD_SAMPLE_8BIT:
			str += " 8bit.";
			break;
		default:
			str += " ?? bit.";
			break;
		}
		return str;
	}

	public int getDecoderSampleRate() {
		return mDecoderSampleRate;
	}

	public void setDecoderSampleRate(int mDecoderSampleRate) {
		this.mDecoderSampleRate = mDecoderSampleRate;
	}

	public int getDecoderChannelCount() {
		return mDecoderChannelCount;
	}

	public void setDecoderChannelCount(int mDecoderChannelCount) {
		this.mDecoderChannelCount = mDecoderChannelCount;
	}

	public int getDecoderSampleByteCount() {
		return mDecoderSampleByteCount;
	}

	public void setDecoderSampleByteCount(int mDecoderSampleByteCount) {
		this.mDecoderSampleByteCount = mDecoderSampleByteCount;
	}

	public int getEncoderSampleRate() {
		return mEncoderSampleRate;
	}

	public void setEncoderSampleRate(int mEncoderSampleRate) {
		this.mEncoderSampleRate = mEncoderSampleRate;
	}

	public int getEncoderChannelCount() {
		return mEncoderChannelCount;
	}

	public void setEncoderChannelCount(int mEncoderChannelCount) {
		this.mEncoderChannelCount = mEncoderChannelCount;
	}

	/**
	 * Registers for SCO state broadcasts and returns the current state taken from the sticky
	 * intent, -1 when there is none yet. When the receiver is already registered, the state is
	 * read through getBluetoothScoState. Returns -1 on failure.
	 */
	@TargetApi(14)
	private int registerBluetoothReceiver() {
		Log.v(TAG, "registerBluetoothReceiver()");
		int state = -1;
		try {
			if (!BluetoothReceiverRegistered) {
				Intent intent = null;
				// ACTION_SCO_AUDIO_STATE_UPDATED exists from API 14; older releases only broadcast
				// ACTION_SCO_AUDIO_STATE_CHANGED.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					intent = context.registerReceiver(BluetoothReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
				} else {
					intent = context.registerReceiver(BluetoothReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
				}
				// Set right after registering, so getBluetoothScoState works from here on even if
				// no SCO broadcast has been sent yet.
				BluetoothReceiverRegistered = true;
				if (intent != null) {
					state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				}
			} else {
				state = getBluetoothScoState();
			}
		} catch (Exception e) {
			Log.e(TAG, "registerBluetoothReceiver error");
		}
		return state;
	}

	/**
	 * Reads the last sticky SCO broadcast without registering a receiver. Returns -2 when the
	 * receiver flag is false and -1 when there is no sticky intent or the extra is absent. Callers
	 * compare against 1, the connected state.
	 */
	@TargetApi(14)
	private int getBluetoothScoState() {
		int scoState = -2;
		if (BluetoothReceiverRegistered) {
			try {
				Intent intent = null;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					// Registering a null receiver subscribes nothing; it only returns the sticky
					// broadcast holding the last reported SCO state.
					intent = context.registerReceiver(null, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
				} else {
					intent = context.registerReceiver(null, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
				}
				if (intent != null) {
					scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				} else {
					scoState = -1;
				}
			} catch (Exception ex) {
				Log.wtf(TAG, "get BluetoothScoState() encountered an unknown exception.");
			}
		}
		return scoState;
	}

	/**
	 * Does nothing when not registered, so both onDestroy and shutdownBluetoothSco can call it.
	 */
	private void unregisterBluetoothReceiver() {
		if (BluetoothReceiverRegistered) {
			context.unregisterReceiver(BluetoothReceiver);
			BluetoothReceiverRegistered = false;
		}
	}

	/**
	 * Completes the two-step Bluetooth switches. CONNECTED finishes a pending move to SCO by
	 * forcing MODE_IN_CALL and turning SCO routing on; DISCONNECTED finishes a pending move to the
	 * loudspeaker started by switchToOuterSpeaker. Without a pending flag a broadcast is only
	 * logged. Returns whether the link is connected.
	 */
	private boolean checkStateAndSetScoOn(int state) {
		boolean scoOn = false;
		Log.v(TAG, "checkStateAndSetScoOn, state = " + state + ",toBT:" + isSwitchingToBluetoothSco + ",toOS:" + isSwitchingToOuterSpeaker);
		if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
			scoOn = true;
			Log.v(TAG, "AudioManager.SCO_AUDIO_STATE_CONNECTED");
			if (isSwitchingToBluetoothSco) {
				if (mAM.getMode() != MODE_VOICE_CALL) {
					Log.w(TAG, "Setting Mode to " + MODE_VOICE_CALL);
					mAM.setMode(AudioDeviceManager.MODE_VOICE_CALL);
				}
				if (!mAM.isBluetoothScoOn()) {
					mAM.setBluetoothScoOn(true);
				}
				isSwitchingToBluetoothSco = false;
			}
		} else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
			Log.v(TAG, "Bluetooth CONNECTING");
		} else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
			Log.v(TAG, "Bluetooth DISCONNECTED");

			if (isSwitchingToOuterSpeaker) {
				// now bluetooth sco is gone, switch to the speakerphone
				mAM.setBluetoothScoOn(false);

				useOuterSpeakerProfile();
				useEarphoneMicProfile();
				if (getPlayStream() == AudioDeviceManager.PLAY_STREAM_MUSIC) {
					// the music stream is played in normal mode
					if (mAM.getMode() != MODE_NORMAL) {
						Log.w(TAG, "Setting Mode to " + MODE_NORMAL);
						mAM.setMode(AudioDeviceManager.MODE_NORMAL);
					}
				} else if (mAM.getMode() != getDefaultCallMode()) {
					Log.w(TAG, "Setting Mode to " + getDefaultCallMode());
					mAM.setMode(getDefaultCallMode());
				}
				// The mode is set before the speakerphone is turned on, and the loops are marked
				// last so they rebuild with the final stream and mode.
				mAM.setSpeakerphoneOn(true);
				markPlayerAndRecorderForReset();
				isSwitchingToOuterSpeaker = false;
			}
		}
		return scoOn;
	}

	/**
	 * Receivers are registered on the given context and unregistered from the same context in
	 * onDestroy.
	 */
	public AudioDeviceManager(Context c) {
		Log.v(TAG, "ADM constructing");
		context = c;
		mAM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mHandler = new Handler(context.getMainLooper());
		// On some models the mode becomes MODE_IN_CALL already while ringing; on the rest the
		// current mode is left until a switch.
		if (ModelAudioProfiles.useModeInCallDuringRing()) {
			if (mAM.getMode() != AudioManager.MODE_IN_CALL) {
				Log.w(TAG, "Setting mode to MODE_IN_CALL");
				mAM.setMode(AudioDeviceManager.MODE_VOICE_CALL);
			} else {
				Log.v(TAG, "Current Mode is MODE_IN_CALL");
			}
		} else {
			Log.v(TAG, "Current Mode is " + mAM.getMode());
		}
		// Models that need the loudspeaker while ringing get it forced on here; the previous state
		// is kept so setPlayerLooping can put it back once audio flows.
		if (ModelAudioProfiles.useSpeakerPhoneWhenRinging()) {
			speakerPhoneStateBeforeRing = mAM.isSpeakerphoneOn();
			mAM.setSpeakerphoneOn(true);
			Log.w(TAG, "device " + Build.MODEL + " has to set speaker on when ringing, prev state is " + speakerPhoneStateBeforeRing);
		}
		sInstance = this;
		// Both receivers are registered before the profile choice, so the plug state from the
		// sticky headset intent is known when useDefaultSpeakerAndMicProfile runs.
		registerBluetoothReceiver();
		registerHeadsetPlugReceiver();
		setDefaultEnDecoderParameters();
		useDefaultSpeakerAndMicProfile();
		atConfigInit();
		// Set last, so changeSpeakerType is refused until every step above has run.
		initiated = true;
		Log.w(TAG, "Current Mode is " + mAM.getMode() + ", speaker:" + mAM.isSpeakerphoneOn());
	}

	/**
	 * Unregistering the receiver clears the flag, so getBluetoothScoState returns -2 from now on.
	 */
	public void shutdownBluetoothSco() {
		Log.v(TAG, "shutdownBluetoothSco()");
		mAM.stopBluetoothSco();
		mAM.setBluetoothScoOn(false);
		unregisterBluetoothReceiver();
	}

	/**
	 * Clears pending resets, turns off SCO routing and stops a connected link, drops both
	 * receivers and puts the system back in MODE_NORMAL. The speakerphone state is left as it is.
	 */
	public void onDestroy() {
		Log.v(TAG, "ADM destroying");
		mResetPlayer = false;
		mResetRecorder = false;
		if (mAM.isBluetoothScoOn()) {
			Log.v(TAG, "setBluetoothScoOn(false)");
			mAM.setBluetoothScoOn(false);
		}
		// Read before unregistering, since getBluetoothScoState returns -2 once the receiver flag
		// is cleared.
		if (getBluetoothScoState() == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
			Log.v(TAG, "stopBluetoothSco()");
			mAM.stopBluetoothSco();
		}
		unregisterBluetoothReceiver();
		unregisterHeadsetPlugReceiver();
		Log.w(TAG, "Setting Mode to " + MODE_NORMAL);
		sInstance.mAM.setMode(AudioDeviceManager.MODE_NORMAL);
		initiated = false;
		isCallerSet = false;
		callEstablished = false;
	}

	public static boolean hasInstance() {
		return sInstance != null;
	}

	/**
	 * Returns null before the first construction, only logging a warning in that case.
	 */
	public static AudioDeviceManager instance() {
		if (sInstance == null) {
			Log.w(TAG, "Warning! AudioDeviceManager has no instance!");
		}
		return sInstance;
	}

	/**
	 * Counts a headset only when SCO is usable off-call. From API 14 it asks the adapter for the
	 * headset profile state; earlier releases treat any bonded device as a connected headset. Any
	 * exception gives false.
	 */
	@TargetApi(14)
	public boolean isBluetoothHeadsetConnected() {
		try {
			BluetoothAdapter BTAdapter = BluetoothAdapter.getDefaultAdapter();
			if (BTAdapter == null || !mAM.isBluetoothScoAvailableOffCall()) {
				return false;
			}
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (BluetoothAdapter.STATE_CONNECTED == BTAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET)) {
					return true;
				}
			} else {
				Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
				return !devices.isEmpty();
			}
		} catch (Exception e) {
			Log.w(TAG, "detect bluetooth error");
		}
		return false;
	}

	/**
	 * A caller switches route at once, before the peer accepts; an answerer's switch waits until
	 * setPlayerLooping(true) marks the call established.
	 */
	public void setIsCaller(boolean caller) {

		isCaller = caller;
		isCallerSet = true;

		if (isCaller) {
			Log.v(TAG, "As a caller, call changeSpeakerType() while waiting for peer to accept call");
			changeSpeakerType();
		}
	}

	public void changeSpeakerType() {
		Log.v(TAG, "Change speaker type");
		if (!initiated) {
			Log.w(TAG, "AudioDeviceManager not initiated.");
			return;
		}
		// Returns early until the call role is known or the call has started; setIsCaller or the
		// first setPlayerLooping(true) calls this again.
		if (!isCallerSet && !callEstablished) {
			Log.v(TAG, "call not established yet, the speaker change will be delayed till call answered");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mAM.isSpeakerphoneOn()) {
					Log.v(TAG, "Using outer speaker profile");
					switchToOuterSpeaker();
				} else {
					Log.v(TAG, "Using inner speaker / headset profile");
					if (isBluetoothHeadsetConnected()) {
						Log.v(TAG, "Using bluetooth sco profile");
						// SCO is restarted only when it is not both enabled and connected, so
						// repeated calls leave a working link alone.
						if (!mAM.isBluetoothScoOn() || getBluetoothScoState() != AudioManager.SCO_AUDIO_STATE_CONNECTED) {
							switchToBluetoothSco();
						}
					} else {
						Log.v(TAG, "Using inner speaker / wired headset profile");
						switchToInnerSpeaker();
					}
				}
				// reset the extra volume and raise the system volume to at least half of its maximum
				AudioParams ap = AudioParams.inst();
				ap.resetExtraVol();
				
				// The target is half the maximum rounded up: a maximum of 7 gives (7+1)/2 = 4 and
				// 15 gives 8. A lower volume is raised to the target, a higher one is kept, and
				// the stream read is the one set by the profile just applied.
				int targetVol = (mAM.getStreamMaxVolume(getVolumeStream())+1) / 2;
				int vol = mAM.getStreamVolume(getVolumeStream());
				if (vol < targetVol) {
					vol = targetVol;
					mAM.setStreamVolume(getVolumeStream(), vol, 0);
				}
				
				ap.changeSystemVol(vol);

				Log.v(TAG, "Switched, isBluetoothScoOn():" + mAM.isBluetoothScoOn() + ",getBluetoothScoState()=" + getBluetoothScoState());
			}
		}).start();
		mHandler.postDelayed(checkAndSetAudioOutRoute, 1500);
	}

	/**
	 * With a Bluetooth headset connected the switch finishes asynchronously: SCO is stopped and
	 * the DISCONNECTED broadcast makes checkStateAndSetScoOn apply the loudspeaker profile.
	 * Without one, profile, mode and speakerphone are applied here directly.
	 */
	private void switchToOuterSpeaker() {
		Log.v(TAG, "switching to outer speaker");
		if (isBluetoothHeadsetConnected()) {
			// need to stop bluetooth sco first
			Log.v(TAG, "shut down bluetooth first");
			if (mAM.isBluetoothScoOn()) {
				mAM.setBluetoothScoOn(false);
			}
			if (getBluetoothScoState() == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
				isSwitchingToOuterSpeaker = true;
				mAM.stopBluetoothSco();
			}
		} else {
			useOuterSpeakerProfile();
			// A plugged headset with a mic keeps capturing from its mic even while playback goes
			// to the loudspeaker.
			if (isWiredHeadsetPlugedIn() && isWiredHeadsetHasMic()) {
				useHeadsetMicProfile();
			} else {
				useSpeakerMicProfile();
			}
			Log.v(TAG, "2 check if is using stream music");
			// The mode is only changed on models that use the music stream for the loudspeaker;
			// otherwise the current mode stays.
			if (isUsingStreamMusicWhenLoudspeakerIsOn()) {
				if (getPlayStream() == PLAY_STREAM_MUSIC) {
					Log.v(TAG, "Using music! setting mode to AudioManager.MODE_NORMAL");
					mAM.setMode(AudioDeviceManager.MODE_NORMAL);
				} else {
					Log.w(TAG, "Set to use stream music but not switched to that stream. Call setting mode from " + mAM.getMode() + " to " + getDefaultCallMode());
					mAM.setMode(getDefaultCallMode());
				}
			}
			mAM.setSpeakerphoneOn(true);
			markPlayerAndRecorderForReset();
		}
	}

	/**
	 * Applies the SCO profiles ahead of the link, restarts SCO and leaves it to the CONNECTED
	 * broadcast to turn SCO routing on. One second later a check falls back to the inner speaker
	 * if the link is not both up and enabled, and reasserts MODE_IN_CALL if it is.
	 */
	private void switchToBluetoothSco() {
		Log.v(TAG, "switching to bluetooth sco");
		// Set before startBluetoothSco so the CONNECTED broadcast, whenever it arrives, finds the
		// pending flag.
		isSwitchingToBluetoothSco = true;
		useBluetoothScoProfile();
		useBluetoothMicProfile();
		Log.v(TAG, "try to startBluetoothSco");
		if (mAM.getMode() != AudioManager.MODE_IN_CALL) {
			Log.v(TAG, "setting mode from " + mAM.getMode() + " to MODE_IN_CALL");
			mAM.setMode(AudioManager.MODE_IN_CALL);
		}
		if (mAM.isBluetoothScoOn()) {
			Log.v(TAG, "1: setBluetoothScoOn=false");
			mAM.setBluetoothScoOn(false);
		}
		// A link that is already connected is stopped before starting again, so it goes through a
		// new connection.
		if (getBluetoothScoState() == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
			Log.v(TAG, "2: stopBluetoothSco");
			mAM.stopBluetoothSco();
		}
		Log.v(TAG, "3: before startBluetoothSco, isBluetoothScoOn():" + mAM.isBluetoothScoOn() + ",getBluetoothScoState()=" + getBluetoothScoState());
		mAM.startBluetoothSco();
		markPlayerAndRecorderForReset();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if (!am.isBluetoothScoOn() || getBluetoothScoState() != AudioManager.SCO_AUDIO_STATE_CONNECTED) {
					Log.w(TAG, "Switch to Bluetooth failed, fall back to inner speaker");
					isSwitchingToBluetoothSco = false;
					switchToInnerSpeaker();
				} else {
					if (am.getMode() != AudioManager.MODE_IN_CALL) {
						Log.w(TAG, "mode is not mode_in_call in bluetooth sco, trying to reset");
						am.setMode(AudioManager.MODE_IN_CALL);
					}
				}
			}
		}, 1000);
	}

	/**
	 * When something is plugged in, picks the wired headset or wired earpiece profiles depending
	 * on whether it has a mic; otherwise the built-in earpiece and mic. Then applies the model's
	 * call mode; the speakerphone flag is not touched here.
	 */
	private void switchToInnerSpeaker() {
		Log.v(TAG, "switching to inner speaker");
		if (isWiredHeadsetPlugedIn()) {
			if (isWiredHeadsetHasMic()) {
				useHeadsetSpeakerProfile();
				useHeadsetMicProfile();
			} else {
				useEarpieceSpeakerProfile();
				useEarpieceMicProfile();
			}
		} else {
			useEarphoneMicProfile();
			useInnerSpeakerProfile();
		}
		if (mAM.getMode() != getDefaultCallMode()) {
			Log.w(TAG, "Setting mode to " + getDefaultCallMode());
			mAM.setMode(getDefaultCallMode());
		}
		markPlayerAndRecorderForReset();
	}

	/**
	 * A reset is requested only for a loop that is running, and only under the conditions in
	 * needResetPlayer and needResetRecorder.
	 */
	private void markPlayerAndRecorderForReset() {
		if (needResetPlayer()) {
			markPlayerForReset();
		}
		if (needResetRecorder()) {
			markRecorderForReset();
		}
	}

	/**
	 * Does nothing while the player is not looping, so no stale reset is left for a player started
	 * later.
	 */
	public void markPlayerForReset() {
		Log.v(TAG, "Mark player for reset");
		if (isPlayerLooping()) {
			mResetPlayer = true;
		}
	}

	public void markRecorderForReset() {
		Log.v(TAG, "Mark recorder for reset");
		if (isRecorderLooping()) {
			mResetRecorder = true;
		}
	}

	public boolean isRecorderLooping() {
		return mRecorderLooping;
	}

	public void setRecorderLooping(boolean looping) {
		Log.v(TAG, "Recorder looping = " + looping);
		mRecorderLooping = looping;
	}

	public boolean isPlayerLooping() {
		return mPlayerLooping;
	}

	/**
	 * The first true marks the call established: it restores the pre-ring speakerphone state on
	 * models that forced it, and for an answerer runs the held-back changeSpeakerType. Later calls
	 * only update the flag.
	 */
	public void setPlayerLooping(boolean looping) {
		Log.v(TAG, "Player looping = " + looping);
		mPlayerLooping = looping;
		if (!callEstablished && looping) {
			callEstablished = true;
			if (ModelAudioProfiles.useSpeakerPhoneWhenRinging()) {
				// restore the speakerphone state from before ringing
				Log.w(TAG, "call established, reset speaker state to " + speakerPhoneStateBeforeRing);
				mAM.setSpeakerphoneOn(speakerPhoneStateBeforeRing);
			}
			if (!isCaller) {
				Log.w(TAG, "As an answerer, launch delayed changeSpeakerType() when call accepted");
				changeSpeakerType();
			}
		}
	}

	public boolean shouldResetRecorder() {
		return mResetRecorder;
	}

	public void setResetRecorderDone() {
		Log.v(TAG, "Recorder reset done");
		mResetRecorder = false;
	}

	public boolean shouldResetPlayer() {
		return mResetPlayer;
	}

	/**
	 * Clears the flag raised by markPlayerForReset; onDestroy clears it as well.
	 */
	public void setResetPlayerDone() {
		Log.v(TAG, "Player reset done");
		mResetPlayer = false;
	}

	/**
	 * Maps a level on SdkConfig's scale onto the stream's scale with integer division, adding one
	 * to the level and clamping to the maximum. With a stream maximum of 7 and a configured
	 * maximum of 10, level 4 gives 5*7/10 = 3 and level 9 gives 7.
	 */
	public void setPlayStreamVolume(int vol) {
		final int maxVol = mAM.getStreamMaxVolume(getVolumeStream());
		final int realVol = (vol + 1) * maxVol / SdkConfig.instance().getMaxVolumeLevel();
		if (realVol > maxVol) {
			mAM.setStreamVolume(getVolumeStream(), maxVol, 0);
		} else {
			mAM.setStreamVolume(getVolumeStream(), realVol, 0);
		}
	}

	/**
	 * Without extra it raises or lowers one system step. With extra, the system volume moves only
	 * while the extra level is 0, and when raising only below the maximum; lowering at extra level
	 * 1 just shows the volume panel. The extra level itself is not changed here, and the result is
	 * always true.
	 */
	public boolean adjustPlayStreamVolume(boolean louder, boolean extra) {
		if (extra) {
			final AudioParams ap = AudioParams.inst();
			int extraVol = ap.getExtraVol();
			int sysVol = mAM.getStreamVolume(getVolumeStream());
			int sysVolMax = mAM.getStreamMaxVolume(getVolumeStream());
			if (extraVol == 1 && !louder) {
				mAM.adjustStreamVolume(getVolumeStream(), AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
			} else {
				if (sysVol == sysVolMax && louder) {
					// system volume is already at its maximum
				} else {
					if (extraVol == 0) {
						mAM.adjustStreamVolume(getVolumeStream(), (louder ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER), AudioManager.FLAG_SHOW_UI);
					}
				}
			}
		} else {
			mAM.adjustStreamVolume(getVolumeStream(), (louder ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER), AudioManager.FLAG_SHOW_UI);
		}
		return true;
	}

	public int getPlayStreamVolume() {
		return mAM.getStreamVolume(getVolumeStream());
	}

	/**
	 * Cycles MIC, DEFAULT, VOICE_CALL, VOICE_COMMUNICATION and back to MIC; any other source is
	 * left unchanged. audioSourceNumber returns the length of this cycle.
	 */
	public void switchNextAudioSource() {
		if (getRecordSource() == RECORD_SOURCE_MIC) {
			setRecordSource(RECORD_SOURCE_DEFAULT);
		} else if (getRecordSource() == RECORD_SOURCE_DEFAULT) {
			setRecordSource(RECORD_SOURCE_VOICE_CALL);
		} else if (getRecordSource() == RECORD_SOURCE_VOICE_CALL) {
			setRecordSource(RECORD_SOURCE_VOICE_COMM);
		} else if (getRecordSource() == RECORD_SOURCE_VOICE_COMM) {
			setRecordSource(RECORD_SOURCE_MIC);
		}
	}

	public int audioSourceNumber() {
		return 4;
	}

	/**
	 * Writes a static flag in ModelAudioProfiles, so the setting outlives this instance and
	 * applies to every later check that reads it.
	 */
	public void setUseStreamMusicWhenLoudspeakerIsOn() {
		ModelAudioProfiles.localSetUseStreamMusic = true;
	}

	public void setUseStreamVoiceCallWhenLoudspeakerIsOn() {
		ModelAudioProfiles.localSetUseStreamMusic = false;
	}

	public boolean isUsingStreamMusicWhenLoudspeakerIsOn() {
		return ModelAudioProfiles.speakerUseStreamMusic();
	}

	/**
	 * The five entries fill the table exactly; all are 16-bit, and only the SCO entry runs at 8
	 * kHz.
	 */
	private void atConfigInit() {
		int i = 0;
		atConfigs[i++] = new AudioTrackConfig(PLAY_STREAM_VOICE_CALL, PLAY_CHANNEL_MONO, PLAY_SAMPLE_RATE_16K, PLAY_SAMPLE_16BIT);
		atConfigs[i++] = new AudioTrackConfig(PLAY_STREAM_VOICE_CALL, PLAY_CHANNEL_STEREO, PLAY_SAMPLE_RATE_16K, PLAY_SAMPLE_16BIT);
		atConfigs[i++] = new AudioTrackConfig(PLAY_STREAM_MUSIC, PLAY_CHANNEL_STEREO, PLAY_SAMPLE_RATE_16K, PLAY_SAMPLE_16BIT);
		atConfigs[i++] = new AudioTrackConfig(PLAY_STREAM_MUSIC, PLAY_CHANNEL_MONO, PLAY_SAMPLE_RATE_16K, PLAY_SAMPLE_16BIT);
		atConfigs[i++] = new AudioTrackConfig(PLAY_STREAM_BLUETOOTH_SCO, PLAY_CHANNEL_MONO, PLAY_SAMPLE_RATE_8K, PLAY_SAMPLE_16BIT);
	}

	/**
	 * Applies the next entry to playback, using its stream as the volume stream as well, and wraps
	 * after the last one; the play device code and the record settings stay as they are.
	 */
	public void switchToNextAudioTrackConfig() {
		atConfigIndex++;
		if (atConfigIndex >= atConfigNum) {
			atConfigIndex = 0;
		}
		setPlayStream(atConfigs[atConfigIndex].playStream);
		setVolumeStream(atConfigs[atConfigIndex].playStream);
		setPlayChannelConfig(atConfigs[atConfigIndex].channelConfig);
		setPlaySampleRate(atConfigs[atConfigIndex].sampleRate);
		setPlaySampleBitConfig(atConfigs[atConfigIndex].sampleBit);
	}

	public int maxAudioTrackConfigNumber() {
		return atConfigNum;
	}

	/**
	 * Sizes the track buffer in 20 ms chunks: the AudioParams chunk count if it covers the
	 * platform minimum, otherwise the minimum rounded up to whole chunks, plus one extra chunk. At
	 * 16 kHz mono 16-bit a chunk is 640 bytes; with 8 chunks the target is 5120, and a minimum of
	 * 3000 returns 640 + 5120 = 5760.
	 */
	public int getProperAudioTrackBufferSize() {
		final AudioParams ap = AudioParams.inst();
		final int playbuff20msSize = getPlayer20msBuffSize();

		final int targetBuffSize = playbuff20msSize
				* ap.getParamsFromIndex(AudioParams.IDX_PLAY_BUFF);
		int playMinSize = AudioTrack.getMinBufferSize(getPlaySampleRate(),
				getPlayChannelConfig(), getPlaySampleBitConfig());
		
		Log.e(TAG,"playMinSize="+playMinSize);

		int actualSize = 0;

		if (playMinSize <= targetBuffSize) {
			actualSize = targetBuffSize;
		} else {
			Log.i(TAG, "[audio]audio track minSize >= 120ms, actualSize="
					+ playMinSize);
			// round the minimum size up to a whole number of 20ms chunks
			final int chunkCount = (playMinSize % playbuff20msSize == 0 ? 0 : 1)
					+ playMinSize / playbuff20msSize;
			// Example: a minimum of 6000 gives 6000/640 = 9 chunks, plus 1 for the remainder, so
			// 6400 bytes.
			actualSize = playbuff20msSize * chunkCount;
		}

		return getPlayer20msBuffSize() + actualSize;
	}

	/**
	 * Bytes in 20 ms of decoder output; the defaults give 16000*20*2*1/1000 = 640.
	 */
	public int getSource20msBuffSize() {
		return getDecoderSampleRate() * 20 * getDecoderSampleByteCount()
				* getDecoderChannelCount() / 1000;
	}

	/**
	 * The larger of the decoder and player 20 ms sizes, so one buffer of this size fits either
	 * side's chunk; 16 kHz stereo playback gives 1280 against the decoder's 640.
	 */
	public int getOutChunkSize() {
		int insize = getSource20msBuffSize();
		int pcm = getPlayer20msBuffSize();
		return (insize > pcm ? insize : pcm);
	}

	/**
	 * 8 kHz mono 16-bit gives 320 bytes, 16 kHz mono 640 and 16 kHz stereo 1280.
	 */
	public int getPlayer20msBuffSize() {
		return getPlaySampleRate() * 20 * getPlaySampleByteCount()
				* getPlayChannelCount() / 1000;
	}

	/**
	 * Forces MODE_IN_CALL without consulting the model's call mode.
	 */
	public void switchModeOnRecordAllZero() {
		mAM.setMode(AudioManager.MODE_IN_CALL);
	}

	/**
	 * Only one listener is kept; a later call replaces it, and null stops the reports.
	 */
	public void setMediaConnectionStatusListener(YYMedia.OnMediaConnectionStatusListener listener) {
		mListener = listener;
	}

	/**
	 * While the delay flag is set, error 912 is reported as 919 and a real 912 is scheduled 10s
	 * later, unless onCallConfig or an earlier timer has sent it already. onCallConfig ends the
	 * delay early and sends a pending 912 at once. Once the flag is false, 912 passes through
	 * unchanged.
	 */
	public void notifyAudioRecorderStatus(int state) {
		Log.e(TAG,"notifyAudioRecorderStatus state="+state);
		// The lock guards the two delay flags, which the timer runnable and onCallConfig also
		// change.
		synchronized (this) {
			// a record error is held back for up to 10s and reported as 919 meanwhile
			if (mShouldDelayNotifyRecordError
					&& state == YYMedia.MEDIA_RECORDER_DEVICE_ERROR) {
				mDelayedNotifyRecordError = true;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						synchronized (AudioDeviceManager.this) {
							mShouldDelayNotifyRecordError = false;
							if (!mDelayedNotifyRecordError) {
								return;
							}
							mDelayedNotifyRecordError = false;
						}
						Log.e(TAG, "10s timeout after error notified.");
						notifyAudioRecorderStatus(YYMedia.MEDIA_RECORDER_DEVICE_ERROR);
					}
				}, 10000);
				// Only the reported code changes here; the original error is what the timer or
				// onCallConfig sends later.
				state = YYMedia.MEDIA_AUDIO_RECORD_STARTED;
			}
		}
		// Called after this method's own lock is released, though when reached from onCallConfig
		// that method still holds the lock.
		if (mListener != null) {
			mListener.onMediaConnectionStatusChange(state);
		}
	}
	
	/**
	 * Ends the record-error delay, then compares mode, mic source, capture channels, playback
	 * channels, loudspeaker stream and play buffer with the ModelAudioProfiles and AudioParams
	 * values. Capture changes are only stored and logged; playback changes request a player reset.
	 * The mode is changed only for a caller whose role has been set.
	 */
	public void onCallConfig() {
		synchronized (this) {
			mShouldDelayNotifyRecordError = false;
			if (mDelayedNotifyRecordError) {
				mDelayedNotifyRecordError = false;
				notifyAudioRecorderStatus(YYMedia.MEDIA_RECORDER_DEVICE_ERROR);
			}
		}
		final int newMode = getDefaultCallMode();
		if (newMode != mAM.getMode()) {
			Log.w(TAG,
					"Warning! server gives a different mode config! current mode is "
							+ mAM.getMode() + " but server requires "
							+ newMode);
			if (isCallerSet && isCaller) {
				mAM.setMode(newMode);
			}
		}
		
		boolean toReloadPlayer = false;
		
		final int newMicType = ModelAudioProfiles.getAudioRecordMicConfig(getRecordDevice());
		final int oldMicType = setRecordSourceByMicConfig(newMicType);
		// setRecordSourceByMicConfig returns the source it replaced, so a difference here means
		// the config moved the mic.
		if (mRecordSource != oldMicType) {
			Log.w(TAG,
					"Warning! servier configs a different micType: "
							+ mRecordSource + ", the old value is: "
							+ oldMicType);
		}
		final int oldChannelCnt = getRecordChannelCount();
		final int oldChannelSelect = getRecordChannelSelect();
		int newChannelConfig = ModelAudioProfiles.getRecorderChannelIdx(mRecordDevice);
		setRecordChannelByIndex(newChannelConfig);
		if (oldChannelCnt != getRecordChannelCount()) {
			Log.w(TAG,
					"Warning! server configs a different channel setting, origin:"
							+ oldChannelCnt + ", and server requires:"
							+ getRecordChannelCount());
		}
		if (getRecordChannelCount() > 1
				&& oldChannelSelect != getRecordChannelSelect()) {
			Log.w(TAG,
					"The server configs to switch channel, origin:"
							+ oldChannelSelect + ", server requires:"
							+ getRecordChannelSelect());
		}
		// == binds tighter than ^, so this holds when the model's stereo flag and the current mask
		// disagree, for example the flag says stereo while the stored mask is mono.
		if (ModelAudioProfiles.useChannelStereo() ^ mPlayChannel == AudioFormat.CHANNEL_OUT_STEREO) {
			Log.w(TAG, "Warning! channel config conflict between server and local");
			mPlayChannel = ModelAudioProfiles.useChannelStereo() ? AudioFormat.CHANNEL_OUT_STEREO
					: AudioFormat.CHANNEL_OUT_MONO;
			toReloadPlayer = true;
		}
		if (mAM.isSpeakerphoneOn()) {
			// Checked only while the speakerphone is on, since the music stream is used only for
			// the loudspeaker.
			if (ModelAudioProfiles.speakerUseStreamMusic() ^ mPlayStream == AudioManager.STREAM_MUSIC) {
				Log.w(TAG,
						"Warning! stream config conflict between server and local");
				mPlayStream = ModelAudioProfiles.speakerUseStreamMusic() ? AudioManager.STREAM_MUSIC
						: AudioManager.STREAM_VOICE_CALL;
				toReloadPlayer = true;
			}
		}
		AudioParams ap = AudioParams.inst();
		if (ap != null) {
			final int buffSize = ap.getParamsFromIndex(AudioParams.IDX_PLAY_BUFF);
			// Any chunk count other than 8 requests a player rebuild on every call, whether or not
			// it changed since the last one.
			if (buffSize != 8) {
				Log.e(TAG,
						"Warning! play buffer size config conflict between server and local");
				toReloadPlayer = true;
			}
		}
		if (toReloadPlayer) {
			markPlayerForReset();
		}
	}	
	
	/**
	 * ACTION_HEADSET_PLUG is sticky, so registration returns the last plug broadcast and seeds the
	 * state before any new event. AudioParams gets 2 for a headset with a mic, 1 without, 0 when
	 * none is found. Returns 0, or -1 when registration throws.
	 */
	private int registerHeadsetPlugReceiver() {
		Log.v(TAG, "registerHeadsetPlugReceiver()");
		int state = 0;
		try {
			AudioParams ap = AudioParams.inst();
			if (!mHeadsetPlugReceiverRegistered) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_HEADSET_PLUG);
				Intent intent = context.registerReceiver(HeadsetPlugReceiver, filter);
				mHeadsetPlugReceiverRegistered = true;
				if (intent != null) {
					mHeadsetState = intent.getIntExtra("state", 0);
					mHeadsetHasMic = intent.getIntExtra("microphone", 0);
					mHeadsetName = intent.getStringExtra("name");
					if (mHeadsetState == 1) {
						Log.w(TAG, "Headset \"" + mHeadsetName + "\" with" + (mHeadsetHasMic == 1 ? "" : "out") + " mic is already pluged in");
						if (mHeadsetHasMic == 1) {
							ap.setHeadsetStatus(2); 
						} else {
							ap.setHeadsetStatus(1);
						}
					}
				}
				// Also reached when there is no sticky intent, which leaves mHeadsetState at -1,
				// treated as unplugged.
				if (mHeadsetState != 1) {
					ap.setHeadsetStatus(0);
					Log.w(TAG, "No headset detected");
				}
			}
		} catch (Exception e) {
			state = -1;
			Log.e(TAG, "registerHeadsetPlugReceiver error");
		}
		return state;
	}

	/**
	 * Sets AudioParams' headset status to -1 even if the receiver was never registered, and then
	 * puts the cached state back to -1.
	 */
	private void unregisterHeadsetPlugReceiver() {
		Log.v(TAG, "unregisterHeadsetPlugReceiver()");
		AudioParams ap = AudioParams.inst();
		if (ap != null)
			ap.setHeadsetStatus(-1);
		if (mHeadsetPlugReceiverRegistered) {
			try {
				context.unregisterReceiver(HeadsetPlugReceiver);
				mHeadsetPlugReceiverRegistered = false;
			} catch (Exception e) {}
			mHeadsetState = -1;
			mHeadsetHasMic = -1;
			mHeadsetName = "";
		}
	}

	/**
	 * Both -1 (not yet known) and 0 count as not plugged in.
	 */
	public boolean isWiredHeadsetPlugedIn() {
		return mHeadsetState > 0;
	}

	public boolean isWiredHeadsetHasMic() {
		return mHeadsetHasMic > 0;
	}

	/**
	 * Maps config 1 to MIC, 2 to VOICE_CALL, 3 to VOICE_COMMUNICATION and anything else to
	 * DEFAULT, returning the source it replaced so onCallConfig can tell whether it changed.
	 */
	public int setRecordSourceByMicConfig(int micConfig) {
		final int oldval = mRecordSource;
		switch (micConfig) {
		case 1:
			mRecordSource = RECORD_SOURCE_MIC;
			break;
		case 2:
			mRecordSource = RECORD_SOURCE_VOICE_CALL;
			break;
		case 3:
			mRecordSource = RECORD_SOURCE_VOICE_COMM;
			break;
		default:
			mRecordSource = RECORD_SOURCE_DEFAULT;
			break;
		}
		return oldval;
	}
	
	/**
	 * Declared after the constructor but initialised as instance fields before its body runs, so
	 * HeadsetPlugReceiver already exists when the constructor registers it.
	 */
	private YYMedia.OnMediaConnectionStatusListener mListener = null;
	/**
	 * Starts true, so record errors are held back from construction until onCallConfig or the
	 * first timer clears it; nothing sets it again, so the delay applies once per instance.
	 */
	private boolean mShouldDelayNotifyRecordError = true;
	private boolean mDelayedNotifyRecordError = false;

	private int mHeadsetState = -1;
	private int mHeadsetHasMic = -1;
	private boolean mHeadsetPlugReceiverRegistered = false;
	private String mHeadsetName = "";
	/**
	 * Updates the cached plug state from each plug broadcast and reports it to AudioParams; it
	 * does not switch routes itself.
	 */
	private BroadcastReceiver HeadsetPlugReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) || !intent.hasExtra("state")) {
				return;
			}

			// Any state other than 1 is treated as unplugged and stored as 0, with the mic flag
			// and name cleared.
			mHeadsetState = intent.getIntExtra("state", -1);
			AudioParams ap = AudioParams.inst();
			if (mHeadsetState == 1) {
				mHeadsetHasMic = intent.getIntExtra("microphone", -1);
				mHeadsetName = intent.getStringExtra("name");
				if (mHeadsetHasMic == 1) {
					ap.setHeadsetStatus(2); 
				} else {
					ap.setHeadsetStatus(1);
				}
				Log.w(TAG, "Headset \"" + mHeadsetName + "\" with" + (mHeadsetHasMic == 1 ? "" : "out") + " mic has just been pluged in");
			} else {
				Log.w(TAG, "Headset \"" + mHeadsetName + "\" with" + (mHeadsetHasMic == 1 ? "" : "out") + " mic has just been unpluged");
				mHeadsetState = 0;
				mHeadsetHasMic = 0;
				mHeadsetName = "";
				ap.setHeadsetStatus(0);
			}
			Log.e(TAG, "mHeadsetState=" + mHeadsetState + ", mHeadsetHasMic=" + mHeadsetHasMic + ", mHeadsetName=" + mHeadsetName);
		}
	};
}
