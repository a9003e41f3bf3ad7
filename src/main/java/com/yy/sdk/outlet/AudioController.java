/*
 * Declares the audio operations available on a call. They cover muting capture and playback,
 * speaker use, system volume, the recorder device, pausing and resuming media or audio, and
 * readouts of round-trip time, play loss, traffic and status text.
 */
package com.yy.sdk.outlet;

/**
 * 本类负责对音频 或 视频中的音频部分进行控制的操作管理。
 */
public interface AudioController {
	
	/* 静音本地音频输入 */
	void muteAudio();

	/* 取消静音本地音频输入 */
	void unmuteAudio();

	/* 静音本地音频输出 */
	void mutePlayer();

	/* 取消静音本地音频输出 */
	void unmutePlayer();
	
	/* 允许使用扬声器输出 */
	void enableAudioSpeaker();

	/* 不允许使用扬声器输出 */
	void disableAudioSpeaker();

	/* 调节系统音量 */
	int adjustSystemVol(boolean isVolIncrease, boolean needUI);

	/* 设置系统音量 */
	void changeSystemVol(int volume);

	void enableRecorderDevice(boolean recorder);

	boolean isRecorderMuted();

	int getAudioP2pRTT();

	void getAudioStatusInfo(StringBuilder sb);

	int getNetworkAudioTraffic();

	int getAudioPlayLoss();

	int getAudioRTT();

	boolean setVolLevel(int level);
	
	void pauseMediaFromServer();
	
	void resumeMediaFromServer();
	
	void pauseAudioFromServer();
	
	void resumeAudioFromServer();

}
