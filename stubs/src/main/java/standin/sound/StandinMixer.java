/* Stand-in for the desktop sound card: one mixer with a playback line and a capture line. */
package standin.sound;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;

public class StandinMixer implements Mixer {
    public final StandinLine.Playback playback = new StandinLine.Playback();
    public final StandinLine.Capture capture = new StandinLine.Capture();
    private final Mixer.Info info;

    StandinMixer(String name) {
        info = new Mixer.Info(name, "standin", "Stand-in sound card", "1") {};
    }

    public Mixer.Info getMixerInfo() {
        return info;
    }

    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] {playback.getLineInfo()};
    }

    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[] {capture.getLineInfo()};
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return info.matches(playback.getLineInfo()) ? getSourceLineInfo() : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return info.matches(capture.getLineInfo()) ? getTargetLineInfo() : new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info info) {
        return info.matches(playback.getLineInfo()) || info.matches(capture.getLineInfo());
    }

    public Line getLine(Line.Info info) {
        if (info.matches(playback.getLineInfo()))
            return playback;
        if (info.matches(capture.getLineInfo()))
            return capture;
        throw new IllegalArgumentException("no such line: " + info);
    }

    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? 1 : 0;
    }

    public Line[] getSourceLines() {
        return playback.isOpen() ? new Line[] {playback} : new Line[0];
    }

    public Line[] getTargetLines() {
        return capture.isOpen() ? new Line[] {capture} : new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("no synchronization");
    }

    public void unsynchronize(Line[] lines) {
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    public void open() {
    }

    public void close() {
    }

    /**
     * Always reports open, even before open or after close, since both do nothing here; a real
     * Java Sound mixer reports false until opened.
     */
    public boolean isOpen() {
        return true;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type type) {
        return false;
    }

    public Control getControl(Control.Type type) {
        throw new IllegalArgumentException("no control " + type);
    }

    /**
     * The listener is dropped, so no OPEN or CLOSE line events are ever sent, unlike real Java
     * Sound lines.
     */
    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
}
