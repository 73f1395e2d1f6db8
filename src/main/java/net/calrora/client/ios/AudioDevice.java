/*
 * Connects native audio input and output to 8 kHz 16-bit mono streams. Captured bytes at the
 * native rate go to putFrame, where they are collected into 10 ms frames, resampled and processed
 * by spRecord, then written to the capture OutputStream with silence suppression. getFrame reads 8
 * kHz frames from the playback InputStream, runs them through spPlayback and resamples them to the
 * native rate. rhandle and phandle hold the native recorder and player, with 0 meaning none. The
 * synchronized start and stop methods keep these handles and the stopped flag consistent.
 */
package net.calrora.client.ios;

import com.smile.telephony.PipeInputStream;
import com.smile.telephony.PipeOutputStream;
import com.smile.telephony.audio.SignalProcessor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import smile.cti.phone.DeviceListener;
import smile.cti.phone.audio.AudioSystem;
import smile.util.ResourceStore;
import smile.util.Utils;

public class AudioDevice implements AudioSystem {

    static {
        // If loading from the SignalProcessor path fails, the loader falls back to "audio" from
        // java.library.path. Failures are only printed, so a missing library shows up as an
        // UnsatisfiedLinkError at the first native call.
        try {
            System.load(SignalProcessor.nativeLibraryPathPrefix + "audio" + SignalProcessor.nativeLibrarySuffix);
            ResourceStore.syslog("Library : " + SignalProcessor.nativeLibraryPathPrefix + "audio" + SignalProcessor.nativeLibrarySuffix + " is loaded");
        } catch (Throwable e) {
            System.out.println(e);
            try {
                System.loadLibrary("audio");
            } catch (Throwable t) {
                System.out.println(t);
            }
        }
    }

    public static final String DEVICE_RECEIVER = "Receiver";
    public static final String DEVICE_SPEAKER = "Speaker";
    public static final String DEVICE_MICROPHONE = "Microphone";

    public static final int SAMPLE_RATE = 48000; // native audio sampling rate
    public static final int STREAM_DELAY_MS = 120; // Audio Echo Cancellation delay

    /**
     * Holds 300000 little-endian noise samples, filled once by the constructor and read by
     * fillNoise.
     */
    private byte[] GAUSSIAN = new byte[600000];
    private String activePlaybackLine;
    private InputStream inputStream;
    private volatile OutputStream outputStream;
    private SignalProcessor spPlayback;
    private SignalProcessor spRecord;
    private int stream_delay_ms = STREAM_DELAY_MS;
    private int agcPlaybackMode = 3;
    private int agcRecordMode = 3;
    private boolean mute;
    /**
     * scount counts muted calls, or frames held back as silence, since the last write; stcount
     * counts the hangover frames still to be sent after speech ends.
     */
    private int scount, stcount;
    /**
     * The number of bytes in 10 ms at the native rate: 160 * 48000 / 8000 = 960.
     */
    public int nativesize;
    public int samplerate = SAMPLE_RATE; // native audio sampling rate

    private byte[] output = new byte[160];  // 10 ms, 8000, 16bit, mono
    private byte[] input = new byte[160];   // 10 ms, 8000, 16bit, mono

    private boolean vadMode = true;

    private int noiseOffset;

    private int testSoundId = 1105;
    private long testStart;

    /**
     * in gathers captured native bytes up to nativesize, with inoff as the fill position; invad
     * counts consecutive voiced playback frames.
     */
    private byte[] in;
    private int inoff;
    private int invad;
    private boolean stopped, silon;
    /**
     * Volatile because the keep-alive thread polls rhandle outside the lock.
     */
    private volatile long rhandle, phandle;

    public AudioDevice() {
        init(samplerate, 10);
        spRecord = new SignalProcessor(80, 8000, samplerate);
        spRecord.setResampler(samplerate, 8000);
        spRecord.setAGCCompressionGain(18);
        spRecord.setAGCLevel(0);
        spRecord.setAGC(agcRecordMode);
        spRecord.setVAD(1);
        spRecord.setFilter();
        spRecord.setNoiseSuppression(2);
        spRecord.setEchoCancellation(stream_delay_ms);

        spPlayback = new SignalProcessor(80, 8000, samplerate);
        spPlayback.setResampler(8000, samplerate);
        spPlayback.setNoiseSuppression(2);
        spPlayback.setFilter();
        spPlayback.setAGC(agcPlaybackMode);
        spPlayback.setVAD(1);
        spPlayback.setAGCCompressionGain(9);
        spPlayback.setAGCLevel(3);

        nativesize = 160 * samplerate / 8000;
        in = new byte[nativesize];

        Random random = new Random();
        // Each pass writes one sample: round(8 * r) - 4 gives an integer in -4..4, stored low byte
        // first.
        for (int i = 0, m = 8; i < 600000;) {
            int n = (int) ((double) Math.round(((double) m * random.nextDouble())) - (double) (m / 2));
            GAUSSIAN[i++] = (byte) (n & 0xff);
            GAUSSIAN[i++] = (byte) (n >> 8);
        }

        ResourceStore.toLog(this + " init");
    }

