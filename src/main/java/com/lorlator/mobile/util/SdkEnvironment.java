/*
 * Static fields hold paths and call state that any class can read or write. Config loads its
 * settings from a properties file with init, writes them back with save, and logs them with
 * notifyConfigChanged. configOutputDir must be set before init or save, or neither touches disk.
 */
package com.lorlator.mobile.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Process-wide state of the media SDK: output dirs, the network types of this call and the audio
 * and video settings the server sends (YYMediaJniProxy.onCallConfig), kept in a file in
 * configOutputDir so the next start begins with them.
 */
public class SdkEnvironment {
	private static final String TAG = "yy-media";
	private static final String CONFIG_FILE = "yymedia_config.properties";

	/**
	 * Set by code outside this class. While configOutputDir is null, Config.init and save both
	 * return without doing anything.
	 */
	public static String appFilesDir = null;
	public static String configOutputDir = null;
	public static String debugOutputDir = null;

	/**
	 * The network types of the current call, written by YYMediaInterface.updatePeersNetworkType
	 * and set back to 0 by reset.
	 */
	public static int localNetType = 0;
	public static int remoteNetType = 0;

	/**
	 * The one shared Config. Its init and save synchronize on it, but its public fields can be
	 * read and written without a lock.
	 */
	public static final Config CONFIG = new Config();

	/** Clears the network state of the call that ended. */
	public static void reset() {
		localNetType = 0;
		remoteNetType = 0;
	}

	public static class Config {
		public boolean audioUseStereo;
		public boolean audioDoNotUseStereo;
		public boolean audioUseVoiceComm;
		public boolean audioUseVoiceCall;
		public boolean audioTrackUseStreamMusic;
		public boolean audioTrackDoNotUseStreamMusic;
		public boolean resetRecorderOnAudioTrackUp;
		/**
		 * Byte fields are stored as decimal text and parsed back with Byte.parseByte, so they stay
		 * within -128..127.
		 */
		public byte audioUseModeInCall;
		public byte audioRecordChannelConfig;
		public byte audioRecordMicType;
		public boolean videoUseNV21;
		public boolean videoUse10sFocus;
		public boolean videoUseAutoFlesh;
		public boolean videoUseYV12;
		public boolean videoUseAutoFocusMode;
		public byte videoCameraOrientation;

		/**
		 * Null when configOutputDir is unset, which turns init and save into no-ops.
		 */
		private File file() {
			return configOutputDir == null ? null : new File(configOutputDir, CONFIG_FILE);
		}

		/** Loads the settings saved by the last save(), if any. */
		public synchronized void init() {
			File f = file();
			// With no saved file every field keeps its current value, which is false or 0 on a
			// fresh object.
			if (f == null || !f.exists()) {
				return;
			}
			// Fields are assigned only after the whole file has loaded; a read error returns first
			// and leaves every field unchanged.
			Properties p = new Properties();
			try (FileInputStream in = new FileInputStream(f)) {
				p.load(in);
			} catch (Exception e) {
				Log.e(TAG, "[SdkEnvironment]load config failed", e);
				return;
			}
			// A key missing from the file reads as false or 0 and overwrites whatever the field
			// held before.
			audioUseStereo = bool(p, "audioUseStereo");
			audioDoNotUseStereo = bool(p, "audioDoNotUseStereo");
			audioUseVoiceComm = bool(p, "audioUseVoiceComm");
			audioUseVoiceCall = bool(p, "audioUseVoiceCall");
			audioTrackUseStreamMusic = bool(p, "audioTrackUseStreamMusic");
			audioTrackDoNotUseStreamMusic = bool(p, "audioTrackDoNotUseStreamMusic");
			resetRecorderOnAudioTrackUp = bool(p, "resetRecorderOnAudioTrackUp");
			// A non-numeric or out-of-range value, such as 200, makes parseByte throw
			// NumberFormatException out of init. Fields assigned before it keep their new values.
			audioUseModeInCall = num(p, "audioUseModeInCall");
			audioRecordChannelConfig = num(p, "audioRecordChannelConfig");
			audioRecordMicType = num(p, "audioRecordMicType");
			videoUseNV21 = bool(p, "videoUseNV21");
			videoUse10sFocus = bool(p, "videoUse10sFocus");
			videoUseAutoFlesh = bool(p, "videoUseAutoFlesh");
			videoUseYV12 = bool(p, "videoUseYV12");
			videoUseAutoFocusMode = bool(p, "videoUseAutoFocusMode");
			videoCameraOrientation = num(p, "videoCameraOrientation");
		}

		/**
		 * Only logs the audio part of the settings; nothing is reloaded or saved.
		 */
		public void notifyConfigChanged() {
			Log.i(TAG, "[SdkEnvironment]config changed: stereo=" + audioUseStereo + "/" + audioDoNotUseStereo
					+ ", voiceComm=" + audioUseVoiceComm + ", voiceCall=" + audioUseVoiceCall
					+ ", streamMusic=" + audioTrackUseStreamMusic + "/" + audioTrackDoNotUseStreamMusic
					+ ", modeInCall=" + audioUseModeInCall);
		}

		/**
		 * Writes all sixteen fields and replaces the previous file. Booleans are written as true
		 * or false and bytes as decimal, which is the text bool and num parse back.
		 */
		public synchronized void save() {
			File f = file();
			if (f == null) {
				return;
			}
			Properties p = new Properties();
			p.setProperty("audioUseStereo", "" + audioUseStereo);
			p.setProperty("audioDoNotUseStereo", "" + audioDoNotUseStereo);
			p.setProperty("audioUseVoiceComm", "" + audioUseVoiceComm);
			p.setProperty("audioUseVoiceCall", "" + audioUseVoiceCall);
			p.setProperty("audioTrackUseStreamMusic", "" + audioTrackUseStreamMusic);
			p.setProperty("audioTrackDoNotUseStreamMusic", "" + audioTrackDoNotUseStreamMusic);
			p.setProperty("resetRecorderOnAudioTrackUp", "" + resetRecorderOnAudioTrackUp);
			p.setProperty("audioUseModeInCall", "" + audioUseModeInCall);
			p.setProperty("audioRecordChannelConfig", "" + audioRecordChannelConfig);
			p.setProperty("audioRecordMicType", "" + audioRecordMicType);
			p.setProperty("videoUseNV21", "" + videoUseNV21);
			p.setProperty("videoUse10sFocus", "" + videoUse10sFocus);
			p.setProperty("videoUseAutoFlesh", "" + videoUseAutoFlesh);
			p.setProperty("videoUseYV12", "" + videoUseYV12);
			p.setProperty("videoUseAutoFocusMode", "" + videoUseAutoFocusMode);
			p.setProperty("videoCameraOrientation", "" + videoCameraOrientation);
			try (FileOutputStream out = new FileOutputStream(f)) {
				p.store(out, "yymedia config");
			} catch (Exception e) {
				// A write failure is only logged and is not reported to the caller.
				Log.e(TAG, "[SdkEnvironment]save config failed", e);
			}
		}

		private static boolean bool(Properties p, String key) {
			// Any text other than "true", in any letter case, reads as false.
			return Boolean.parseBoolean(p.getProperty(key, "false"));
		}

		private static byte num(Properties p, String key) {
			return Byte.parseByte(p.getProperty(key, "0"));
		}
	}
}
