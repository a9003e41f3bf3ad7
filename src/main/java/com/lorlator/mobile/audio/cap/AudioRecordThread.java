/*
 * Captures microphone audio on its own thread. It builds an AudioRecord from the settings held by
 * AudioDeviceManager, reads 20 ms chunks in a loop, reduces stereo to one channel and hands each
 * chunk to a native method, using a separate one for 8 kHz input. While looping it rebuilds the
 * recorder whenever the manager asks for a reset or the manager's settings no longer match those
 * captured at creation. It reports recording start, device errors and sustained all-zero input
 * back through the manager. The loop runs until stopRecord clears running or a creation, start or
 * read failure breaks it, and then the recorder is stopped and released.
 */
package com.lorlator.mobile.audio.cap;

import android.annotation.TargetApi;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.lorlator.mobile.audio.AudioDeviceManager;
import com.lorlator.mobile.audio.mictest.MicTestReport;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.mediasdk.YYMedia;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioRecordThread extends Thread {

    private static final int ALL_ZERO_DATA_LEN_THRESHOLD = 150; //全0数据门限，以20毫秒读取长度为单位
    private static final int READ_FAIL_THRESHOLD = 100;  //连续读取AudioRecord失败次数门限，超过即向客户端报错
    
    private static final String TAG = "AudioRecordThread";
    /**
     * This is the target format used to size the buffer: 16 kHz, mono, 16-bit. One 20 ms output
     * chunk is therefore 16000*20*1*2/1000 = 640 bytes.
     */
    private static final int outSampleRate      = 16000;
    private static final int outChannelCount    = 1;
    private static final int outByteCount       = 2;

    private static final boolean sRecordFromFile = false;    
    private static final String sRecordFileName = Environment.getExternalStorageDirectory() + "/audioorg.wav";
    private static final int sWavHeader = 44;

    private byte[] buffer;
    /**
     * Snapshot of the source, sample rate, channel config and format that the current AudioRecord
     * reports. fileCurrentRecordParams takes it and isParamsChanged compares against it.
     */
    private int filedMicType = 0;
    private int filedMicChannel = 0;
    private int filedMicSampleRate = 0;
    private int filedMicSampleBit = 0;
    private AudioDeviceManager mADM = null;

    /**
     * Volatile because stopRecord clears it from another thread while the loop polls it on every
     * pass.
     */
    private volatile boolean running = true;

    /**
     * Chunk length in milliseconds. micBuff20msLength is the bytes one chunk holds in the
     * recorder's format. bufferLength is the larger of that and the 640-byte output chunk, so one
     * array can hold either.
     */
    private int timeInterval = 20;
    private int bufferLength = 0;
    private int micBuff20msLength = 0;
    private int outBuff20msLength = 0;
    /**
     * Counts consecutive non-positive reads and is reset by any successful read.
     */
    private int failReadTimes = 0;
    /**
     * Bytes in consecutive all-zero chunks since the last non-zero chunk or the last threshold
     * hit. attemptTimes counts threshold hits, and zero checking stops once it reaches 2.
     */
    private int allZeroDataLen = 0;
    private int attemptTimes = 0;

    AudioRecord recorder = null;
    
    /**
     * When non-null, its bytes overwrite each captured chunk that is not 8 kHz before that chunk
     * goes to native code.
     */
    private FileInputStream mRecordFile = null;
    
    // for debug 
    private int totalLength = 0;
    /**
     * Logging checkpoint. Once totalLength passes it, the total is logged and the bound grows by
     * 1,000,000, so logs appear after 100,000 bytes, then 1,100,000, 2,100,000 and so on.
     */
    private int bound = 100000;
    
    public AudioRecordThread() {
        this.running = true;
    }
    
    public AudioRecordThread(int audioSource) {
        this.running = true;
    }

    /**
     * Creates a new AudioRecord and returns false if every source tried fails. On success it
     * reports MEDIA_AUDIO_RECORD_STARTED and snapshots the recorder's parameters. Retrying may
     * switch the manager to another audio source, so afterwards the manager's source is the one in
     * use.
     */
    private boolean newAudioRecorder() {
        mADM = AudioDeviceManager.instance();
        Log.i(TAG, "About to new AudioRecord:" + mADM.getRecordDeviceInformation());

        int minBufferSize = AudioRecord.getMinBufferSize(
                        mADM.getRecordSampleRate(),
                        mADM.getRecordChannelConfig(),
                        mADM.getRecordSampleBitConfig());
        // A non-positive result is an error code and is only logged. The size chosen below then
        // comes from targetSize unless targetSize is smaller still.
        if (minBufferSize <= 0) {
            Log.w(TAG, "AudioRecord.getMinBufferSize() failed: bufferSize=" + minBufferSize);
        }

        // Example: 44100 Hz stereo 16-bit gives 44100*20*2*2/1000 = 3528 bytes. Compared with the
        // 640-byte output chunk, bufferLength becomes 3528.
        micBuff20msLength = mADM.getRecordSampleRate() * timeInterval * 
                            mADM.getRecordChannelCount() * 
                            mADM.getRecordSampleByteCount() / 1000;
        outBuff20msLength = outSampleRate * timeInterval * outChannelCount * outByteCount / 1000;

        bufferLength = (micBuff20msLength > outBuff20msLength)?micBuff20msLength:outBuff20msLength;
        buffer = new byte[bufferLength];
        // The recorder's internal buffer is a multiple of the chunk length, and the multiple comes
        // from the IDX_RECORD_BUFF entry of AudioParams.
        int targetSize = bufferLength * AudioParams.inst().getParamsFromIndex(AudioParams.IDX_RECORD_BUFF);
        int bufferSize = targetSize;

        if (minBufferSize > targetSize) { //对准音频帧，确保bufferSize能被基本帧长度(20ms)整除
            int frameSize = mADM.getRecordSampleRate() * mADM.getRecordChannelCount() * mADM.getRecordSampleByteCount() * timeInterval / 1000;

            // frameSize is the same product as micBuff20msLength. Example: with a 640-byte frame
            // and minBufferSize 1500, 1500 % 640 = 220, so 420 is added for 1920, which is three
            // whole frames.
            bufferSize = minBufferSize;
            if (bufferSize % frameSize != 0)
                bufferSize += (frameSize - bufferSize % frameSize);
        }

        // i counts attempts. An uninitialized recorder is released, followed by a 200 ms pause;
        // after it, or after a constructor that threw, the next source is tried, until
        // audioSourceNumber() attempts are used.
        int i = 1;
        do {
            try {
                recorder = new AudioRecord(
                            mADM.getRecordSource(),
                            mADM.getRecordSampleRate(),
                            mADM.getRecordChannelConfig(),
                            mADM.getRecordSampleBitConfig(),
                            bufferSize);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Log.e(TAG, "new audio record failed due to illegal argument: " + e.getMessage());
                recorder = null;
            } catch (Exception e) {
                e.printStackTrace();
                Log.wtf(TAG, "New AudioRecord catched an unknown exception!");
                recorder = null;
            }

            // A constructor that returns without throwing can still leave the recorder
            // uninitialized. Such a recorder is released before the next attempt so its native
            // resources are freed.
            if (recorder != null && recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "audio record init failed using source:" + mADM.getRecordSource() + 
                        ", state=" + recorder.getState() + ", retrying " + i);
                recorder.release();
                recorder = null;
                System.gc();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.wtf(TAG, "sleep interrupted by an unknown exception");
                }
            }
            if (recorder == null) {
                i++;
                mADM.switchNextAudioSource();
            }
        } while (recorder == null && i <= mADM.audioSourceNumber());

        // In mic-test mode this records the final source, rate, channel config, format, buffer
        // size, a 1/0 success flag and the attempt count. It also clears key 8, which run sets to
        // 1 when all-zero input is reported.
        if (SdkConfig.instance().isMicTest()) {
            MicTestReport.mMap.put(0, mADM.getRecordSource());
            MicTestReport.mMap.put(1, mADM.getRecordSampleRate());
            MicTestReport.mMap.put(2, mADM.getRecordChannelConfig());
            MicTestReport.mMap.put(3, mADM.getRecordSampleBitConfig());
            MicTestReport.mMap.put(4, bufferSize);
            MicTestReport.mMap.put(5, recorder != null ? 1:0);
            MicTestReport.mMap.put(7, i);
            MicTestReport.mMap.put(8, 0);
        }

        if (recorder == null) {
            return false;
        }

        mADM.notifyAudioRecorderStatus(YYMedia.MEDIA_AUDIO_RECORD_STARTED);
        Log.i(TAG, "AudioRecord created: bufferSize=" + bufferSize + 
                ", minBufferSize=" + minBufferSize);
        Log.v(TAG, "AudioRecord created, " + AudioDeviceManager.audioRecordParameterToString(recorder));
        // The snapshot holds the values the AudioRecord itself reports, and isParamsChanged later
        // compares them with the manager's current settings.
        fileCurrentRecordParams(recorder);
        return true;
    }

    private void stopAudioRecorder() {
        if (recorder != null) {
            // stop() is called only on an initialized recorder. release() runs either way, and the
            // field is cleared so a second call does nothing.
            if(recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                } catch (Exception e) {
                    Log.wtf(TAG,"stop recorder encountered an unexpected exception");
                    e.printStackTrace();
                }
            }
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        // mADM is assigned at the start of newAudioRecorder, so it is non-null here even when
        // creation fails.
        if (!newAudioRecorder()) {
            mADM.notifyAudioRecorderStatus(YYMedia.MEDIA_RECORDER_DEVICE_ERROR);
            Log.e(TAG, "audio recorder create fail");
            return;
        }

        // An IllegalStateException releases the recorder and ends the thread. Any other exception
        // is only logged, and the loop still starts.
        try {
            recorder.startRecording();
        } catch (IllegalStateException ex) {
            mADM.notifyAudioRecorderStatus(YYMedia.MEDIA_RECORDER_DEVICE_ERROR);
            Log.e(TAG, "recorder.startRecording(): IllegalStateException: " + ex.getMessage());
            stopAudioRecorder();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            Log.wtf(TAG, "start recording encountered an unexpected exception");
        }

        // Tells the manager the read loop is active. It is set back to false after the loop,
        // whichever break ends it.
        mADM.setRecorderLooping(true);
        while (running) {
            //是否需要重新申请新的RECORD
            if (mADM.shouldResetRecorder() || isParamsChanged()) {
                Log.w(TAG, "recorder restart flag detected, preparing to restart");
                // The old recorder is released before a new one is built. An interrupt from
                // stopRecord cuts the 100 ms pause short, and the loop then exits only if running
                // is already false.
                stopAudioRecorder();

                System.gc();
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(!running){
                        break;
                    }
                }

                // If no source works, the loop breaks with recorder null, so the cleanup after the
                // loop has nothing to stop. The reset is acknowledged to the manager only once a
                // new recorder exists.
                if (!newAudioRecorder()) {
                    mADM.notifyAudioRecorderStatus(YYMedia.MEDIA_RECORDER_DEVICE_ERROR);
                    Log.e(TAG, "audio recorder reset fail");
                    break;
                }
                mADM.setResetRecorderDone();

                try {
                    recorder.startRecording();
                } catch (IllegalStateException ex) {
                    mADM.notifyAudioRecorderStatus(YYMedia.MEDIA_RECORDER_DEVICE_ERROR);
                    Log.e(TAG, "recorder.startRecording() when restarting: IllegalStateException: " + ex.getMessage());
                    stopAudioRecorder();
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.wtf(TAG, "recorder startRecording encountered an unexpected exception!");
                }

                clearFarQueue();
                Log.w(TAG, "recorder restart completed.");
            }

            // Pull captured data from the audio input system
            int readLength = recorder.read(buffer, 0, micBuff20msLength);
            AudioParams.inst().updateRecorderReadTime(SystemClock.elapsedRealtime());
            if (readLength <= 0) {
                // These two codes end the loop at once, and the recorder is released below. Other
                // non-positive results end it only after READ_FAIL_THRESHOLD consecutive failures.
                if(readLength == AudioRecord.ERROR_INVALID_OPERATION ||
                   readLength == AudioRecord.ERROR_BAD_VALUE) {
                    mADM.notifyAudioRecorderStatus(YYMedia.MEDIA_RECORDER_DEVICE_ERROR);
                    Log.e(TAG, "audio record read error:" + readLength);
                    break; // 直接退出线程
                }

                // With READ_FAIL_THRESHOLD at 100, the 100th non-positive read in a row ends the
                // loop.
                failReadTimes++;
                if (failReadTimes >= READ_FAIL_THRESHOLD) {
                    mADM.notifyAudioRecorderStatus(YYMedia.MEDIA_RECORDER_DEVICE_ERROR);
                    Log.e(TAG, "audio record read error, readTimes=" + failReadTimes + ", threshold=" + READ_FAIL_THRESHOLD);
                    break; // 直接退出线程
                }
            } else {
                failReadTimes = 0;

                if (readLength < micBuff20msLength) {
                    Log.i(TAG, "recorder: read " + readLength + " bytes");
                }

                //判断是否是全0数据
                if (attemptTimes < 2) {
                    boolean allzero = true;
                    for (int i = 0; i < readLength; i++) {
                        if (buffer[i] != 0) {
                            allzero = false;
                            break;
                        }
                    }
                    if (allzero) {
                        allZeroDataLen += readLength;
                        // The threshold is 150 full chunks of zeros, about 3 s of silence at 20 ms
                        // each. The first hit asks the manager to switch mode; the second reports
                        // MEDIA_AUDIO_RECORD_ALL_ZERO.
                        if (allZeroDataLen >= micBuff20msLength * ALL_ZERO_DATA_LEN_THRESHOLD) {
                            attemptTimes++;
                            if (attemptTimes == 1) {
                                mADM.switchModeOnRecordAllZero();

                            } else {
                                mADM.notifyAudioRecorderStatus(YYMedia.MEDIA_AUDIO_RECORD_ALL_ZERO);
                                updateAudioRecordAllZeroState(attemptTimes);
                                MicTestReport.mMap.put(8, 1);
                            }
                            allZeroDataLen = 0;
                        }
                    } else {
                        // 此段音频记入”出现全0数据”统计
                        if (attemptTimes != 0) {
                            // A non-zero chunk that arrives after one hit passes the hit count (1)
                            // to native code before the counters reset.
                            updateAudioRecordAllZeroState(attemptTimes);
                        }
                        attemptTimes = 0;
                        allZeroDataLen = 0;
                    }
                }

                // Keeps bytes 0-1 of every 4-byte group, which is the first channel of 16-bit
                // interleaved stereo, and compacts them in place. For example, 3528 bytes become
                // 1764. It uses the recorder's own channel count, not the manager's.
                if (recorder.getChannelCount() == 2) {
                    for (int i = 0; i < readLength / 4 ; i ++) {
                        buffer[i * 2] = buffer[i * 4];
                        buffer[i * 2 + 1] = buffer[i * 4 + 1];
                    }
                    readLength /= 2;
                }

                // 8 kHz input goes to its own native method. Other rates go to writeNativeData,
                // after the optional file substitution. readLength becomes the native return
                // value, which is what totalLength sums.
                if(recorder.getSampleRate() == 8000) {
                    readLength = write8Kto16KNativeData(buffer, readLength);
                }
                else {
                    if(mRecordFile != null){
                        int outLen = 0;
                        try {
                            outLen = mRecordFile.read(buffer,0,readLength);
                        } catch (IOException e1) {
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.wtf(TAG, "mRecordFile.read encountered an unexpected exception!");
                        }

                        // A short or failed read (outLen stays 0 on IOException) reopens the file
                        // and skips the 44-byte WAV header. The next read then starts at the first
                        // sample, so the file loops.
                        if (outLen != readLength) {
                            try {
                                mRecordFile.close();
                                mRecordFile = null;
                                mRecordFile = new FileInputStream(sRecordFileName);
                                mRecordFile.skip(sWavHeader);
                            } catch (IOException e) {
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.wtf(TAG, "mRecordFile.read encountered an unexpected exception!");
                            }
                        }
                    }
                    readLength = writeNativeData(buffer, readLength);
                }

                totalLength += readLength;
            }

            if(totalLength > bound) {
                Log.v(TAG, "totalLength = " + totalLength);
                bound += 1000000;
            }
        }
        mADM.setRecorderLooping(false);

        // Any recorder still held after the loop is stopped and released, with exceptions only
        // logged.
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
            } catch (IllegalStateException e) {
            } catch (Exception e) {
                e.printStackTrace();
                Log.wtf(TAG, "stop recorder encountered an unexpected exception!");
            }
            recorder = null;
        }
        Log.i(TAG, "Record ended, totalLength=" + totalLength);
    }

    /**
     * Returns at once below API 16, where AcousticEchoCanceler is not available. Otherwise, if the
     * device offers one, it creates an echo canceler bound to the recorder's audio session.
     */
    @TargetApi(16)
    private void enableNativeAECifAvailable(AudioRecord ar) {
        if (Build.VERSION.SDK_INT < 16) {
            return;
        }

        if (AcousticEchoCanceler.isAvailable()) {
            Log.i(TAG, "Enabling native AEC");
            AcousticEchoCanceler.create(ar.getAudioSessionId());
        }
    }

    /**
     * Clears running, interrupts any pause and then waits at most 2 s. If the loop has not reached
     * its running check by then, the thread is still alive when this returns.
     */
    public void stopRecord(){
        running = false;
        interrupt();
        try {
            this.join(2000);
        } catch (InterruptedException e) {
            Log.e("yy-audio-record","Stop recorder record thread was interrupted.");
        } catch (Exception e) {
            e.printStackTrace();
            Log.wtf(TAG, "joint thread encountered an unexpected exception!");
        }
    }
    
    private void fileCurrentRecordParams(AudioRecord ar) {
        filedMicType = ar.getAudioSource();
        filedMicSampleRate = ar.getSampleRate();
        filedMicChannel = ar.getChannelConfiguration();
        filedMicSampleBit = ar.getAudioFormat();        
    }

    /**
     * True when any of the manager's four current record settings differs from the snapshot. When
     * there is no manager yet, it reports no change.
     */
    private boolean isParamsChanged() {
        if (mADM != null) {
            if (mADM.getRecordChannelConfig() != filedMicChannel
                    || mADM.getRecordSource() != filedMicType
                    || mADM.getRecordSampleRate() != filedMicSampleRate
                    || mADM.getRecordSampleBitConfig() != filedMicSampleBit) {
                return true;
            }
        }
        return false;
    }

    /**
     * Native sinks for captured PCM. Each returns the length that run adds to totalLength.
     */
    private native int writeNativeData(byte[] buf, int len);

    private native int write8Kto16KNativeData(byte[] buf, int len);

    //清空Far队列
    private native void clearFarQueue();

    /**
     * 保存该段音频的全0数据状态
     */
    private native void updateAudioRecordAllZeroState(int state);
}
