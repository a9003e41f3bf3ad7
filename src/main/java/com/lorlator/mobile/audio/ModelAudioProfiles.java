/*
 * Chooses per-device audio settings for calls. It combines server values in SdkEnvironment.CONFIG
 * with hard-coded sets of Build.MODEL strings, which are filled in the static initializer. Each
 * query reads the current model and config on every call. Where both a config value and a model
 * list apply, the config is checked first. Where two model lists conflict, the negative one (mono,
 * no stream music) wins over its positive partner. Two methods decode per-index settings that are
 * packed as 2-bit fields in one int.
 */
package com.lorlator.mobile.audio;

import android.os.Build;
import android.util.Log;

import com.lorlator.mobile.util.SdkEnvironment;

import java.util.HashMap;
import java.util.HashSet;

public class ModelAudioProfiles {
    private static final String TAG = "ModelAudioProfiles";

    /**
     * The model sets are matched by exact, case-sensitive equality against Build.MODEL, and one
     * model may appear in several sets. For example, "Coolpad 9976A" is in both MODE_IN_CALL sets
     * and in the ringing speakerphone set.
     */
    public static final HashSet<String> MODELS_CALL_MODE_IN_CALL = new HashSet<String>();
    public static final HashSet<String> MODELS_RING_MODE_IN_CALL = new HashSet<String>();
    public static final HashSet<String> MODELS_MODE_IN_COMMUNICATION = new HashSet<String>();
    public static final HashSet<String> MODELS_MODE_NORMAL = new HashSet<String>();
    public static final HashSet<String> MODELS_SPEAKER_STREAM_MUSIC = new HashSet<String>();
    public static final HashSet<String> MODELS_SPEAKER_NO_STREAM_MUSIC = new HashSet<String>();
    public static final HashSet<String> MODELS_HEADPHONE_STREAM_MUSIC = new HashSet<String>();
    public static final HashSet<String> MODELS_CHANNEL_STEREO = new HashSet<String>();
    public static final HashSet<String> MODELS_CHANNEL_MONO = new HashSet<String>();
    public static final HashSet<String> MODELS_MIC_VOICE_COMMUNICATION = new HashSet<String>();
    public static final HashSet<String> MODELS_MIC_VOICE_CALL = new HashSet<String>();
    public static final HashSet<String> MODELS_RING_SPEAKERPHONE_ON = new HashSet<String>();
    public static final HashSet<String> MODELS_RESET_RECORDER_ON_AUDIOTRACK_UP = new HashSet<String>();
    public static final HashSet<String> MODELS_AUDIO_ENABLE_TRAFFIC_SHAPER = new HashSet<String>();
    /**
     * These map a model name to a packed int that getRecorderChannelIdx and
     * getAudioRecordMicConfig read. An entry here is used only when no earlier source in those
     * methods applies.
     */
    public static final HashMap<String, Integer> MODELS_RECORD_CHANNEL_CONFIG = new HashMap<String, Integer>();
    public static final HashMap<String, Integer> MODELS_RECORD_MIC_TYPE = new HashMap<String, Integer>();


    static {
        MODELS_CALL_MODE_IN_CALL.add("Coolpad 9976A");
        MODELS_CALL_MODE_IN_CALL.add("HS-EG939");
        MODELS_CALL_MODE_IN_CALL.add("SCH-N719");
        
        MODELS_SPEAKER_NO_STREAM_MUSIC.add("GT-I9152");
        MODELS_SPEAKER_STREAM_MUSIC.add("vivo X1S");
        MODELS_SPEAKER_STREAM_MUSIC.add("HM NOTE 1W");
        MODELS_SPEAKER_STREAM_MUSIC.add("vivo X1St");
        
        MODELS_CHANNEL_STEREO.add("HUAWEI P6-U06");
        MODELS_CHANNEL_STEREO.add("Y300");
        MODELS_CHANNEL_STEREO.add("HS-EG939");
        
        MODELS_CHANNEL_MONO.add("HUAWEI MT1");
        
        MODELS_RING_MODE_IN_CALL.add("Coolpad 9976A");
        MODELS_RING_MODE_IN_CALL.add("SCH-N719");

        MODELS_AUDIO_ENABLE_TRAFFIC_SHAPER.add("Coolpad 8076");
        MODELS_RING_SPEAKERPHONE_ON.add("Coolpad 9976A");
    }

    /**
     * This is a process-wide switch. When set, speakerUseStreamMusic returns true unless the
     * server config forbids stream music, and it outranks both speaker model lists.
     */
    public static boolean localSetUseStreamMusic = false;

    //判断是否为华为机型添加公用函数
    public static boolean isHuaWeiPhone() {
    	// The test is a case-sensitive substring match on the manufacturer, so a value spelled
    	// "Huawei" does not match. The Vivo and Coolpad checks below test the model string instead
    	// of the manufacturer.
    	return Build.MANUFACTURER.contains("HUAWEI");
    }

