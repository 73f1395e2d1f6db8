package com.smile.sound;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class WavAudioFormatTest {

    @Test
    public void c4WavAudioFormat() {
        assertSame(WavAudioFormat.PCM8_ALAW, WavAudioFormat.getWavAudioFormat("alaw"));
        assertEquals("alaw", WavAudioFormat.PCM8_ALAW.getName());
        assertSame(WavAudioFormat.G729, WavAudioFormat.fromString("ITU-T G729"));
        assertEquals("ITU-T G729", WavAudioFormat.G729.toString());

        // a copy made from the bare record keeps the names; 6000 Hz is another format than 8000 Hz
        WavAudioFormat copy = new WavAudioFormat(new audioFormat(6000, 1, 2, 6));
        assertEquals(WavAudioFormat.PCM6_ALAW, copy);
        assertEquals("alaw6", copy.getName());
        assertEquals("A-Law 6 Khz", copy.toString());

        // a format it does not know is named by the record
        assertEquals("7/16000/1", new WavAudioFormat(16000, 1, 2, 7).getName());
    }
}
