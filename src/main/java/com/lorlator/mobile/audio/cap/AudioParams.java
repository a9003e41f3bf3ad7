package com.lorlator.mobile.audio.cap;

import com.lorlator.mobile.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Audio parameters shared by the record and play threads and the device manager. Index 20 is the
 * low-delay setting in ms, 21 the AEC system delay in ms, 22 the playback buffer and 23 the
 * record buffer, both in 20 ms frames. The server's call config sets index i with key
 * KEY_BASE + i (mMap).
 */
public class AudioParams {
    private static final String TAG = "yy-media";
    public static final int PARAM_COUNT = 32;
    public static final int KEY_BASE = 300;
    public static final int IDX_LOW_DELAY = 20;
    private static final int IDX_SYS_DELAY = 21;
    public static final int IDX_PLAY_BUFF = 22;
    public static final int IDX_RECORD_BUFF = 23;

    public static Map<Integer, Integer> mMap = new HashMap<Integer, Integer>();
    static {
        for (int i = 0; i < PARAM_COUNT; i++) {
            mMap.put(KEY_BASE + i, i);
        }
    }

    private static AudioParams sInstance = null;

    private final int[] mParams = new int[PARAM_COUNT];
    private int mAudioOutRoute = 0;
    private int mExtraVol = 0;

    public static synchronized void init() {
        if (sInstance == null) {
            sInstance = new AudioParams();
        }
    }

    public static synchronized AudioParams inst() {
        return sInstance;
    }

    private AudioParams() {
        mParams[IDX_LOW_DELAY] = 0;
        mParams[IDX_SYS_DELAY] = 100;
        mParams[IDX_PLAY_BUFF] = 8;
        mParams[IDX_RECORD_BUFF] = 4;
    }

    public synchronized int getParamsFromIndex(int index) {
        return index >= 0 && index < PARAM_COUNT ? mParams[index] : 0;
    }

    public synchronized void setParamsFromIndex(int index, int value) {
        if (index < 0 || index >= PARAM_COUNT) {
            return;
        }
        // buffers are at least one frame
        if ((index == IDX_PLAY_BUFF || index == IDX_RECORD_BUFF) && value < 1) {
            value = 1;
        }
        mParams[index] = value;
    }

    /** which: 0 EC mode, 1 noise environment. */
    public void setAecModeConfig(int which, int value) {
    }

    public void setUseOpensl(boolean use) {
    }

    public void updateRecorderReadTime(long time) {
    }

    public void updatePlayerWriteTime(long time) {
    }

    /** The AEC system delay; 0 or less means it is not usable. */
    public synchronized int checkAudioParamsAecDelay() {
        return mParams[IDX_SYS_DELAY];
    }

    public synchronized void clearLowDelaySetting() {
        mParams[IDX_LOW_DELAY] = 0;
    }

    /** 0 earpiece, 1 speaker, 2 Bluetooth SCO, 3 wired headset. */
    public synchronized void changeAudioOutRoute(int route) {
        Log.i(TAG, "[AudioParams]audio out route " + mAudioOutRoute + " -> " + route);
        mAudioOutRoute = route;
    }

    public synchronized void resetExtraVol() {
        mExtraVol = 0;
    }

    public void changeSystemVol(int vol) {
    }

    public synchronized int getExtraVol() {
        return mExtraVol;
    }

    public synchronized void setExtraVol(int vol) {
        mExtraVol = vol;
    }

    /** -1 unknown, 0 none, 1 without mic, 2 with mic. */
    public void setHeadsetStatus(int status) {
    }
}
