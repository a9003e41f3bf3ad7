package standin.media;

import com.lorlator.mobile.mediasdk.YYMediaJniProxy;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the native audio engine (libs yycommonlib / audiosdk / newaudio) behind
 * YYMediaJniProxy, AudioRecordThread and AudioPlayThread; reached through the Robolectric shadows
 * beside it. It accepts the calls and keeps what reached it, reports the media-server connection
 * through onMsgCallBack, passes recorded 20 ms frames on to playback, computes the speaking state
 * (onLocalSpeakChange / onSpeakerChange) with the VAD config from the frames' level, and reports
 * that level to a mic test (onLocalSpeakVol). No codec, network or echo cancelling; the natives
 * it does not shadow do nothing (Robolectric returns 0, false or null for them).
 */
public class MediaEngine {
	private static volatile MediaEngine sCurrent;

	/** The engine that was last created or last started capture or playback */
	public static MediaEngine current() {
		return sCurrent;
	}

	private static final int FRAME_MS = 20;
	private static final int SPEAK_LEVEL = 3;

	private final YYMediaJniProxy mProxy;
	private final ArrayBlockingQueue<byte[]> mPlayQueue = new ArrayBlockingQueue<byte[]>(50);
	private long mNextCaptureDue = 0;

	public volatile int uid;
	public volatile int sid;
	public volatile byte[] cookie;
	public volatile int serverCount;
	public volatile boolean connected;
	public volatile boolean started;
	public volatile boolean paused;
	public volatile boolean mutedMe;
	public volatile boolean mutedPlayer;
	public volatile boolean speakerOn;
	public volatile boolean groupCall;
	public volatile boolean micTest;
	public volatile boolean audioLoop;
	public volatile int volumeLevel;
	public volatile int vadMaxOkSilence = 1200;
	public volatile int vadLeastEffective = 400;
	public volatile int voicedFramesPlayed;
	public volatile boolean speaking;
	private int mVoicedMs = 0;
	private int mSilentMs = 0;

	MediaEngine(YYMediaJniProxy proxy) {
		mProxy = proxy;
		sCurrent = this;
	}

	void makeCurrent() {
		sCurrent = this;
	}

	void release() {
		connected = false;
		mPlayQueue.clear();
	}

	void prepare(int myUid, int sessionId, byte[] key) {
		uid = myUid;
		sid = sessionId;
		cookie = key;
	}

	/** Reaches the media server when it knows the session and a server; the peer is there too. */
	void connect() {
		mProxy.onMsgCallBack(YYMediaJniProxy.MediaMsgCode.kMediaServerConnecting);
		if (sid == 0 || cookie == null || serverCount == 0) {
			mProxy.onMsgCallBack(YYMediaJniProxy.MediaMsgCode.kMediaServerConnectFail);
			return;
		}
		connected = true;
		mProxy.onMsgCallBack(YYMediaJniProxy.MediaMsgCode.kMediaServerConnected);
		mProxy.onMsgCallBack(YYMediaJniProxy.MediaMsgCode.kMediaPeerConnected);
	}

	void disconnect() {
		connected = false;
		setSpeaking(false);
	}

	private boolean sending() {
		return connected && started && !paused && !mutedMe;
	}

	/** One captured 16 kHz mono 16-bit frame; paced at real time like a microphone. */
	int captured(byte[] buf, int len) {
		long now = System.currentTimeMillis();
		if (mNextCaptureDue > now) {
			try {
				Thread.sleep(mNextCaptureDue - now);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mNextCaptureDue += FRAME_MS;
		} else {
			mNextCaptureDue = now + FRAME_MS;
		}
		int level = level(buf, len);
		if (micTest) {
			mProxy.onLocalSpeakVol(level);
		}
		boolean send = sending();
		if (send || audioLoop) {
			byte[] frame = new byte[len];
			System.arraycopy(buf, 0, frame, 0, len);
			while (!mPlayQueue.offer(frame)) {
				mPlayQueue.poll();
			}
		}
		vad(send && level >= SPEAK_LEVEL);
		return len;
	}

	/** 8 kHz frames are doubled to 16 kHz by repeating each sample. */
	int captured8k(byte[] buf, int len) {
		byte[] out = new byte[len * 2];
		for (int i = 0; i + 1 < len; i += 2) {
			out[i * 2] = out[i * 2 + 2] = buf[i];
			out[i * 2 + 1] = out[i * 2 + 3] = buf[i + 1];
		}
		return captured(out, out.length);
	}

	private void vad(boolean voiced) {
		if (voiced) {
			mVoicedMs += FRAME_MS;
			mSilentMs = 0;
			if (!speaking && mVoicedMs >= vadLeastEffective) {
				setSpeaking(true);
			}
		} else {
			mSilentMs += FRAME_MS;
			mVoicedMs = 0;
			if (speaking && mSilentMs >= vadMaxOkSilence) {
				setSpeaking(false);
			}
		}
	}

	private void setSpeaking(boolean now) {
		if (speaking == now) {
			return;
		}
		speaking = now;
		mProxy.onLocalSpeakChange(now ? 1 : 0);
		int[] ids = now ? new int[] { uid } : new int[0];
		mProxy.onSpeakerChange(ids, ids.length);
	}

	/** Percent of full scale, from the frame's RMS. */
	static int level(byte[] buf, int len) {
		long sum = 0;
		int n = len / 2;
		for (int i = 0; i < n; i++) {
			int s = (short) ((buf[2 * i] & 0xff) | (buf[2 * i + 1] << 8));
			sum += (long) s * s;
		}
		return n == 0 ? 0 : (int) (Math.sqrt((double) sum / n) * 100 / 32768);
	}

	/** Next frame for the speaker, waiting up to one frame; silence when none or muted. */
	int play(byte[] buf, int len, boolean wait) {
		byte[] frame = null;
		try {
			frame = wait ? mPlayQueue.poll(FRAME_MS, TimeUnit.MILLISECONDS) : mPlayQueue.poll();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (frame == null && !wait) {
			return 0;
		}
		java.util.Arrays.fill(buf, 0, Math.min(len, buf.length), (byte) 0);
		if (frame != null && !mutedPlayer && !paused) {
			System.arraycopy(frame, 0, buf, 0, Math.min(len, frame.length));
			voicedFramesPlayed++;
		}
		return len;
	}

	void clearPlayQueue() {
		mPlayQueue.clear();
	}
}