    public void setState(boolean on) {
        ResourceStore.toLog("setAudioSessionState " + on + " handle=" + rhandle + " phandle=" + phandle + " stopped=" + stopped);
        // Starting runs on a new thread, so the caller does not wait on native startup; stopping
        // runs on the caller's thread.
        if (on) {
            new Thread() {

                public void run() {
                    startAudio();
                }
            }.start();
        } else
            stopAudio();
    }

    public void setDeviceListener(DeviceListener listener) {
    }

    /**
     * The player is stopped with true only if no recorder is open; the recorder always gets true.
     * Once rhandle is 0, the keep-alive thread keeps a pipe output fed.
     */
    private synchronized void stopAudio() {
        stopped = true;
        if (phandle != 0)
            stopPlayback(phandle, rhandle == 0);
        if (rhandle != 0)
            stopRecord(rhandle, true);

        new Thread() {

            public void run() {
                sendKeepAlive();
            }
        }.start();
    }

    private synchronized void startAudio() {
        // Otherwise, any leftover player or recorder is stopped first, so both are reopened
        // together.
        if (!stopped && phandle != 0 && rhandle != 0)
            return;

        if (phandle != 0)
            stopPlayback(phandle, rhandle == 0);
        if (rhandle != 0)
            stopRecord(rhandle, true);

        // Clearing activePlaybackLine after a stop keeps a later openPlaybackLine("Speaker") from
        // being skipped as already active.
        if (stopped) {
            init(samplerate, 10);
            if (DEVICE_SPEAKER.equals(activePlaybackLine)) {
                routeOutputToSpeaker(false);
                activePlaybackLine = null;
            }
        }

        if (inputStream != null)
            startPlayback(inputStream);
        if (outputStream != null)
            startCapture(outputStream);
        // stopped stays true if either handle failed to open or its stream was null, so the next
        // start tries again.
        stopped = rhandle == 0 || phandle == 0;
    }

    public Enumeration<String> getCaptureLines() {
        String[] deviceNames = new String[] {DEVICE_MICROPHONE};
        Vector v = new Vector();

        for (int i = 0; i < deviceNames.length; i++)
            v.add(deviceNames[i]);

        ResourceStore.toLog("getCaptureLines: " + v);
        return v.elements();
    }

    public Enumeration<String> getPlaybackLines() {
        String[] deviceNames = new String[] {DEVICE_RECEIVER, DEVICE_SPEAKER};
        Vector v = new Vector();

        for (int i = 0; i < deviceNames.length; i++)
            v.add(deviceNames[i]);

        ResourceStore.toLog("getPlaybackLines: " + v);
        return v.elements();
    }

    public void openCaptureLine(String linename) throws Exception {
    }

    /**
     * Switching lines sets the playback AGC to gain 40 and level 0 for the speaker, or 18 and 3
     * otherwise. activePlaybackLine is set before a running player is restarted, because
     * startPlayback reads it to pick the gain.
     */
    public synchronized void openPlaybackLine(String linename) throws Exception {
        ResourceStore.toLog("openPlaybackLine " + linename + " activePlaybackLine=" + activePlaybackLine);
        if (linename.equals(activePlaybackLine))
            return;
        boolean speaker = linename.equals(DEVICE_SPEAKER);
        routeOutputToSpeaker(speaker);
        spPlayback.setAGCCompressionGain(speaker ? 40 : 18);
        spPlayback.setAGCLevel(speaker ? 0 : 3);
        activePlaybackLine = linename;
        if (phandle != 0) {
            stopPlayback(phandle, false);
            startPlayback(inputStream);
        }
    }

    public void closeCaptureLine() {
    }

    public void closePlaybackLine() {
        ResourceStore.toLog("closePlaybackLine "+ activePlaybackLine);
        if (activePlaybackLine != null) {
            if (activePlaybackLine.equals(DEVICE_SPEAKER))
                routeOutputToSpeaker(false);
            activePlaybackLine = null;
        }
    }

