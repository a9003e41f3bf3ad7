/*
 * Streams mixed audio from native code to an AudioTrack on its own thread. newAudioTrack creates
 * the track by stepping through AudioDeviceManager's configurations, rebuilds native mix/AEC
 * state, drains stale native data and prefills the track with silence. run then loops: it reads a
 * 20 ms chunk, converts it to the track's rate and channel layout, and writes it. Writes are paced
 * by comparing frames written against the playback head, sleeping while the buffer holds enough.
 * The loop recreates the track when AudioDeviceManager requests a reset, rebuilds native AEC when
 * needResetAec is set, and ends after stopPlay clears mixPlaying.
 */
package com.lorlator.mobile.audio.render;

import android.media.AudioTrack;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.lorlator.mobile.audio.AudioDeviceManager;
import com.lorlator.mobile.audio.ModelAudioProfiles;
import com.lorlator.mobile.audio.cap.AudioParams;
import com.lorlator.mobile.audio.mictest.MicTestReport;
import com.lorlator.mobile.media.utils.SdkConfig;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 音频播放线程，放在播放buffer里面
 */
public class AudioPlayThread extends Thread {

    private final static boolean sPlayFromFile = false;
    private final static int sWavHeader = 44;
    private final static String TAG="AudioPlayThread";

    private AudioDeviceManager mADM = null;

    private AudioTrack mixPlayer = null;
    private int playerBufferSize = 0;
    /**
     * Counts frames, not bytes, written since the track was created. It is compared with the
     * playback head to measure how much audio is still queued.
     */
    private int audioDataWritePos = 0;
    private int source20msBuffSize;
    private int play20msBuffSize = 0;
    private int sourceByteCount = 2;
    private volatile boolean mixPlaying;
    private byte[] outChunk = null;
    private int outChunkSize = 0;
    /**
     * Consecutive 5 ms sleeps taken while the buffer was full. Reaching 8 forces a write.
     */
    private int fullSleepCnt = 0;

    private String sPlayFileName = Environment.getExternalStorageDirectory() + "/audioorg.wav";
    /**
     * When non-null, each chunk's bytes are replaced by bytes read from this file. After a short
     * read the file is reopened and positioned past the 44-byte WAV header.
     */
    private FileInputStream mPlayFile = null;
    private boolean useStereoPlayer;
    /**
     * Static, so it is shared by every instance. The play loop rebuilds native mix/AEC state when
     * it sees it true, then clears it. run also clears it at start.
     */
    public static boolean needResetAec = false;

    public static final int PLAYER_SAMPLER_RATE = 16000;

    public AudioPlayThread(boolean useStereoPlayer) {
        super("Audio Play Thread");
        Log.i(TAG, "AudioPlayThread constructor");
        this.useStereoPlayer = useStereoPlayer;
        // Set here rather than in run, so a stopPlay that lands before the thread starts still
        // works: the track is created, the loop is skipped, and the track is released.
        mixPlaying = true;
    }

    private native int  readNativeData(byte[] dataBuf, int dataBufLen);
    private native int  readNativeDataInTailUnblocked(byte[] dataBuf, int dataBufLen);

    private native void createNativeMixAecm();
    private native void releaseNativeMixAecm();
    private native void savePlayMinBufferSize(int playerBufferSize);
    private native void clearNativeData();