    public static boolean isSamSungPhone(){
        return Build.MANUFACTURER.contains("SAMSUNG");
    }

    public static boolean isVivoPhone() {
        return Build.MODEL.contains("vivo");
    }

    public static boolean isCoolpadPhone() {
        return Build.MODEL.contains("Coolpad");
    }

    public static boolean useModeInCall() {
        // Server value 2 selects MODE_IN_CALL unless the model is in MODELS_MODE_NORMAL. Value 1
        // is handled by useModeInCommunication, so the config alone never turns both on, although
        // a model list can.
        if (SdkEnvironment.CONFIG.audioUseModeInCall == 2 &&
            !MODELS_MODE_NORMAL.contains(Build.MODEL)) {
            Log.v(TAG, "Server config audioUseModeInCall");
            return true;
        }
        
        if (MODELS_CALL_MODE_IN_CALL.contains(Build.MODEL)) {
            Log.wtf(TAG, "Local hard code use MODE_IN_CALL in calling");
            return true;
        }
        
        return false;
    }
    
    public static boolean useModeInCallDuringRing() {
        if (MODELS_RING_MODE_IN_CALL.contains(Build.MODEL)) {
            Log.v(TAG, "Local hard code use MODE_IN_CALL in ringing");
            return true;
        }
        
        return false;
    }

    public static boolean useModeInCommunication() {
        // Because && binds tighter than ||, this reads as (config == 1 && model not in
        // MODE_NORMAL) || model in MODE_IN_COMMUNICATION. So the MODE_NORMAL exclusion does not
        // block the hard-coded communication list.
        return SdkEnvironment.CONFIG.audioUseModeInCall == 1 &&
                !MODELS_MODE_NORMAL.contains(Build.MODEL) ||
                MODELS_MODE_IN_COMMUNICATION.contains(Build.MODEL);
    }
    
    public static boolean useChannelStereo() {
        // The do-not-use flag is checked first, so if the server sets both stereo flags the result
        // is mono.
        if (SdkEnvironment.CONFIG.audioDoNotUseStereo) {
            Log.v(TAG, "Server config audioDoNotUseStereo");
            return false;
        }
        
        if (SdkEnvironment.CONFIG.audioUseStereo) {
            Log.v(TAG, "Server config audioUseStereo");
            return true;
        }
        
        // A model listed in both local sets is treated as mono.
        if (!MODELS_CHANNEL_MONO.contains(Build.MODEL) &&
            MODELS_CHANNEL_STEREO.contains(Build.MODEL)) {
            Log.v(TAG, "Local hard code use Stereo");
            return true;
        }

        return false;
    }

    public static boolean speakerUseStreamMusic() {
        // The order sets precedence: server ban, server request, local flag, then the model lists.
        // MODELS_SPEAKER_NO_STREAM_MUSIC only overrides MODELS_SPEAKER_STREAM_MUSIC and cannot
        // veto the three earlier checks.
        if (SdkEnvironment.CONFIG.audioTrackDoNotUseStreamMusic) {
            return false;
        }
        
        if (SdkEnvironment.CONFIG.audioTrackUseStreamMusic) {
            return true;
        }

        if (localSetUseStreamMusic) {
            return true;
        }

        return !MODELS_SPEAKER_NO_STREAM_MUSIC.contains(Build.MODEL) &&
               MODELS_SPEAKER_STREAM_MUSIC.contains(Build.MODEL);
    }

    @Deprecated
    public static boolean micUseVoiceCall() {
        // Either the server flag or membership in the model set is enough. getAudioRecordMicConfig
        // uses the same two sources but ranks the server flags first.
        return SdkEnvironment.CONFIG.audioUseVoiceCall ||
               MODELS_MIC_VOICE_CALL.contains(Build.MODEL);
    }
    
    @Deprecated
    public static boolean micUseVoiceCommunication() {
        return SdkEnvironment.CONFIG.audioUseVoiceComm ||
               MODELS_MIC_VOICE_COMMUNICATION.contains(Build.MODEL);
    }

    public static boolean isAudioEnableTrafficShaper() {
        return MODELS_AUDIO_ENABLE_TRAFFIC_SHAPER.contains(Build.MODEL);
    }

    public static boolean useSpeakerPhoneWhenRinging() {
        return MODELS_RING_SPEAKERPHONE_ON.contains(Build.MODEL);
    }
    
