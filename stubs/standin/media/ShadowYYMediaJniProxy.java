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
	protected void yymedia_set_debug_mode(boolean flag) { }
	@Implementation
	protected void yymedia_set_model_info(byte[] model) { }
	@Implementation
	protected void yymedia_set_conn_number(int number) { }
	@Implementation
	protected void yymedia_connect() { engine().connect(); }
	@Implementation
	protected void yymedia_disconnect() { engine().disconnect(); }
	@Implementation
	protected void yymedia_set_encoder_type(int type, boolean forceNew, int newPacketDuration) { }
	@Implementation
	protected void yymedia_start_capture() { engine().capturing = true; engine().makeCurrent(); }
	@Implementation
	protected void yymedia_stop_capture() { engine().capturing = false; }
	@Implementation
	protected void yymedia_switch_to_speaker(boolean flag) { engine().speakerOn = flag; }
	@Implementation
	protected void yymedia_play_ringtone(byte[] data, boolean looping) { engine().playRingtone(data, looping); }
	@Implementation
	protected void yymedia_stop_play_ringtone() { }
	@Implementation
	protected void yymedia_enable_mic_test(boolean flag) { engine().micTest = flag; }
	@Implementation
	protected int yymedia_enable_audio_loop(boolean flag) { engine().audioLoop = flag; return 0; }
	@Implementation
	protected void yymedia_set_vad_config(int maxOkSilence, int leastEffective) {
		engine().vadMaxOkSilence = maxOkSilence;
		engine().vadLeastEffective = leastEffective;
	}
	@Implementation
	protected void yymedia_add_dtmf_event(byte id) { }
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
	protected void yymedia_start() { engine().started = true; engine().makeCurrent(); }
	@Implementation
	protected void yymedia_stop() { engine().started = false; engine().clearPlayQueue(); }
	@Implementation
	protected void yymedia_setFixCompactHeader(boolean flag) { }
	@Implementation
	protected void yymedia_enable_send_double_voice(boolean flag) { }
	@Implementation
	protected void yymedia_update_localIp(int ip) { }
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
	protected void yymedia_update_peers_network_type(int peerID, int networkType) { }
	@Implementation
	protected void yymedia_set_is_group_call(boolean isGroupCall) { engine().groupCall = isGroupCall; }
	@Implementation
	protected byte[] yymedia_get_version() { return "1.0.0".getBytes(); }
	@Implementation
	protected byte[] yymedia_get_version_tag() { return "standin".getBytes(); }
	@Implementation
	protected int yymedia_get_version_code() { return 1; }
	@Implementation
	protected boolean yymedia_is_in_p2p_mode() { return false; }
	@Implementation
	protected void yymedia_set_volume_level(int level) { engine().volumeLevel = level; }
	@Implementation
	protected void yymedia_set_max_player_count(int count) { }
	@Implementation
	protected void yymedia_set_use_stereo_player(boolean flag) { }
	@Implementation
	protected void yymedia_set_is_caller(boolean caller) { engine().caller = caller; }
	@Implementation
	protected void yymedia_set_mic_volume(int volume) { engine().micVolume = volume; }
	@Implementation
	protected int yymedia_get_mic_volume() { return engine().micVolume; }
	@Implementation
	protected int yymedia_get_mic_min_volume() { return 0; }
	@Implementation
	protected int yymedia_get_mic_max_volume() { return 100; }
	@Implementation
	protected void yymedia_start_karaoke(String filePath) { engine().startKaraoke(filePath); }
	@Implementation
	protected void yymedia_pause_karaoke() { }
	@Implementation
	protected void yymedia_resume_karaoke() { }
	@Implementation
	protected void yymedia_stop_karaoke() { engine().stopKaraoke(); }
	@Implementation
	protected void yymedia_set_karaoke_volume(int volume) { }
	@Implementation
	protected int yymedia_get_karaoke_volume() { return 0; }
	@Implementation
	protected int yymedia_get_karaoke_min_volume() { return 0; }
	@Implementation
	protected int yymedia_get_karaoke_max_volume() { return 100; }
	@Implementation
	protected int yymedia_get_karaoke_current_play_position() { return 0; }
	@Implementation
	protected int yymedia_get_karaoke_file_duration() { return 0; }
	@Implementation
	protected void yymedia_set_local_vad_config(int maxOkSilence, int leastEffective) { }
	@Implementation
	protected int yymedia_get_bytes_write() { return (int) engine().bytesSent; }
	@Implementation
	protected int yymedia_get_bytes_read() { return (int) engine().bytesReceived; }
	@Implementation
	protected int yymedia_get_total_bytes_write() { return (int) engine().bytesSent; }
	@Implementation
	protected int yymedia_get_total_bytes_read() { return (int) engine().bytesReceived; }
	@Implementation
	protected int yymedia_get_bytes_write_per_second() { return 0; }
	@Implementation
	protected int yymedia_get_bytes_read_per_second() { return 0; }
	@Implementation
	protected void yymedia_stop_statistics() { }
	@Implementation
	protected void yymedia_start_audio_status_check() { }
	@Implementation
	protected void yymedia_stop_audio_status_check() { }
	@Implementation
	protected void yymedia_set_jitter_config(int initDelay, int minDelay, int maxDelay, int id) { }
	@Implementation
	protected void yymedia_set_call_accepted(boolean accepted) { }
	@Implementation
	protected boolean yymedia_is_rs_enable() { return engine().rs; }
	@Implementation
	protected void yymedia_enable_p2p(boolean isCallerP2P, boolean isCalleeP2P) { engine().p2p = isCallerP2P; }
	@Implementation
	protected int yymedia_get_voice_broken_count() { return 0; }
	@Implementation
	protected int yymedia_get_voice_broken_time() { return 0; }
	@Implementation
	protected int yymedia_get_rtt() { return 0; }
	@Implementation
	protected int yymedia_get_rttMs() { return 0; }
	@Implementation
	protected int yymedia_get_rttRs() { return 0; }
	@Implementation
	protected int yymedia_get_play_loss_rate() { return 0; }
	@Implementation
	protected int yymedia_get_statistics_data_by_type(int type) {
		switch (type) {
		case 0: return engine().framesCaptured;
		case 1: return (int) engine().bytesSent;
		case 3: return (int) engine().bytesReceived;
		case 14: return engine().framesPlayed;
		default: return 0;
		}
	}
	@Implementation
	protected void yymedia_enable_peer_alive_check(boolean needCheck, int purpose) { }
	@Implementation
	protected void yymedia_enable_compact_voice_header(boolean enable) { }
	@Implementation
	protected static void yymedia_set_build_info(int proto, String product, String model, boolean beta, String tag) {
		MediaEngine.buildVersion = proto;
		MediaEngine.buildProduct = product;
	}
	@Implementation
	protected void yymedia_enable_agc(boolean isOpen) { }
	@Implementation
	protected static void yymedia_set_proxy_info(boolean isUseProxy, int ip, short port) {
		MediaEngine.proxyEnabled = isUseProxy;
		MediaEngine.proxyIp = ip;
		MediaEngine.proxyPort = port;
	}
	@Implementation
	protected static void yymedia_set_proxy_auth_name(boolean isUseProxy, String name, String passwd) { }
	@Implementation
	protected void yymedia_enable_multiframe_switch(boolean isOpen) { }
	@Implementation
	protected void yymedia_enable_app_cong_avoid(boolean enable) { }
	@Implementation
	protected void yymedia_get_audio_send_stat(int[] retdata) {
		if (retdata.length > 0) retdata[0] = engine().framesCaptured;
	}
	@Implementation
	protected void yymedia_get_audio_play_stat(int[] retdata) {
		if (retdata.length > 0) retdata[0] = engine().framesPlayed;
	}
	@Implementation
	protected void yymedia_enable_app_rs(boolean enable) { engine().rs = enable; }
	@Implementation
	protected void yymedia_enable_voip_call(boolean enable) { }
}