    /**
     * Treats pcm as 16-bit little-endian samples; for example, bytes 0x10,0x00 with gain 2.0
     * become 0x20,0x00.
     */
    private void amp(byte[] pcm, double gain) {
        for (int i = 0; i < pcm.length; i += 2) {
            int s = (int) ((pcm[i + 1] << 8 | pcm[i] & 0xff) * gain);
            pcm[i] = (byte) (s & 0xff);
            pcm[i + 1] = (byte) (s >> 8);
        }
    }

    public void putFrame(byte[] data, int len) {
        try {
            // While muted, calls are ignored until scount passes 100; then one silent frame is
            // sent and scount goes back to 0.
            if (mute) {
                if (++scount >= 100) {
                    scount = 0;
                    outputStream.write(new byte[output.length], 0, output.length);
                }
                return;
            }
            // With nativesize 960, inoff 900 and len 120, this copies 60 bytes and completes a
            // frame; the other 60 bytes then go to the start of in, leaving inoff at 60.
            int l = Math.min(len, nativesize - inoff);
            System.arraycopy(data, 0, in, inoff, l);
            inoff += l;
            if (inoff >= nativesize) { // a full native frame is collected
                spRecord.resample(in, output);
                int vad = spRecord.process(output);
                if (vad == 0 && !silon) {
                    silon = true;
                    stcount = Utils.intRandom(50, 100); // frames still sent after speech ends
                } else if (vad != 0 && silon) {
                    silon = false;
                    stcount = 0;
                }
                // A frame is written when VAD is off, the output is not a pipe, voice is present,
                // the silent count passes 300 (one frame in 301), or hangover remains. Because of
                // short-circuiting, scount and stcount change only when their test is reached.
                if (!vadMode || !(outputStream instanceof PipeOutputStream) || vad != 0 || ++scount > 300 || stcount-- > 0) {
                    scount = 0;
                    outputStream.write(output, 0, output.length);
                }
                inoff -= nativesize;
            }
            int dlen = len - l;
            if (dlen > 0) {
                System.arraycopy(data, l, in, inoff, dlen);
                inoff += dlen;
                if (inoff >= nativesize)
                    inoff -= nativesize;
            }
        } catch (Exception e) {
            ResourceStore.toLog("putFrame: " + e);
        }
    }

