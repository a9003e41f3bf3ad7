/*
 * Runs the media engine as a bound Android service that in-process clients reach through
 * LocalBinder.getService. onCreate loads the native modules, sets global SDK configuration and
 * volume limits, then builds an AudioDeviceManager and a YYMediaInterface. Most public methods
 * forward straight to the interface, and a few also adjust AudioManager or the device manager.
 * Both delegates exist only between onCreate and onDestroy. Karaoke and ringtone callbacks go
 * through inner adapter classes, which read the client listener fields at callback time.
 */
package com.lorlator.mobile.mediasdk;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.lorlator.mobile.audio.AudioDeviceManager;
import com.lorlator.mobile.audio.ModelAudioProfiles;
import com.lorlator.mobile.audio.LorlaTorData;
import com.lorlator.mobile.audio.cap.AudioParams;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.media.utils.Utils;
import com.lorlator.mobile.util.CPUFeatures;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.NetworkUtil;
import com.lorlator.mobile.util.SdkEnvironment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class YYMediaService extends Service {

    private static final String TAG = "yy-media";

    /**
     * Handed to every client in onBind; because it returns the service object itself, only clients
     * in the same process can use it.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Created in onCreate and set to null in onDestroy; nearly every public method dereferences it
     * without a check, so those methods must only be called while the service is alive.
     */
    private YYMediaInterface mMediaInterface;

    /**
     * Holds the last isVoiceSplit value passed to setEncoderType, read back by isVoiceSplited.
     */
    private boolean isVoiceSplit = false;

    /**
     * Created in onCreate and nulled in onDestroy; only the loudspeaker stream methods near the
     * end of the class check it for null before use.
     */
    private AudioDeviceManager mADM = null;

    /**
     * One adapter instance reused for every startKaraoke call; it looks up
     * mKaraokePlayerStatusListener when each event fires, so a listener set later still receives
     * events for a karaoke track that is already playing.
     */
    private KaraokePlayerListener mKaraokePlayerListener = new KaraokePlayerListener();
    /**
     * Created only when playRingtone receives a non-null listener; otherwise whatever instance is
     * already here is passed on unchanged.
     */
    private PlayRingtoneListener mPlayRingtoneListener;
    private YYMedia.onKaraokePlayerStatusListener mKaraokePlayerStatusListener;
    private YYMedia.onRingtoneCompletionListener mRingtoneCompleteListener;

    /**
     * Parameter lists used to look up setForeground(boolean), startForeground(int, Notification)
     * and stopForeground(boolean) by reflection in initForeground.
     */
    private static final Class<?>[] mSetForegroundSignature = new Class[] {
            boolean.class};
    private static final Class<?>[] mStartForegroundSignature = new Class[] {
            int.class, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class[] {
            boolean.class};

    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * True from switchToCallMode(true) until the next switchToCallMode(false), so the audio mode
     * is restored to MODE_NORMAL at most once per call-mode entry.
     */
    private AtomicBoolean mIsCallModeSet = new AtomicBoolean(false);
    /**
     * Argument arrays reused for each reflective call; each slot is overwritten just before
     * invokeMethod runs.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    @Override
    public void onCreate() {
        super.onCreate();
        // Only on API levels below 18 do the reflective lookup and foreground entry run; on 18 and
        // above the service is not put in the foreground here.
        if (Build.VERSION.SDK_INT < 18) {
            initForeground();
            startForegroundCompat();
        }

        // An UnsatisfiedLinkError from the native loads is logged and swallowed, so creation goes
        // on and the configuration below still runs.
        try {
            CPUFeatures.init(this);

            YYMedia.initModule(this);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "### load library failed in YYMediaService!!!", e);
        }
        SdkConfig.Init();
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int sysMaxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume ceiling is the music stream's maximum plus extra steps; for a stream maximum
        // of 15 the level becomes 15 + YYMediaInterface.EXTRA_VOL_STEPS.
        SdkConfig.instance().setMaxVolumeLevel(sysMaxVol + YYMediaInterface.EXTRA_VOL_STEPS);

        LorlaTorData.init(this);
        AudioParams.init();
        SdkEnvironment.CONFIG.init();

        // The device manager and media interface are built last, after all of the static
        // configuration calls above.
        mADM = new AudioDeviceManager(this);

        mMediaInterface = new YYMediaInterface(this);
        mMediaInterface.onCreate();
        Log.i(TAG, "[YYMediaService]created.");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "[YYMediaService]destroying..");
        super.onDestroy();
        // Global SDK configuration is released first, then the media interface and device manager
        // are torn down and their fields cleared, and finally the data loaded in onCreate is
        // released.
        SdkConfig.DeInit();
        mMediaInterface.onDestroy();
        mMediaInterface = null;
        mADM.onDestroy();
        mADM = null;
        LorlaTorData.release();
        Log.i(TAG, "[YYMediaService]destroyed.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "[YYMediaService]on bind by yymedia client.");
        return mBinder;
    }

    /**
     * Returns the enclosing service object directly; getService is package-private, so only
     * callers in this package can reach the service through it.
     */
    public class LocalBinder extends Binder {
        YYMediaService getService() {
            return YYMediaService.this;
        }
    }

    public void prepare(int uid, int sid, int asid, byte[] cookie, int cookieday,
        int clientversion) {
        // The network type is read when prepare is called and narrowed to a byte for the
        // interface.
        mMediaInterface.prepare(uid, sid, asid, cookie, cookieday, clientversion,
            (byte)Utils.getMyNetworkType(this));
        Log.e("yy-audio", "[yyservice]set login info");
    }

    public void connect() {
        Log.d("yy-audio", "[yyservice]audio client connecting.");
        mMediaInterface.connect();
    }

    public void networkOP(int type, List<IPInfo> list) {
        mMediaInterface.networkOP(type, list);
    }

    public void disconnect() {
        Log.e("yy-audio", "[yyservice]audio client disconnecting.");
        mMediaInterface.disconnect();
    }

    public void startMedia() {
        Log.e("yy-audio", "[yyservice]startMedia.");

        // Before starting, the local network type is re-read and the local IP refreshed. The
        // remote type is whatever updatePeersNetworkType last stored, or its reset value if
        // stopMedia has run since.
        SdkEnvironment.localNetType = Utils.getMyNetworkType(this);
        mMediaInterface.updatePeersNetworkType(SdkEnvironment.localNetType, SdkEnvironment.remoteNetType);
        mMediaInterface.updateLocalIp(NetworkUtil.refreshAndGetLocalIp());
        mMediaInterface.startMedia();
    }

    public void stopMedia() {
        Log.e("yy-audio", "[yyservice]stopMedia.");
        mMediaInterface.stopMedia();

        // After stopping, the cached IP and the shared environment are cleared so the next
        // startMedia reads fresh values.
        NetworkUtil.clearCachedLocalIp();
        SdkEnvironment.reset();
    }

    public void startRecord() {
        mMediaInterface.startRecord();
    }

    public void stopRecord() {
        mMediaInterface.stopRecord();
    }

    public void setKaraokePlayerStatusListener(YYMedia.onKaraokePlayerStatusListener listener){
        mKaraokePlayerStatusListener = listener;
    }

    public void startKaraoke(String file){
        mMediaInterface.startKaraoke(file);
        // The adapter is attached after the start call on every start, and it always forwards to
        // the current status-listener field.
        mMediaInterface.setKaraokePlayerListener(mKaraokePlayerListener);
    }

    public void stopKaraoke(){
        mMediaInterface.stopKaraoke();
    }

    public void pauseKaraoke(){
        mMediaInterface.pauseKaraoke();
    }

    public void resumeKaraoke(){
        mMediaInterface.resumeKaraoke();
    }

    public int getKaraokeFileDuration(){
        return mMediaInterface.getKaraokeFileDuration();
    }

    public int getKaraokeCurrentPlayPosition(){
        return mMediaInterface.getKaraokeCurrentPlayPosition();
    }

    public void setKaraokeVolume(int vol) {
        mMediaInterface.setKaraokeVolume(vol);
    }

    public int getKaraokeVolume() {
        return mMediaInterface.getKaraokeVolume();
    }

    public void setMicVolume(int vol){
        mMediaInterface.setMicVolume(vol);
    }

    public int getMicVolume() {
        return mMediaInterface.getMicVolume();
    }

    public int getMicMinVolume() {
        return mMediaInterface.getMicMinVolume();
    }

    public int getMicMaxVolume() {
        return mMediaInterface.getMicMaxVolume();
    }

    public int getKaraokeMinVolume(){
        return mMediaInterface.getKaraokeMinVolume();
    }

    public int getKaraokeMaxVolume(){
        return mMediaInterface.getKaraokeMaxVolume();
    }

    public void stopStatistics() {
        mMediaInterface.stopStatistics();
    }

    public void muteMe(boolean mute) {
        mMediaInterface.muteMe(mute);
    }

    public void mutePlayer(boolean mute) {
        mMediaInterface.mutePlayer(mute);
    }

    public void setCallAccepted(boolean accepted) {
        mMediaInterface.setCallAccepted(accepted);
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // When the call is accepted, the device manager's play stream is made solo, silencing
        // other streams; declining removes the solo state from that same stream.
        if (accepted) {
            am.setStreamSolo(mADM.getPlayStream(), true);
        } else {
            am.setStreamSolo(mADM.getPlayStream(), false);
        }
    }

    public void pauseMediaFromServer(int coreType, int playerType, int[] idList, int[] typeList) {
        mMediaInterface.pauseMediaFromServer(coreType, playerType, idList, typeList);
    }

    public void resumeMediaFromServer(int coreType, int playerType, int[] idList, int[] typeList) {
        mMediaInterface.resumeMediaFromServer(coreType, playerType, idList, typeList);
    }

    public void pauseMedia() {
        mMediaInterface.pauseMedia();
    }

    public void resumeMedia() {
        mMediaInterface.resumeMedia();
    }

    public void enableAGC(boolean enabled, int level) {
        mMediaInterface.enableAGC(enabled, level);
    }

    public void setVolLevel(int level){
        mMediaInterface.setVolLevel(level);
    }

    public void changeSystemVol(int level){
        // Sets the level in the media interface and applies the same level to the actual play
        // stream volume through the device manager.
        mMediaInterface.changeSystemVol(level);
        mADM.setPlayStreamVolume(level);
    }

    public int adjustSystemVol(boolean louder, boolean extra){
        // The device stream is adjusted first; the returned value comes only from the media
        // interface.
        mADM.adjustPlayStreamVolume(louder, extra);
        return mMediaInterface.adjustSystemVol(louder, extra);
    }

    public int getExtraVolPercentage(){
        return mMediaInterface.getExtraVolPercentage();
    }

    public int getSysVolPercentage(){
        return mMediaInterface.getSysVolPercentage();
    }

    public void startAudioStatusCheck() {
        mMediaInterface.startAudioStatusCheck();
    }

    public void stopAudioStatusCheck() {
        mMediaInterface.stopAudioStatusCheck();
    }

    public void setBufferSize(int minBufFill, int maxBufSize) {
        mMediaInterface.setBufferSize(minBufFill, maxBufSize);
    }

    public void setJBMaxDelay(int maxDelay) {
        mMediaInterface.setJBMaxDelay(maxDelay);
    }

    public void setJBMinDelay(int minDelay) {
        mMediaInterface.setJBMinDelay(minDelay);
    }

    public void setJBDiscardFrameThreshold(int threshold) {
    }

    public void setStereoPlayer(boolean stereo){
        mMediaInterface.setStereoPlayer(stereo);
    }

    //  player max count.
    public void setPlayerMaxCount(int nCount){
        mMediaInterface.setPlayerMaxCount(nCount);
    }

    public boolean setEncoderType(int encoderType, int sampleRate, boolean isVoiceSplit,
            int framePerPack,
            boolean variableBandwidth, int maxBandwidthInBps) {
        // The split flag is stored before forwarding. Frames per pack are also written to
        // SdkConfig, but only when voice split is on. The method returns true unconditionally.
        this.isVoiceSplit = isVoiceSplit;
        mMediaInterface.setEncoderType(encoderType, sampleRate, isVoiceSplit, framePerPack,
            variableBandwidth, maxBandwidthInBps);
        if (isVoiceSplit) {
            SdkConfig.instance().setFrameNumInVoiceEx(framePerPack);
        }
        return true;
    }

    public void setSoundTouchEffect(boolean turnOn, float tempo) {
    }

    /**
     * Returns true unconditionally, whatever the interface does with the count.
     */
    public boolean setConnectionNumber(int connectNum) {
        mMediaInterface.setConnectionNumber(connectNum);
        return true;
    }

    public void enableSendDoubleVoice(boolean enable) {
        mMediaInterface.enableSendDoubleVoice(enable);
    }

    public void enableRecordToFile(boolean enable) {
        mMediaInterface.enableRecordToFile(enable);
    }

    public void setVadConfig(int msec, int count) {
        mMediaInterface.setVadConfig(msec, count);
    }

    public void setLocalVadConfig(int msec, int count) {
        mMediaInterface.setLocalVadConfig(msec, count);
    }

    public void enablePeerAliveCheck(boolean enable) {
        mMediaInterface.enablePeerAliveCheck(enable);
    }

    public void setPeerAliveThreshold(int msec) {
        mMediaInterface.setPeerAliveThreshold(msec);
    }

    public void enableCompactVoiceHeader(boolean enable) {
        mMediaInterface.enableCompactVoiceHeader(enable);
    }

    public void enableCompactVoiceFEC(boolean enable) {
    }

    public void enableAudioLoop(boolean enable) {
        mMediaInterface.enableAudioLoop(enable);
    }

    public void enableYYCallRS(boolean enable){
        // The flag is written to SdkConfig, which isYYCallRSEnabled reads back, and is also
        // forwarded to the interface; isAudioRSEnable, by contrast, asks the interface.
        SdkConfig.instance().setYYCallRSEnable(enable);
        mMediaInterface.enableYYCallAudioRS(enable);
    }

    public void enableVoipCall(boolean enable) {
        mMediaInterface.enableVoipCall(enable);
    }

    public boolean isYYCallRSEnabled(){
        return SdkConfig.instance().isYYCallRSEnable();
    }

    public boolean isAudioRSEnable(){
        return mMediaInterface.isAudioRSEnable();
    }

    public void enableMultiFrameSwitch(boolean enable) {
        mMediaInterface.enableMultiFrameSwitch(enable);
    }

    public void enableCongAvoid(boolean enable) {
        mMediaInterface.enableCongAvoid(enable);
    }

    public void enableAEC(boolean enable) {
        mMediaInterface.enableAEC(enable);
    }

    public void enableNearendAudioProcessing(boolean enable) {
        mMediaInterface.enableNearendAudioProcessing(enable);
    }

    public void setAecMRoutingMode(int mode){
        mMediaInterface.setAecMRoutingMode(mode);
    }

    public void setRecoverCountThreshold(int count) {
    }

    public void setIsCaller(boolean isCaller){
        // The caller role is sent to the media interface and to the device manager.
        mMediaInterface.setIsCaller(isCaller);
        mADM.setIsCaller(isCaller);
    }

    public void setIsGroupCall(boolean isGroupCall){
        mMediaInterface.setIsGroupCall(isGroupCall);
    }

    public void enableP2p(boolean isTryP2pConnect, boolean startFromAccepted){
        mMediaInterface.enableP2p(isTryP2pConnect, startFromAccepted);
    }

    public boolean isInP2pMode(){
        return mMediaInterface.isInP2pMode();
    }

    public void changeSpeakerType() {
        // The media interface switches first, then the device manager switches its own speaker
        // type.
        mMediaInterface.changeSpeakerType();
        mADM.changeSpeakerType();
    }

    public void setMediaReadyListener(YYMedia.OnMediaConnectionStatusListener listener){
        mMediaInterface.setMediaReadyListener(listener);
    }

    public void setOnSpeakerChangeListener(
            YYMedia.OnSpeakerChangeListener onSpeakerChangeListener){
        mMediaInterface.setOnSpeakerChangeListener(onSpeakerChangeListener);
    }

    public void setLocalSpeakChangeListener(YYMedia.LocalSpeakChangeListener listener) {
        mMediaInterface.setLocalSpeakChangeListener(listener);
    }

    public void setLocalSpeakVolListener(YYMedia.LocalSpeakVolListener listener) {
        mMediaInterface.setLocalSpeakVolListener(listener);
    }

    public void setCallConfig(int[] keys, int[] values) {
        mMediaInterface.setCallConfig(keys, values);
    }

    public void enableMicTest(boolean enable) {
        mMediaInterface.enableMicTest(enable);
    }

    public int getMissingRate() {
        return mMediaInterface.getMissingRate();
    }

    public int getBytesRead() {
        return mMediaInterface.getBytesRead();
    }

    public int getBytesWrite() {
        return mMediaInterface.getBytesWrite();
    }

    public int getBytesReadPerSecond() {
        return mMediaInterface.getBytesReadPerSecond();
    }

    public int getBytesWritePerSecond() {
        return mMediaInterface.getBytesWritePerSecond();
    }

    public long getTotalBytesRead() {
        return mMediaInterface.getTotalBytesRead();
    }

    public long getTotalBytesWrite() {
        return mMediaInterface.getTotalBytesWrite();
    }

    public void updatePeersNetworkType(int myNetType, int peerNetType){
        // Stores both types in the shared SdkEnvironment fields, so a later startMedia reuses
        // remoteNetType, then pushes both types and a refreshed local IP to the interface.
        SdkEnvironment.localNetType = myNetType;
        SdkEnvironment.remoteNetType = peerNetType;
        mMediaInterface.updatePeersNetworkType(myNetType, peerNetType);
        mMediaInterface.updateLocalIp(NetworkUtil.refreshAndGetLocalIp());
    }

    public int getRTT() {
        return mMediaInterface.getRTT();
    }

    public int getRTTMS() {
        return mMediaInterface.getRTTMS();
    }

    public int getRTTRS() {
        return mMediaInterface.getRTTRS();
    }

    public void getAudioPlayStat(int[] stat) {
        // The caller allocates stat, and the interface fills it in place; the same holds for
        // getAudioSendStat.
        mMediaInterface.getAudioPlayStat(stat);
    }

    public void getAudioSendStat(int[] stat) {
        mMediaInterface.getAudioSendStat(stat);
    }

    public int getVoiceBrokenTime() {
        return mMediaInterface.getVoiceBrokenTime();
    }

    public int getVoiceBrokenCount() {
        return mMediaInterface.getVoiceBrokenCount();
    }

    public void setDebugMode(boolean enable) {
        mMediaInterface.setDebugMode(enable);
    }

    public void setStatEventListener(YYMedia.StatEventListener listener) {
        mMediaInterface.setStatEventListener(listener);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void switchToCallMode(boolean inCallMode) {
        if (inCallMode) {
            mIsCallModeSet.set(true);
            // Mode choice for entering a call: a profile wanting communication mode gets
            // MODE_IN_COMMUNICATION on Honeycomb or later and MODE_IN_CALL below that; a profile
            // wanting call mode gets MODE_IN_CALL; any other profile gets MODE_NORMAL. The flag is
            // set in every case.
            if (ModelAudioProfiles.useModeInCommunication()) {
                AudioManager auMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    auMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
                } else {
                    auMgr.setMode(AudioManager.MODE_IN_CALL);
                }
            } else if (ModelAudioProfiles.useModeInCall()) {
                AudioManager auMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                auMgr.setMode(AudioManager.MODE_IN_CALL);
            } else {
                AudioManager auMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                auMgr.setMode(AudioManager.MODE_NORMAL);
            }
        } else {
            // getAndSet clears the flag and reports whether it was set, so two
            // switchToCallMode(false) calls in a row reset the mode only once.
            if (mIsCallModeSet.getAndSet(false)) {
                AudioManager auMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                auMgr.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }

    public void playRingtone(byte[] pcm,
                             YYMedia.onRingtoneCompletionListener listener,
                             boolean isLoop) {
        // The client listener is stored even when null; the adapter checks it again when
        // completion fires.
        mRingtoneCompleteListener = listener;
        if (mRingtoneCompleteListener != null) {
            mPlayRingtoneListener = new PlayRingtoneListener();
        }
        mMediaInterface.playRingtone(pcm, mPlayRingtoneListener, isLoop);
    }

    public void stopPlayRingtone() {
        mMediaInterface.stopPlayRingtone();
    }

    public void addDtmfEvent(byte event) {
        mMediaInterface.addDtmfEvent(event);
    }

    public void fixCompactHeader(boolean fix) {
        mMediaInterface.fixCompactHeader(fix);
    }

    /**
     * Enters the foreground via startForeground when it is available, otherwise
     * falls back to setForeground; both are called through reflection.
     */
    protected void startForegroundCompat() {
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(1024);
            mStartForegroundArgs[1] = new Notification();
            invokeMethod(mStartForeground, mStartForegroundArgs);
            return;
        }

        mSetForegroundArgs[0] = Boolean.TRUE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }

    /**
     * Mirrors startForegroundCompat: it passes true to stopForeground, which also removes the
     * notification, or otherwise calls setForeground(false).
     */
    protected void stopForegroundCompat() {
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
            return;
        }

        mSetForegroundArgs[0] = Boolean.FALSE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }

    /**
     * If either modern method is missing, both are set to null and setForeground is looked up
     * instead; if that fails too, the error is only logged.
     */
    private void initForeground() {
        try {
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            mStopForeground = mStartForeground = null;
            Log.e("yy-biz", "", e);
            try {
                mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
            } catch (NoSuchMethodException e2) {
                Log.e("yy-biz", "", e2);
            }
        }
    }

    /**
     * Invokes the method on this service; invocation and access errors are logged and not
     * rethrown, so the caller keeps going.
     */
    private void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            Log.e("yy-biz", "invokeMethod", e);
        } catch (IllegalAccessException e) {
            Log.e("yy-biz", "invokeMethod", e);
        }
    }

    public void setUseStreamMusicWhenLoudspeakerIsOn() {
        if (null != mADM) {
            mADM.setUseStreamMusicWhenLoudspeakerIsOn();
        }
    }

    public void setUseStreamVoiceCallWhenLoudspeakerIsOn() {
        if (null != mADM) {
            mADM.setUseStreamVoiceCallWhenLoudspeakerIsOn();
        }
    }

    public boolean isUsingStreamMusicWhenLoudspeakerIsOn() {
        if (null != mADM) {
            return mADM.isUsingStreamMusicWhenLoudspeakerIsOn();
        } else {
            // Once the device manager is gone, the answer comes from the global configuration flag
            // instead.
            return SdkEnvironment.CONFIG.audioTrackUseStreamMusic;
        }
    }

    public int getAudioStatByType(int type) {
        return mMediaInterface.getAudioStatByType(type);
    }

    public boolean isVoiceSplited() {
        return isVoiceSplit;
    }

    /**
     * Forwards native karaoke events to the client listener field when it is set; events are
     * dropped while it is null.
     */
    private class KaraokePlayerListener implements IKaraokePlayerListener {
        @Override
        public void onStart(int timeMs) {
            if (mKaraokePlayerStatusListener != null) {
                mKaraokePlayerStatusListener.onStart(timeMs);
            }
        }

        @Override
        public void onStop(int playCompleteType) {
            if (mKaraokePlayerStatusListener != null) {
                mKaraokePlayerStatusListener.onStop(playCompleteType);
            }
        }
    }

    /**
     * Forwards ringtone completion to the client listener field current at that moment, or drops
     * it if that field is null.
     */
    private class PlayRingtoneListener implements IRingtoneCompletionListener {
        @Override
        public void onCompletion() {
            if (mRingtoneCompleteListener != null) {
                mRingtoneCompleteListener.onCompletion();
            }
        }
    }

    /**
     * Implemented by the adapter classes above and passed to the media interface.
     */
    public interface IKaraokePlayerListener {
        void onStart(int fileLengthInMs);
        void onStop(int closingReason);
    }

    public interface IRingtoneCompletionListener {
        void onCompletion();
    }
}
