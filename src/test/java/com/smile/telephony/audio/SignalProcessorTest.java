/*
 * Tests SignalProcessor resampling and voice detection on synthetic 16-bit little-endian sine
 * tones. tone builds one 80-sample frame whose phase continues from the earlier frames. crossings
 * counts sign changes and carries the last nonzero sample between frames in a one-element array,
 * so crossings at frame edges count too.
 */
package com.smile.telephony.audio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class SignalProcessorTest {

    private static byte[] tone(int freq, int amp, int frame, int samples) {
        byte[] b = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            // Sample i falls at (frame*samples+i)/(samples*100) seconds; with 80 samples that is
            // an 8000 Hz rate, and frame 1 starts at 10 ms.
            int v = (int) Math.round(amp * Math.sin(2 * Math.PI * freq * (frame * samples + i) / (samples * 100.0)));
            b[2 * i] = (byte) v;
            b[2 * i + 1] = (byte) (v >> 8);
        }
        return b;
    }

    /** sign changes between successive samples, counting from the previous frame's last sample */
    private static int crossings(byte[] b, int[] prev) {
        int c = 0;
        for (int i = 0; i < b.length; i += 2) {
            // Rebuilds the signed sample: the high byte keeps its sign, and the low byte is masked
            // to 0..255.
            int s = b[i + 1] << 8 | b[i] & 0xff;
            if (s != 0) {
                if (prev[0] != 0 && (s > 0) != (prev[0] > 0))
                    c++;
                prev[0] = s;
            }
        }
        return c;
    }

    @Test
    public void toneKeepsFrequencyThroughBothResamplingDirections() {
        SignalProcessor up = new SignalProcessor(80, 8000, 48000);
        up.setResampler(8000, 48000);
        SignalProcessor down = SignalProcessor.getInstance(80, 8000, 48000);
        down.setResampler(48000, 8000);
        int[] p8 = {0}, p48 = {0}, pback = {0};
        int c8 = 0, c48 = 0, cback = 0;
        for (int f = 0; f < 20; f++) {
            byte[] in = tone(1000, 8000, f, 80);          // 10 ms at 8000 Hz: 160 bytes
            // These are 480 samples of 2 bytes each.
            byte[] wide = new byte[960];                  // 10 ms at 48000 Hz: 960 bytes
            byte[] back = new byte[160];
            up.resample(in, wide);
            down.resample(wide, back);
            c8 += crossings(in, p8);
            c48 += crossings(wide, p48);
            cback += crossings(back, pback);
        }
        // 200 ms of 1000 Hz: 400 zero crossings
        assertEquals(c8, c48, 2);
        assertEquals(c8, cback, 2);
        assertEquals(400, c48, 3);
    }

    @Test
    public void vadTellsSilenceFromSpeech() {
        SignalProcessor sp = new SignalProcessor(80, 8000, 48000);
        sp.setVAD(1);
        // A tone of amplitude 4 is near silence, while amplitude 3000 counts as speech.
        byte[] quiet = tone(300, 4, 0, 80);
        assertEquals(0, sp.process(quiet));
        assertEquals(1, sp.process(tone(300, 3000, 0, 80)));
    }
}
