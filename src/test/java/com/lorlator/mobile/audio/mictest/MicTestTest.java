/*
 * Tests MicTest and AudioDeviceManager under Robolectric, with the media service hosted
 * in-process. hostMediaService makes bindService return YYMediaService's binder, and
 * ShadowAudioRecord sources decide what the microphone reads. One test feeds a tone and waits
 * until the volume listener and the media engine show it was heard and played back, then reads the
 * report. Another feeds read errors and waits for the recorder to be released. A third follows the
 * SCO audio receiver across service create and destroy, and checks byte2short. tearDown clears the
 * ShadowAudioRecord source after each test.
 */
package com.lorlator.mobile.audio.mictest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;

import com.lorlator.mobile.audio.AudioDeviceManager;
import com.lorlator.mobile.mediasdk.YYMedia;
import com.lorlator.mobile.mediasdk.YYMediaService;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.VoiceTestRig;
import standin.media.MediaEngine;

@RunWith(RobolectricTestRunner.class)
public class MicTestTest {
	/** A microphone that hears a 1 kHz tone at about a quarter of full scale. */
	public static void hearTone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
				// Writes 16-bit samples where sample k is 8000·sin(2π·1000·k/16000): a 1 kHz sine
				// at 16 kHz, 16 samples per cycle. For example, k = 4 gives 8000, about a quarter
				// of 32767. k restarts at 0 on each read, and i + 1 < len leaves a trailing odd
				// byte unwritten.
				for (int i = 0; i + 1 < len; i += 2) {
					short v = (short) (8000 * Math.sin(2 * Math.PI * 1000 * (i / 2) / 16000.0));
					// Low byte first, then the high byte. For example, 8000 = 0x1F40 is stored as
					// 0x40 then 0x1F.
					buf[off + i] = (byte) v;
					buf[off + i + 1] = (byte) (v >> 8);
				}
				// Claims every requested byte, so the recorder never sees a short read.
				return len;
			}
		});
	}

	/** The host's part: bindService gets the media service's binder. */
	public static void hostMediaService() {
		Application app = RuntimeEnvironment.getApplication();
		// A created service whose onBind(null) binder is handed to any bindService for the
		// YYMediaService component.
		YYMediaService svc = Robolectric.buildService(YYMediaService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, YYMediaService.class),
				svc.onBind(null));
	}

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void reportHoldsWhatTheTestMeasured() throws Exception {
		hostMediaService();
		hearTone();
		final MicTest test = new MicTest(RuntimeEnvironment.getApplication());
		// Starts at -1 so the max follows the loudest value reported. AtomicInteger because the
		// listener may be called off the test thread.
		final AtomicInteger maxVol = new AtomicInteger(-1);
		test.setLocalSpeakVolListener(new YYMedia.LocalSpeakVolListener() {
			@Override
			public void onLocalSpeakVol(int vol) {
				maxVol.accumulateAndGet(vol, Math::max);
			}
		});
		test.StartMicTest();
		// Needs a volume above 10 and voiced frames played back, so the report covers both
		// recording and playback.
		VoiceTestRig.idleUntil("the tone's volume, its frames played back",
				() -> maxVol.get() > 10 && MediaEngine.current().voicedFramesPlayed > 0);
		int max = maxVol.get();
		// The max and the user's answer are set before StopMicTest. Key 6 must then echo that max,
		// while 16 and 17 are checked only for value 1 and for presence.
		test.setMicMaxVol(max);
		test.setUserAnswer(true);
		test.StopMicTest();

		HashMap<Integer, Integer> report = test.getMicTestReport();
		assertEquals(Integer.valueOf(1), report.get(5)); // recorder created
		assertEquals(Integer.valueOf(1), report.get(14)); // player created
		assertEquals(Integer.valueOf(max), report.get(6));
		assertEquals(Integer.valueOf(1), report.get(16));
		assertTrue(report.containsKey(17));
	}

	@Test
	public void aMicThatFailsToReadIsLetGo() throws Exception {
		hostMediaService();
		final AudioRecord[] recorder = new AudioRecord[1];
		// The provider is given each AudioRecord as it is created, which keeps a handle on the
		// recorder MicTest opens so its state can be watched.
		ShadowAudioRecord.setSourceProvider(record -> {
			recorder[0] = record;
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
					// Every read fails, so the record loop never gets any audio.
					return AudioRecord.ERROR_INVALID_OPERATION;
				}
			};
		});
		MicTest test = new MicTest(RuntimeEnvironment.getApplication());
		test.StartMicTest();
		// STATE_UNINITIALIZED on a recorder that was handed out means it was released.
		// isRecorderLooping false then shows the loop stopped rather than retrying.
		VoiceTestRig.idleUntil("the recorder released", () -> recorder[0] != null
				&& recorder[0].getState() == AudioRecord.STATE_UNINITIALIZED);
		assertFalse(AudioDeviceManager.instance().isRecorderLooping());
		test.StopMicTest();
	}

	@Test
	public void theDeviceManagerJoinsSampleBytesAndLetsGoOfItsBluetoothReceiver() {
		Application app = RuntimeEnvironment.getApplication();
		Intent sco = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		// Creating the service alone registers the SCO state receiver, before any mic test runs.
		ServiceController<YYMediaService> media = Robolectric.buildService(YYMediaService.class).create();
		assertTrue(shadowOf(app).hasReceiverForIntent(sco));
		// a low byte with its top bit set
		assertEquals(0x0180, AudioDeviceManager.instance().byte2short((byte) 0x80, (byte) 0x01));
		media.destroy();
		assertFalse(shadowOf(app).hasReceiverForIntent(sco));

		// With shutdownBluetoothSco called first, destroy must still leave no SCO receiver
		// registered.
		media = Robolectric.buildService(YYMediaService.class).create();
		AudioDeviceManager.instance().shutdownBluetoothSco();
		media.destroy();
		assertFalse(shadowOf(app).hasReceiverForIntent(sco));
	}
}