    public static boolean shouldResetRecorderOnAudioTrackUp() {
        // The config flag is checked before the model set, so either source alone turns the reset
        // on.
        if (SdkEnvironment.CONFIG.resetRecorderOnAudioTrackUp) {
            Log.d(TAG, "Server/Local profile configs to reset recorder when AudioTrack starts");
            return true;
        }
        
        if (MODELS_RESET_RECORDER_ON_AUDIOTRACK_UP.contains(Build.MODEL)) {
            Log.d(TAG, "Hardcode  to reset recorder when AudioTrack starts");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads one 2-bit field from a packed channel config: index 0 takes bits 1-0, 1 takes bits
     * 3-2, 2 takes bits 5-4 and 3 takes bits 7-6, giving 0..3. For config 0xB4 (binary 1011 0100),
     * indices 0..3 give 0, 1, 3, 2. A server value of 0 defers to the model map. With neither
     * source, or with an index outside 0..3, the result is 0, which looks the same as a field that
     * really holds 0.
     */
    public static int getRecorderChannelIdx(int index) {
        int channelConfig = 0;

        if (SdkEnvironment.CONFIG.audioRecordChannelConfig != 0) {
            channelConfig = SdkEnvironment.CONFIG.audioRecordChannelConfig;
        } else if (MODELS_RECORD_CHANNEL_CONFIG.containsKey(Build.MODEL)) {
            // The stored Integer is unboxed here; containsKey has already confirmed the entry
            // exists.
            channelConfig = MODELS_RECORD_CHANNEL_CONFIG.get(Build.MODEL);
        } else {
            return 0;
        }

        switch (index) {
            case 0:
                channelConfig &= 0x03; // 1-0
                break;
            case 1: // 3-2
                channelConfig &= 0x0C;
                channelConfig = channelConfig >>> 2;
                break;
            case 2: // 5-4
                channelConfig &= 0x30;
                channelConfig = channelConfig >>> 4;
                break;
            case 3: // 7-6
                channelConfig &= 0xC0;
                channelConfig = channelConfig >>> 6;
                break;
            default: channelConfig = 0; break;
        }

        return channelConfig;
    }

    //配置AudioRecord micType.
    public static int getAudioRecordMicConfig(int index) {
        // Starts at 2, the value the voice-call branches keep. The voice-communication branches
        // set 3, the packed branch replaces it with one 2-bit field, and the map branch uses the
        // model's stored value.
        int mictype = 2;

        // If both old-style server flags are set, the conflict is only logged, and the voice-call
        // branch below wins.
        if (SdkEnvironment.CONFIG.audioUseVoiceCall &&
            SdkEnvironment.CONFIG.audioUseVoiceComm) {
            Log.e("AudioDeviceManager", "Error! Both micType VoiceCall and VoiceComm are configured!, server and local configs conflict");
        }
        
        if (SdkEnvironment.CONFIG.audioUseVoiceCall) {
            Log.v(TAG, "Config AudioRecord use Voice_Call as micType in old fashion(before 20150131)");
        } else if (SdkEnvironment.CONFIG.audioUseVoiceComm) {
            Log.v(TAG, "Config AudioRecord use Voice_Comm as micType in old fashion(before 20150131)");
            mictype = 3;
        }

        else if (SdkEnvironment.CONFIG.audioRecordMicType != 0) {
            // Uses the same 2-bit field layout as getRecorderChannelIdx. The log shows only the
            // low 8 bits, which hold all four fields.
            int config = SdkEnvironment.CONFIG.audioRecordMicType;
            Log.v(TAG, "Config AudioRecord use micType 0x" + Integer.toHexString(SdkEnvironment.CONFIG.audioRecordMicType & 0x0FF));
            switch (index) {
                case 0:
                    mictype = config & 0x03; // 1-0
                    break;

                case 1: // 3-2
                    config &= 0x0C;
                    mictype = config >>> 2;
                    break;

                case 2: // 5-4
                    config &= 0x30;
                    mictype = config >>> 4;
                    break;

                case 3: // 7-6
                    config &= 0xC0;
                    mictype = config >>> 6;
                    break;

                default:
                    mictype = 0;
                    break;
            }
        }

        else if (MODELS_MIC_VOICE_CALL.contains(Build.MODEL)) {
            // The model sets are consulted only when no server mic setting applies. The voice-call
            // set is checked before the voice-communication set, so a model in both gets 2.
            Log.v(TAG, "Hardcode model " + Build.MODEL + " use micType Voice_Call in old fashion(before 20150131)");
        } else if (MODELS_MIC_VOICE_COMMUNICATION.contains(Build.MODEL)) {
            Log.v(TAG, "Hardcode model " + Build.MODEL + " use micType Voice_Comm in old fashion(before 20150131)");
            mictype = 3;
        }

        else if (MODELS_RECORD_MIC_TYPE.containsKey(Build.MODEL)) {
            mictype = MODELS_RECORD_MIC_TYPE.get(Build.MODEL);
            Log.v(TAG, "Hardcode model " + Build.MODEL + " use micType " + mictype);
        } else {
            // With no server setting and no model entry, the method returns 0 rather than the
            // starting value of 2.
            return 0;
        }

        return mictype;
    }
}
