package com.smile.telephony;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class AudioConverter {

    /**
     * Duration of a sound file in whole seconds, rounded up; 0 for a file whose format Java Sound
     * does not read or whose length it does not know.
     */
    public static int getMediaDuration(File file) throws Exception {
        AudioFileFormat aff;
        try {
            aff = AudioSystem.getAudioFileFormat(file);
        } catch (UnsupportedAudioFileException e) {
            return 0;
        }
        AudioFormat format = aff.getFormat();
        long frames = aff.getFrameLength();
        float rate = format.getFrameRate();
        if (frames == AudioSystem.NOT_SPECIFIED || rate <= 0)
            return 0;
        return (int) Math.ceil(frames / rate);
    }
}
