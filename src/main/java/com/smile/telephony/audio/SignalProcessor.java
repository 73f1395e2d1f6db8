package com.smile.telephony.audio;

import java.io.File;

/**
 * Processes 10 ms frames of 16 bit little-endian mono PCM. Resampling between the processing rate
 * and the device rate, voice activity detection, automatic gain control and the suggested analog
 * capture level are computed here in Java. Noise suppression, the high-pass filter and echo
 * cancellation are a plain stand-in: they keep their settings only and leave the audio as it is,
 * because no available library does them on both x86 and Arm.
 */
public class SignalProcessor {

    /** Path prefix of the native libraries, e.g. "/dir/lib": load prefix + name + suffix. */
    public static String nativeLibraryPathPrefix;
    /** File suffix of the native libraries, e.g. ".so". */
    public static String nativeLibrarySuffix;

    static {
        // The directory is the first entry of java.library.path; the name's form comes from
        // the platform, e.g. "libaudio.so", "libaudio.dylib" or "audio.dll".
        String name = System.mapLibraryName("audio");
        int n = name.indexOf("audio");
        String dir = System.getProperty("java.library.path", "");
        int p = dir.indexOf(File.pathSeparatorChar);
        if (p != -1)
            dir = dir.substring(0, p);
        nativeLibraryPathPrefix = dir.length() == 0 ? name.substring(0, n) : new File(dir, name.substring(0, n)).getPath();
        nativeLibrarySuffix = name.substring(n + "audio".length());
    }

    /** Frame RMS above which a frame counts as speech, about -45 dBFS. */
    private static final int VAD_THRESHOLD = 180;
    /** Frames still reported as voice after speech ends. */
    private static final int VAD_HANG = 20;

    private int vad, hang;
    private int agcMode, agcLevel, agcGain;
    private double gainDb;
    private int captureLevel = 128;
    private int noiseSuppression, echoDelay;
    private boolean filter;
    /** last input sample of the previous frame, the start of the next interpolation */
    private int last;

    public SignalProcessor(int frameSamples, int rate, int nativeRate) {
    }

    public static SignalProcessor getInstance(int frameSamples, int rate, int nativeRate) {
        return new SignalProcessor(frameSamples, rate, nativeRate);
    }

    /**
     * Nothing to keep: resample takes the direction and the ratio from its buffer sizes.
     */
    public void setResampler(int fromRate, int toRate) {
    }

    /**
     * Converts one frame from in to out; the buffer sizes give the direction, e.g. 160 bytes at
     * 8000 Hz to 960 bytes at 48000 Hz or back. Going down each output sample is the mean of the
     * input samples it covers; going up the samples are interpolated linearly, one input sample
     * late so that frames join smoothly.
     */
    public void resample(byte[] in, byte[] out) {
        int n = in.length / 2;
        int m = out.length / 2;
        if (n == m) {
            System.arraycopy(in, 0, out, 0, 2 * n);
        } else if (m < n) {
            for (int j = 0; j < m; j++) {
                int a = j * n / m, b = (j + 1) * n / m;
                long s = 0;
                for (int i = a; i < b; i++)
                    s += sample(in, i);
                put(out, j, (int) (s / (b - a)));
            }
        } else {
            for (int j = 0; j < m; j++) {
                int i = j * n / m, frac = j * n % m;
                int a = i == 0 ? last : sample(in, i - 1);
                put(out, j, a + (sample(in, i) - a) * frac / m);
            }
            last = sample(in, n - 1);
        }
    }

    /**
     * Applies the gain control to the frame in place and returns 1 for voice, 0 for silence; 1
     * when voice detection is off.
     */
    public int process(byte[] frame) {
        int n = frame.length / 2;
        if (n == 0)
            return vad == 0 ? 1 : 0;
        long energy = 0;
        int peak = 0;
        for (int i = 0; i < n; i++) {
            int s = sample(frame, i);
            energy += (long) s * s;
            peak = Math.max(peak, Math.abs(s));
        }
        double rms = Math.sqrt((double) energy / n);
        boolean speech = rms > VAD_THRESHOLD;
        if (speech)
            hang = VAD_HANG;
        else if (hang > 0)
            hang--;

        if (agcMode > 0) {
            // Speech peaks lie about 12 dB above its RMS, so this puts them near -agcLevel dBFS.
            double target = -agcLevel - 12;
            double level = 20 * Math.log10(Math.max(rms, 1) / 32768);
            if (agcMode == 1) {
                // analog: suggest a capture level, the audio itself is left alone
                if (speech && level < target - 3 && captureLevel < 255)
                    captureLevel++;
                else if (speech && level > target + 3 && captureLevel > 0)
                    captureLevel--;
            } else {
                if (agcMode == 2) {
                    if (speech) {
                        double want = Math.min(Math.max(target - level, 0), agcGain);
                        gainDb += Math.max(-1, Math.min(1, want - gainDb));
                    }
                } else
                    gainDb = agcGain;
                double g = Math.pow(10, gainDb / 20);
                double limit = 32767 * Math.pow(10, -agcLevel / 20.0);
                if (peak * g > limit)
                    g = limit / peak;
                if (g != 1)
                    for (int i = 0; i < n; i++)
                        put(frame, i, (int) Math.max(-32768, Math.min(32767, Math.round(sample(frame, i) * g))));
            }
        }

        if (vad == 0)
            return 1;
        return hang > 0 ? 1 : 0;
    }

    /** Far-end reference for echo cancellation; not used by this stand-in. */
    public void render(byte[] frame) {
    }

    public void reset() {
        last = 0;
        hang = 0;
        gainDb = 0;
    }

    /** 1 on, 0 off */
    public void setVAD(int mode) {
        vad = mode;
    }

    /** 1 analog (capture level), 2 adaptive digital, 3 fixed digital; -1 or 0 off */
    public void setAGC(int mode) {
        agcMode = mode;
    }

    /** target level in dB below full scale */
    public void setAGCLevel(int level) {
        agcLevel = level;
    }

    /** largest digital gain in dB */
    public void setAGCCompressionGain(int gain) {
        agcGain = gain;
    }

    /** suggested analog capture level 0..255 */
    public int getSoundCaptureLevel() {
        return captureLevel;
    }

    public void setSoundCaptureLevel(int level) {
        captureLevel = Math.max(0, Math.min(255, level));
    }

    public void setNoiseSuppression(int level) {
        noiseSuppression = level;
    }

    public void setFilter() {
        filter = true;
    }

    /** echo (stream) delay in ms */
    public void setEchoCancellation(int delay) {
        echoDelay = delay;
    }

    private static int sample(byte[] b, int i) {
        return b[2 * i + 1] << 8 | b[2 * i] & 0xff;
    }

    private static void put(byte[] b, int i, int v) {
        b[2 * i] = (byte) v;
        b[2 * i + 1] = (byte) (v >> 8);
    }
}
