/*
 * Handle of a voice chat: leaving, its audio controller and state, session listeners for joined,
 * reconnecting and dropped events, a speaker-change listener and voice activity timing.
 */
package com.yy.sdk.outlet;

/**
 * A voice chat joined by a channel string.
 */
public interface GroupChat {

	public enum State {
		UNKNOWN,
		INITIATING,
		CONNECTING,
		ESTABLISHED,
		RECONNECTING,
		TERMINATED,
	}

	public interface IGroupChatListener {
		void onSessionJoined();

		void onSessionReconnecting();

		void onSessionDropped();
	}

	public interface IGroupSpeakerChangeListener {
		void onSpeakerChange(String[] speakers);
	}

	public void leave();

	public AudioController getAudioController();

	public State getState();

	public void addListener(IGroupChatListener listener);

	public void removeListener(IGroupChatListener listener);

	public void addSpeakerChangeListener(IGroupSpeakerChangeListener listener);

	/**
	 * Takes no argument, unlike removeListener, which names the listener to drop.
	 */
	public void removeSpeakerChangeListener();

	public void setVadConfig(int muteMillis, int voiceMillis);
}
