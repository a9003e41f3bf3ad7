package standin.media;

import com.lorlator.mobile.audio.render.AudioPlayThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for AudioPlayThread's natives (the native audio engine's render side): frames come
 * from the current MediaEngine, silence when it has none.
 */
@Implements(value = AudioPlayThread.class, isInAndroidSdk = false)
public class ShadowAudioPlayThread {
	/** the engine whose start this thread followed */
	private MediaEngine mEngine;

	private MediaEngine engine() {
		if (mEngine == null) {
			mEngine = MediaEngine.current();
		}
		return mEngine;
	}

	@Implementation
	protected int readNativeData(byte[] buf, int len) {
		MediaEngine e = engine();
		if (e == null) {
			java.util.Arrays.fill(buf, 0, len, (byte) 0);
			return len;
		}
		return e.play(buf, len, true);
	}

	@Implementation
	protected int readNativeDataInTailUnblocked(byte[] buf, int len) {
		MediaEngine e = engine();
		return e == null ? 0 : e.play(buf, len, false);
	}
}