    /**
     * Releases the previous native mix/AEC state, then tries AudioTrack configs in turn until one
     * initializes, up to maxAudioTrackConfigNumber attempts, waiting 200 ms between failures.
     * Returns false when no config works or play() throws IllegalStateException, which releases
     * the track.
     */
    private boolean newAudioTrack() {
        Log.v(TAG, "Creating new AudioTrack");
        // Frees native state from any previous track before building a new one.
        // createNativeMixAecm after a successful creation pairs with this.
        releaseNativeMixAecm();
        mADM = AudioDeviceManager.instance();
        int tryTime = 0;
        do {
            // Sizes are read again on each attempt so they match the configuration that
            // switchToNextAudioTrackConfig has moved to.
            source20msBuffSize = mADM.getSource20msBuffSize();
            play20msBuffSize = mADM.getPlayer20msBuffSize();
            playerBufferSize = mADM.getProperAudioTrackBufferSize();

            Log.v(TAG, "about to new an audiotrack");
            mixPlayer = null;
            try {
                mixPlayer = new AudioTrack(
                        mADM.getPlayStream(),
                        mADM.getPlaySampleRate(),
                        mADM.getPlayChannelConfig(),
                        mADM.getPlaySampleBitConfig(),
                        playerBufferSize,
                        AudioTrack.MODE_STREAM);
            } catch (java.lang.IllegalArgumentException e) {
                Log.e(TAG, "AudioTrack: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                Log.wtf(TAG, "new AudioTrack encountered an unexpected exception");
            }

            // The constructor can return without throwing yet leave the track uninitialized, so
            // the state is checked as well as null.
            if (mixPlayer == null || mixPlayer.getState() != AudioTrack.STATE_INITIALIZED) {
                Log.e(TAG, "Failed to create AudioTrack, " + mADM.getPlayDeviceInformation() +
                        ", bufferSize=" + playerBufferSize);
                if (mixPlayer != null) {
                    mixPlayer.release();
                }
                mixPlayer = null;
                mADM.switchToNextAudioTrackConfig();
                tryTime++;
                Log.e(TAG, "Still trying, trytime=" + tryTime);
                System.gc();
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.wtf(TAG, "sleep 200 encountered an unexpected exception");
                }
            }
        } while (mixPlayer == null && tryTime < mADM.maxAudioTrackConfigNumber());

        if (SdkConfig.instance().isMicTest()) {
            MicTestReport.mMap.put(9, mADM.getPlayStream());
            MicTestReport.mMap.put(10, mADM.getPlaySampleRate());
            MicTestReport.mMap.put(11, mADM.getPlayChannelConfig());
            MicTestReport.mMap.put(12, mADM.getPlaySampleBitConfig());
            MicTestReport.mMap.put(13, playerBufferSize);
            MicTestReport.mMap.put(15, tryTime);
            MicTestReport.mMap.put(14, (mixPlayer != null)? 1 : 0);
        }

        if (mixPlayer == null) {
            Log.e(TAG, "Failed to create an AudioTrack, the AudioPlayThread is exiting");
            return false;
        }

        Log.i(TAG, "mixPlayer created. " + AudioDeviceManager.audioTrackParameterToString(mixPlayer) + ",buffersize=" + playerBufferSize);
        savePlayMinBufferSize(playerBufferSize);

        createNativeMixAecm();

        outChunkSize = mADM.getOutChunkSize();
        outChunk = new byte[outChunkSize];
        tryTime = 0;
        int readLen;
        // Reads full chunks until a short read, discarding queued native data so playback begins
        // with current audio. tryTime counts every read, so three full chunks followed by one
        // partial give 4.
        do {
            readLen = readNativeDataInTailUnblocked(outChunk, outChunkSize);
            tryTime ++;
        } while (readLen == outChunkSize);
        Log.v(TAG, "read time = " + tryTime);

        // Fills the whole track buffer with silence before play. audioDataWritePos is then set to
        // the frames this covers.
        byte[] writeZero = new byte[playerBufferSize];
        mixPlayer.write(writeZero, 0, playerBufferSize);
        try {
            mixPlayer.play();
        } catch (IllegalStateException e) {
            stopMixPlayer();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.wtf(TAG, "AudioTrack.play() encountered an unexpected exception");
        }

        // Converts the prefilled bytes to frames. For example, 7680 bytes of 2-byte mono samples
        // give 3840 frames.
        audioDataWritePos = playerBufferSize / mADM.getPlaySampleByteCount()/ mADM.getPlayChannelCount();
        if (ModelAudioProfiles.shouldResetRecorderOnAudioTrackUp()) {
            Log.w(TAG, "AudioTrack started, mark recorder for reset");
            mADM.markRecorderForReset();
        }

        return true;
    }

