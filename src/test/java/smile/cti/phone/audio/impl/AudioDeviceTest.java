package smile.cti.phone.audio.impl;

import static org.junit.jupiter.api.Assertions.*;
import static standin.sound.StandinMixerProvider.MAIN;
import static standin.sound.StandinMixerProvider.SECOND;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;

import org.junit.jupiter.api.Test;

import smile.cti.phone.DeviceListener;
import standin.sound.StandinMixer;
import standin.sound.StandinMixerProvider;

public class AudioDeviceTest {

	@Test
	public void c9DesktopAudioDevice() throws Exception {
		final StandinMixer card = StandinMixerProvider.mixer(MAIN);
		final AudioDevice dev = new AudioDevice();
		// The device reports added and removed devices while the test thread is sleeping in await,
		// so the notices are kept in a list that is safe for concurrent use.
		final List<String> notices = new CopyOnWriteArrayList<String>();
		dev.setDeviceListener(new DeviceListener() {
			public void deviceAdded(String name) {
				notices.add("+" + name);
			}

			public void deviceRemoved(String name) {
				notices.add("-" + name);
			}
		});
		assertTrue(Collections.list(dev.getPlaybackLines()).contains(MAIN));
		assertTrue(Collections.list(dev.getCaptureLines()).contains(MAIN));
		dev.openPlaybackLine(MAIN);
		dev.openCaptureLine(MAIN);

		// 0.5 s of a 1 kHz tone at 8 kHz is played at 48 kHz
		byte[] tone = new byte[8000];
		// Each of the 4000 16-bit little-endian samples is written low byte first, so 8000 bytes
		// hold half a second at 8 kHz.
		for (int i = 0; i < tone.length / 2; i++) {
			// A period is 8 samples, which is 1 kHz at 8 kHz. The half-sample offset keeps every
			// sample off zero, so each half period has one sign (i = 0 gives 8000·sin(π/8) ≈
			// 3061).
			int s = (int) (8000 * Math.sin(2 * Math.PI * (i + 0.5) / 8));
			tone[2 * i] = (byte) s;
			tone[2 * i + 1] = (byte) (s >> 8);
		}
		// Only bytes played after this point are measured, so anything the line already held does
		// not count.
		final int before = card.playback.getPlayed().length;
		dev.startPlayback(new ByteArrayInputStream(tone));
		// The rate rises sixfold from 8 kHz to 48 kHz, so the 8000 input bytes become 48000 played
		// bytes, which is still half a second.
		await(() -> card.playback.getPlayed().length >= before + tone.length * 6, 5000);
		assertEquals(48000f, card.playback.getFormat().getSampleRate());
		// A 1 kHz tone crosses zero twice per period, so half a second gives 1000 sign changes,
		// give or take 50.
		assertEquals(1000, crossings(Arrays.copyOfRange(card.playback.getPlayed(), before, before + tone.length * 6)), 50);

		// the line's 1 kHz tone arrives as 8 kHz frames
		final ByteArrayOutputStream captured = new ByteArrayOutputStream();
		dev.startCapture(captured);
		// 8000 captured bytes are 4000 samples, half a second at 8 kHz, which is enough for the
		// crossing count below.
		await(() -> captured.size() >= 8000, 5000);
		dev.stopCapture();
		byte[] got = captured.toByteArray();
		// Captured data must arrive in whole 160-byte chunks, so the total is a multiple of 160.
		assertEquals(0, got.length % 160);
		assertEquals(1000, crossings(Arrays.copyOf(got, 8000)), 50);

		dev.setCaptureLevel(0.25f);
		assertEquals(0.25f, ((FloatControl) card.capture.getControl(FloatControl.Type.VOLUME)).getValue(), 0.001);
		// off Windows the playback level scales the line's volume
		dev.setPlaybackLevel(0.5f);
		assertEquals(0.5f, dev.getPlaybackLevel(), 0.001);
		dev.setPlaybackLevel(0.5f);
		assertEquals(0.25f, ((FloatControl) card.playback.getControl(FloatControl.Type.VOLUME)).getValue(), 0.001);

		// a chosen device that is not there yet is taken when it appears, and left when it goes
		assertThrows(LineUnavailableException.class, () -> dev.openPlaybackLine(SECOND));
		assertThrows(LineUnavailableException.class, () -> dev.openCaptureLine(SECOND));
		try {
			// The wait of up to 16 s allows time for the device to notice the new mixer and switch
			// both lines to it.
			StandinMixerProvider.setSecondPresent(true);
			await(() -> SECOND.equals(dev.getSourceLineName()) && SECOND.equals(dev.getTargetLineName()), 16000);
			assertEquals(Arrays.asList("+" + SECOND), notices);
		} finally {
			StandinMixerProvider.setSecondPresent(false);
		}
		await(() -> !SECOND.equals(dev.getSourceLineName()) && !SECOND.equals(dev.getTargetLineName()), 6000);
		// Exactly one add and one remove notice are expected, in that order, so a repeated notice
		// fails the test.
		assertEquals(Arrays.asList("+" + SECOND, "-" + SECOND), notices);
		dev.closePlaybackLine();
		dev.closeCaptureLine();
	}

	private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
		// The condition is polled every 20 ms until it holds or the deadline passes. The final
		// assertTrue checks it once more, so a timeout fails the test.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}

	/** sign changes of 16-bit little-endian samples */
	private static int crossings(byte[] pcm) {
		int n = 0;
		// Odd indexes hold the high bytes, and a high byte's sign is its sample's sign (3061 has
		// 0x0B, −3061 has 0xF4). Starting at 3 compares sample 1 with sample 0, then each sample
		// with the one before it.
		for (int i = 3; i < pcm.length; i += 2)
			if ((pcm[i] < 0) != (pcm[i - 2] < 0))
				n++;
		return n;
	}
}
