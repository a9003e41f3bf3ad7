package standin.media;

import com.lorlator.mobile.audio.cap.AudioRecordThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for AudioRecordThread's natives (the native audio engine's capture side): captured
 * frames go to the current MediaEngine (the service creates its engine before it starts this thread).
 */
@Implements(value = AudioRecordThread.class, isInAndroidSdk = false)
public class ShadowAudioRecordThread {
	/** The engine whose start this thread followed */
	private MediaEngine mEngine;

	private MediaEngine engine() {
		if (mEngine == null) {
			mEngine = MediaEngine.current();
		}
		return mEngine;
	}

	@Implementation
	protected int writeNativeData(byte[] buf, int len) {
		return engine().captured(buf, len);
	}

	@Implementation
	protected int write8Kto16KNativeData(byte[] buf, int len) {
		return engine().captured8k(buf, len);
	}
}