    private void sendKeepAlive() {
        byte[] data = new byte[160]; // 10 ms, 8000, 16bit, mono
        // The frame is filled once, and the same 160 bytes are sent every second.
        fillNoise(data, 0, data.length);
        try {
            // keep the outgoing stream alive while recording is stopped
            while (rhandle == 0 && outputStream instanceof PipeOutputStream) {
                outputStream.write(data, 0, data.length);
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Divides the sum of absolute samples by the byte count, giving half the mean magnitude; for
     * example, 80 samples of 100 give 8000 / 160 = 50.
     */
    private int getLevel(byte[] data) {
         int midvalue = 0;
         for (int i = 0; i < data.length; i += 2)
         midvalue += Math.abs(data[i + 1] << 8 | data[i] & 0xff);
         return midvalue / data.length;
    }

    public byte[] getFrame(int len) {
        // Sized for 10 ms at the native rate; the buffer stays all zero when there is no input
        // stream or a read throws.
        int nativesize = 160 * this.samplerate / 8000;
        byte[] out = new byte[nativesize];
        if (inputStream == null)
            return out;

        try {
            byte[] input = new byte[160];
            boolean nodata = true;
            int vad = 0;
            // For a pipe, unvoiced frames are read and skipped while it holds more than its
            // minimum buffer, which drains a backlog of silence. The loop stops at a voiced frame,
            // when the backlog reaches the minimum, or after one read from a non-pipe stream.
            for (int n; (n = inputStream.read(input, 0, input.length)) > 0;) {
                nodata = false;
                if (inputStream instanceof PipeInputStream)
                    vad = spPlayback.process(input);
                if (vad == 1 || !(inputStream instanceof PipeInputStream) || inputStream.available() <= ((PipeInputStream) inputStream).getMinBufferSize())
                    break;
            }

            if (nodata)
                fillNoise(input, 0, input.length); // synthesize presence
            invad = vad == 1 ? ++invad : 0;
            spPlayback.resample(input, out);
            if (rhandle != 0)
                spRecord.render(input); // playback reference for echo cancellation
            return out;
        } catch (Exception e) {
        }

        return out;
    }

    private void fillNoise(byte[] data, int offs, int len) {
        // Wraps to the start when fewer than data.length bytes remain after noiseOffset.
        if (noiseOffset + data.length >= GAUSSIAN.length)
            noiseOffset = 0;
        System.arraycopy(GAUSSIAN, noiseOffset, data, offs, len);
        noiseOffset += len;
    }

    private native void init(int samplerate, int buffersize);

    private native String[] getCaptureDevices();

    private native String[] getPlaybackDevices();

    private native void routeOutputToSpeaker(boolean on);

    private native int getSamplingRate();

    protected native boolean setAudioSessionActive(boolean active);

    public native float getCaptureLevel();

    public native float getPlaybackLevel();

    public native void setCaptureLevel(float level);

    public native void setPlaybackLevel(float level);

    private native long startRecorder(int samplerate);

    private native void stopRecorder(long handle, boolean stop);

    /**
     * A recorder is opened only when none runs, and inoff and silon are then reset so putFrame
     * starts a fresh frame; a running recorder simply writes to the new stream.
     */
    public synchronized void startCapture(OutputStream stream) {
        ResourceStore.toLog("startCapture rhandle=" + rhandle + " phandle=" + phandle + " stopped=" + stopped);
        outputStream = stream;
        spRecord.reset();
        if (rhandle == 0) {
            inoff = 0;
            silon = false;
            rhandle = startRecorder(samplerate);
        }
        ResourceStore.toLog("startCapture handle=" + rhandle + " stream=" + stream + " sample_rate=" + getSamplingRate());
    }

    public void stopCapture() {
        stopRecord(rhandle, phandle == 0);
        outputStream = null;
        ResourceStore.toLog("stopCapture handle=" + rhandle + " phandle=" + phandle);
    }

    /**
     * The handle comparison keeps a stale handle from stopping a recorder opened later. Setting
     * rhandle to 0 lets the sendKeepAlive loop run.
     */
    private synchronized void stopRecord(long handle, boolean b) {
        if (rhandle == handle) {
            ResourceStore.toLog("stopRecorder handle=" + rhandle + " b=" + b);
            stopRecorder(rhandle, b);
            rhandle = 0;
        }
    }

    private synchronized void stopPlayback(long handle, boolean b) {
        if (phandle == handle) {
            ResourceStore.toLog("stopPlayer handle=" + phandle + " b=" + b);
            stopPlayer(phandle, b);
            phandle = 0;
        }
    }

    private native long startPlayer(int samplerate, double gain);

    private native void stopPlayer(long handle, boolean stop);

    public synchronized void startPlayback(InputStream stream) {
        ResourceStore.toLog("startPlayback handle=" + phandle + " rhandle=" + rhandle + " activePlaybackLine=" + activePlaybackLine + " stopped=" + stopped);
        spPlayback.reset();
        if (phandle == 0) {
            // The gain is fixed when the player opens, which is why openPlaybackLine restarts a
            // running player.
            double gain = DEVICE_SPEAKER.equals(activePlaybackLine) ? 3.0 : 1.0;
            phandle = startPlayer(samplerate, gain);
        }
        inputStream = stream;
        ResourceStore.toLog("startPlayback handle=" + phandle + " inputStream=" + inputStream + " sample_rate=" + getSamplingRate());
    }

    public void stopPlayback() {
        ResourceStore.toLog("stopPlayback handle=" + phandle + " rhandle=" + rhandle);
        // The stream is dropped first, so getFrame returns zeros from then on.
        inputStream = null;
        if (phandle != 0)
            stopPlayback(phandle, rhandle == 0);
        ResourceStore.toLog("stopPlayback handle=" + phandle);
    }

    public void setCaptureAGC(boolean mode) {
        // Disabling passes -1, while the stored mode 3 is kept for re-enabling.
        spRecord.setAGC(mode ? agcRecordMode : -1);
    }

    public void setPlaybackAGC(boolean mode) {
        spPlayback.setAGC(mode ? agcPlaybackMode : -1);
    }

    public void setAEC(int mode) {
        // 0 selects the default 120 ms delay.
        if (mode == 0)
            mode = stream_delay_ms;
        spRecord.setEchoCancellation(mode);
    }

    public int getPlaybackStreamLevel() {
        return 0;
    }

    public int getCaptureStreamLevel() {
        return 0;
    }

    public void setMute(boolean value) {
        mute = value;
        spRecord.reset();
    }

    public boolean getMute() {
        return mute;
    }

    public void setVAD(boolean mode) {
        // vadMode also decides in putFrame whether silent frames are held back; when it is off,
        // every frame is written.
        this.vadMode = mode;
        spRecord.setVAD(mode ? 1 : 0);
    }
}