    private void stopMixPlayer() {
        if (mixPlayer != null) {
            mixPlayer.flush();
            try {
                // An IllegalStateException from stop is ignored so that release still runs.
                mixPlayer.stop();
            } catch (IllegalStateException e) {
            } catch (Exception e) {
                e.printStackTrace();
                Log.wtf(TAG, "AudioTrack.stop() encountered an unexpected exception");
            }
            mixPlayer.release();
            mixPlayer = null;
        }
    }

    public void run() {
        android.os.Process.setThreadPriority(-14);
        needResetAec = false;
        if (!newAudioTrack()) return;
        mADM.setPlayerLooping(true);
        int lowDelayMs = AudioParams.inst().getParamsFromIndex(AudioParams.IDX_LOW_DELAY);
        play20msBuffSize = mADM.getPlayer20msBuffSize();
        // Buffer length in whole 20 ms frames, converted to ms, minus one frame. For example, a
        // 6400-byte buffer with 640-byte frames gives 10 × 20 − 20 = 180 ms, and integer division
        // drops any partial frame.
        int runTimeBufferThresholdInMs = playerBufferSize / play20msBuffSize * 20 - 20;
        // A low-delay value from 1 to 100 ms is subtracted only when the AEC delay parameter is
        // positive; otherwise the setting is cleared. If the result falls below 60 it falls back
        // to 960. For example, 80 ms − 40 ms = 40 ms, which falls back to 960.
        if(lowDelayMs > 0 && lowDelayMs <= 100) {
            if(AudioParams.inst().checkAudioParamsAecDelay() > 0) {
                runTimeBufferThresholdInMs -= lowDelayMs;
                if(runTimeBufferThresholdInMs < 60) {
                    Log.e(TAG, "error set runTimeBufferThresholdInMs = " + runTimeBufferThresholdInMs + " with lowDelayMs = " + lowDelayMs + ", playerBufferSize= " + playerBufferSize);
                    runTimeBufferThresholdInMs = 960;
                }
                Log.d(TAG, "set runTimeBufferThresholdInMs = " + runTimeBufferThresholdInMs + " with lowDelayMs = " + lowDelayMs);
            } else {
                AudioParams.inst().clearLowDelaySetting();
                if(AudioParams.inst().checkAudioParamsAecDelay() <= 0) {
                    Log.e(TAG, "params[SYS_DELAY] error!");
                }
            }
        }
        // Converts ms to frames at the play rate, so 180 ms at 16000 Hz gives 2880 frames.
        int runTimeBufferThresholdInSample = runTimeBufferThresholdInMs * mADM.getPlaySampleRate() / 1000;
        long lastWritingTime = SystemClock.uptimeMillis();
        while (mixPlaying) {
            if (mADM.shouldResetPlayer()) {
                Log.v(TAG, "Switching mixplayer");
                stopMixPlayer();
                if (!newAudioTrack()) {
                    return;
                }
                // newAudioTrack can block through 200 ms retries, so stopPlay may have landed in
                // the meantime. The reset is marked done only when the loop carries on.
                if (!mixPlaying) {
                    break;
                }
                mADM.setResetPlayerDone();
            }
            if (needResetAec) {
                Log.e("mark", "reset aec");
                releaseNativeMixAecm();
                createNativeMixAecm();
                needResetAec = false;
            }

            try {
                int curAudioDataPlayPos = mixPlayer.getPlaybackHeadPosition();
                // Frames written but not yet played. A negative value means the head ran past the
                // data written, so the write position is moved up to the head.
                int leftFramesInBuffer = audioDataWritePos - curAudioDataPlayPos;
                // 320 frames is 20 ms at 16000 Hz. Below that the log flags a buffer close to
                // running dry.
                if(leftFramesInBuffer < 320) {
                    Log.e(TAG, "[audio-player] before write,pos=" + curAudioDataPlayPos +
                            ",sysclock=" + SystemClock.uptimeMillis() + ",leftbytes=" + leftFramesInBuffer);
                }
                if(leftFramesInBuffer < 0) {
                    leftFramesInBuffer = 0;
                    audioDataWritePos = curAudioDataPlayPos;
                }

                int timeElapsed = (int)(SystemClock.uptimeMillis() - lastWritingTime);
                // The thread sleeps only while the buffer is at or above the threshold, it has
                // slept fewer than 8 times in a row, and less than 40 ms has passed since the last
                // write. So a write happens about every 40 ms even when the buffer stays full.
                if (leftFramesInBuffer >= runTimeBufferThresholdInSample &&
                        fullSleepCnt < 8 && timeElapsed < 40) {
                    sleep(5);
                    ++fullSleepCnt;
                    continue;
                }
                fullSleepCnt = 0;
                lastWritingTime = SystemClock.uptimeMillis();
                // The return value is not checked, so the chunk is written as filled. The
                // converters rewrite outChunk in place and return the new byte length; without
                // conversion the player's 20 ms size is used.
                readNativeData(outChunk, source20msBuffSize);
                int playDataLen = play20msBuffSize;
                if(mixPlayer.getSampleRate() == 8000) {
                    playDataLen = AudioDeviceManager.from16k16bitMonoTo8k16bitMono(outChunk, source20msBuffSize);
                }
                if(mixPlayer.getChannelCount() == 2) {
                    playDataLen = AudioDeviceManager.fromXXk16bitMonoToXXk16bitStereo(outChunk, source20msBuffSize);
                }

                if (mPlayFile != null) {
                    int outLen = 0;
                    try {
                        outLen = mPlayFile.read(outChunk, 0, playDataLen);
                    } catch (IOException e) {
                        //intentionally do nothing
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.wtf(TAG, "mPlayFile.read encountered an unexpected exception!");
                    }

                    if (outLen != playDataLen) {
                        try {
                            mPlayFile.close();
                            mPlayFile = null;
                            mPlayFile = new FileInputStream(sPlayFileName);
                            mPlayFile.skip(sWavHeader);
                        } catch (IOException e) {
                            //intentionally do nothing
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.wtf(TAG, "mPlayFile.read encountered an unexpected exception!");
                        }
                    }
                }

                int written = mixPlayer.write(outChunk, 0, playDataLen);
                AudioParams.inst().updatePlayerWriteTime(SystemClock.elapsedRealtime());

                // After a short write the position is not advanced, so the next loop iteration
                // sees fewer queued frames and writes again sooner.
                if (written != playDataLen) {
                    Log.e(TAG, "[audio-player] written error! written="
                            + written
                            + ", len="
                            + play20msBuffSize);
                    continue;
                }
                audioDataWritePos += written / mADM.getPlaySampleByteCount() / mADM.getPlayChannelCount();
            } catch (Exception e) {
                Log.e(TAG, "audio play encounter exception", e);
            }
        }

        // Reached once mixPlaying is false. An IllegalStateException during teardown is ignored,
        // and the reference is cleared either way.
        mADM.setPlayerLooping(false);
        try {
            mixPlayer.flush();
            mixPlayer.stop();
            mixPlayer.release();
        } catch (IllegalStateException e) {
        } catch (Exception e) {
            e.printStackTrace();
            Log.wtf(TAG, "AudioPlay.flush/stop/release() encountered an unexpected exception");
        }
        mixPlayer = null;
        Log.i(TAG, "stop mix player thread.");
    }

    public void stopPlay() {
        Log.v(TAG, "stopPlay is called");
        // Only clears the flag. The thread exits the next time the loop checks it, which can be
        // after a sleep, a blocking native read or a track switch.
        mixPlaying = false;
    }

}
