package standin.media;

import com.lorlator.mobile.audio.render.AudioPlayThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for AudioPlayThread's natives (the native audio engine's render side): frames come
 * from the current MediaEngine (the service creates its engine before it starts this thread).
 */
@Implements(value = AudioPlayThread.class, isInAndroidSdk = false)
public class ShadowAudioPlayThread {
	/** The engine whose start this thread followed */
	private MediaEngine mEngine;

	private MediaEngine engine() {
		if (mEngine == null) {
			mEngine = MediaEngine.current();
		}
		return mEngine;
	}

	@Implementation
	protected int readNativeData(byte[] buf, int len) {
		return engine().play(buf, len, true);
	}

	@Implementation
	protected int readNativeDataInTailUnblocked(byte[] buf, int len) {
		return engine().play(buf, len, false);
	}
}
