/*
 * Hands each shadowed native of YYMediaJniProxy to one MediaEngine per proxy, made on first use
 * with the real proxy for callbacks. Start and start_capture make it current for the capture and
 * render shadows, and many calls only set its flags.
 */
package standin.media;

import com.lorlator.mobile.mediasdk.YYMediaJniProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the natives of YYMediaJniProxy (the native audio engine): a Robolectric shadow,
 * listed in robolectric.properties, that hands each native to a MediaEngine.
 */
@Implements(value = YYMediaJniProxy.class, isInAndroidSdk = false)
public class ShadowYYMediaJniProxy {
	@RealObject
	private YYMediaJniProxy mReal;
	private MediaEngine e;

	private MediaEngine engine() {
		if (e == null) {
			e = new MediaEngine(mReal);
		}
		return e;
	}

	@Implementation
	protected void yymedia_createSdkIns() { engine(); }
	@Implementation
	protected void yymedia_releaseSdkIns() { engine().release(); }
	@Implementation
	protected void yymedia_connect() { engine().connect(); }
	@Implementation
	protected void yymedia_disconnect() { engine().disconnect(); }
	@Implementation
	protected void yymedia_start_capture() { engine().makeCurrent(); }
	@Implementation
	protected void yymedia_switch_to_speaker(boolean flag) { engine().speakerOn = flag; }
	@Implementation
	protected void yymedia_enable_mic_test(boolean flag) { engine().micTest = flag; }
	@Implementation
	protected int yymedia_enable_audio_loop(boolean flag) {
		engine().audioLoop = flag;
		return 0;
	}
	@Implementation
	protected void yymedia_set_vad_config(int maxOkSilence, int leastEffective) {
		engine().vadMaxOkSilence = maxOkSilence;
		engine().vadLeastEffective = leastEffective;
	}
	@Implementation
	protected void yymedia_mute_me(boolean mute) { engine().mutedMe = mute; }
	@Implementation
	protected void yymedia_mute_player(boolean mute) { engine().mutedPlayer = mute; }
	@Implementation
	protected void yymedia_prepare(int publicIP, int localIP, int startChannelNo, byte[] mediaKey, int myPeerID,
			int sessionID, byte callMode, int[] peerIDs, short[][] codecs, short[][] codecSrcs) {
		engine().prepare(myPeerID, sessionID, mediaKey);
	}
	@Implementation
	protected void yymedia_start() {
		engine().started = true;
		engine().makeCurrent();
	}
	@Implementation
	protected void yymedia_stop() {
		engine().started = false;
		engine().clearPlayQueue();
	}
	@Implementation
	protected void yymedia_update_ms(int[] svrId, short[][] ips, short[][] ports) { engine().serverCount = svrId.length; }
	@Implementation
	protected void yymedia_pause_media() { engine().paused = true; }
	@Implementation
	protected void yymedia_resume_media() { engine().paused = false; }
	@Implementation
	protected void yymedia_pause_media_from_server(int appID, int sessionID, int[] ids, int[] sessions) { engine().paused = true; }
	@Implementation
	protected void yymedia_resume_media_from_server(int appID, int sessionID, int[] ids, int[] sessions) { engine().paused = false; }
	@Implementation
	protected void yymedia_set_is_group_call(boolean isGroupCall) { engine().groupCall = isGroupCall; }
	@Implementation
	protected void yymedia_set_volume_level(int level) { engine().volumeLevel = level; }
}
