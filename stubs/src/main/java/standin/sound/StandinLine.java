/* Stand-in for the desktop sound card: its playback and capture lines, paced in real time. */
package standin.sound;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * 16-bit signed little-endian mono at any rate. The device clock runs while the line is started:
 * position() is the number of frames played or captured so far.
 */
public abstract class StandinLine implements DataLine {
    private static final AudioFormat ANY_RATE = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
            AudioSystem.NOT_SPECIFIED, 16, 1, 2, AudioSystem.NOT_SPECIFIED, false);

    private final DataLine.Info info;
    /** the first of the controls */
    protected final FloatControl control;
    private final Control[] controls;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<LineListener>();
    protected AudioFormat format = new AudioFormat(48000, 16, 1, true, false);
    protected int bufferSize;
    private volatile boolean open, running;
    /** frames written (playback) or read (capture) */
    protected volatile long frames;
    private long base, started;

    StandinLine(Class lineClass, FloatControl... controls) {
        info = new DataLine.Info(lineClass, new AudioFormat[] {ANY_RATE}, 64, 1 << 20);
        this.controls = controls;
        control = controls[0];
    }

    protected synchronized long position() {
        if (!running)
            return base;
        return base + (System.nanoTime() - started) * (long) format.getFrameRate() / 1000000000L;
    }

    protected synchronized void restart(long pos) {
        base = pos;
        started = System.nanoTime();
    }

    static boolean pause() {
        try {
            Thread.sleep(1);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void event(LineEvent.Type type) {
        for (LineListener l : listeners)
            l.update(new LineEvent(this, type, position()));
    }

    public synchronized void open(AudioFormat format, int bufferSize) {
        if (!info.isFormatSupported(format))
            throw new IllegalArgumentException("unsupported format " + format);
        this.format = format;
        int fs = format.getFrameSize();
        this.bufferSize = bufferSize > 0 ? bufferSize / fs * fs : (int) format.getFrameRate() / 10 * fs;
        frames = base = 0;
        if (!open) {
            open = true;
            event(LineEvent.Type.OPEN);
        }
    }

    public void open(AudioFormat format) {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    public void open() {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    public synchronized void close() {
        stop();
        if (open) {
            open = false;
            event(LineEvent.Type.CLOSE);
        }
    }

    public synchronized void start() {
        if (open && !running) {
            started = System.nanoTime();
            running = true;
            event(LineEvent.Type.START);
        }
    }

    public synchronized void stop() {
        if (running) {
            base = position();
            running = false;
            event(LineEvent.Type.STOP);
        }
    }

    public synchronized void flush() {
        frames = position();
    }

    public void drain() {
        while (running && position() < frames && pause())
            ;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        // isActive here only mirrors isRunning, so it stays true through an underrun; a Java Sound
        // line reports active only while it is actually moving data.
        return running;
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getFramePosition() {
        return (int) position();
    }

    public long getLongFramePosition() {
        return position();
    }

    public long getMicrosecondPosition() {
        return (long) (position() * 1000000L / format.getFrameRate());
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    public DataLine.Info getLineInfo() {
        return info;
    }

    public Control[] getControls() {
        return controls.clone();
    }

    private Control find(Control.Type type) {
        for (Control c : controls)
            if (c.getType().equals(type))
                return c;
        return null;
    }

    public boolean isControlSupported(Control.Type type) {
        return find(type) != null;
    }

    public Control getControl(Control.Type type) {
        Control c = find(type);
        if (c == null)
            throw new IllegalArgumentException("no control " + type);
        return c;
    }

    public void addLineListener(LineListener listener) {
        listeners.add(listener);
    }

    public void removeLineListener(LineListener listener) {
        listeners.remove(listener);
    }

    /**
     * Playback line with VOLUME (the playback level of the desktop AudioDevice) and MASTER_GAIN;
     * write blocks while its buffer is full, and keeps what it got.
     */
    public static class Playback extends StandinLine implements SourceDataLine {
        private final ByteArrayOutputStream played = new ByteArrayOutputStream();

        Playback() {
            super(SourceDataLine.class, new FloatControl(FloatControl.Type.VOLUME, 0f, 1f, 0.01f, -1, 1f, "") {},
                    new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6.0206f, 0.01f, -1, 0f, "dB") {});
        }

        /** Everything written to this line so far. */
        public byte[] getPlayed() {
            return played.toByteArray();
        }

        // the device never plays past what was written
        protected synchronized long position() {
            return Math.min(super.position(), frames);
        }

        public int available() {
            return bufferSize - (int) (frames - position()) * format.getFrameSize();
        }

        public int write(byte[] b, int off, int len) {
            int fs = format.getFrameSize();
            // A byte count that is not a whole number of frames is silently cut down to whole
            // frames here, whereas SourceDataLine.write in Java Sound throws
            // IllegalArgumentException for it.
            len -= len % fs;
            synchronized (this) {
                if (!isOpen())
                    return 0;
                // after an underrun the device waits for the new data
                if (isRunning() && position() == frames)
                    restart(frames);
                played.write(b, off, len);
                frames += len / fs;
            }
            while (isRunning() && (frames - position()) * fs > bufferSize && pause())
                ;
            return len;
        }
    }

    /** Capture line with VOLUME; read blocks until the device has captured that much 1 kHz tone. */
    public static class Capture extends StandinLine implements TargetDataLine {
        Capture() {
            super(TargetDataLine.class, new FloatControl(FloatControl.Type.VOLUME, 0f, 1f, 0.01f, -1, 1f, "") {});
        }

        public int available() {
            int fs = format.getFrameSize();
            return (int) Math.min(position() - frames, bufferSize / fs) * fs;
        }

        public int read(byte[] b, int off, int len) {
            int fs = format.getFrameSize();
            // len is rounded down to whole frames here, whereas TargetDataLine.read in Java Sound
            // throws IllegalArgumentException for a count that is not a whole number of frames.
            int want = len / fs;
            while (isRunning() && position() - frames < want && pause())
                ;
            synchronized (this) {
                // an overrun loses the oldest frames
                frames = Math.max(frames, position() - bufferSize / fs);
                int n = (int) Math.min(want, position() - frames);
                // The read data is not recorded input but a generated 1 kHz sine with an amplitude
                // of 16000 times the VOLUME value, so every read yields this tone.
                double amp = 16000 * control.getValue();
                for (int i = 0; i < n; i++) {
                    int s = (int) (amp * Math.sin(2 * Math.PI * 1000 * (frames + i) / format.getFrameRate()));
                    b[off + 2 * i] = (byte) s;
                    b[off + 2 * i + 1] = (byte) (s >> 8);
                }
                frames += n;
                return n * fs;
            }
        }
    }
}
