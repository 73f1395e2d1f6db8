/*
 * Wraps Java Sound for a phone. It scans the mixers into name-to-line and name-to-volume-control
 * tables, picks one playback and one capture line, and runs one high-priority thread for each
 * direction. The Player reads 8000 Hz 16-bit frames from the InputStream given to startPlayback,
 * processes them, upsamples them to 48000 Hz and writes them to the SourceDataLine, and it also
 * hands each frame to spRecord. The Recorder reads 48000 Hz audio from the TargetDataLine,
 * downsamples it and processes it through spRecord, then writes 8000 Hz frames to the OutputStream
 * given to startCapture. The threads poll the input and output fields, so setting or clearing a
 * stream is enough to open or close a line. A daemon timer rescans the mixers every 3 s, reports
 * devices that appear or disappear to the DeviceListener, and reselects the lines.
 */
package smile.cti.phone.audio.impl;

import com.smile.telephony.PipeInputStream;
import com.smile.telephony.audio.SignalProcessor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.CompoundControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import smile.cti.phone.DeviceListener;
import smile.cti.phone.audio.AudioSystem;
import smile.util.ResourceStore;

public class AudioDevice implements AudioSystem {
    public static final int MAIN_LINE = 0;
    public static final int PAGING_LINE = 1;
    /**
     * Low-level random noise as 16-bit little-endian samples
     */
    private static byte[] GAUSSIAN = new byte[300000];

    /**
     * Mixer names from the latest scan, in mixer order and without duplicates. findAudioDevices
     * replaces the whole Vector, and a thread that hits LineUnavailableException clears it so that
     * the next scan counts as a change.
     */
    private Vector lines;
    /**
     * Maps a mixer name to its SourceDataLine or TargetDataLine. A second line from the same mixer
     * is stored under the name padded with trailing spaces, which is why the lookups also match by
     * prefix.
     */
    private Hashtable slines, tlines;
    /**
     * Maps a name to a Vector of VOLUME FloatControls for the playback or capture level. Only the
     * first control of each Vector is ever used.
     */
    private Hashtable scontrols, tcontrols;
    private AudioFormat format;
    private SourceDataLine sLine;
    private TargetDataLine tLine;
    private String sLineName;
    private String tLineName;
    private String pLineName;
    private Player player;
    private Recorder recorder;
    boolean playing, recording;
    /**
     * Line buffer lengths in ms. The value 120 gives 120*2*48 = 11520 bytes at 48 kHz 16-bit mono.
     * A thread reads them when it starts, so a change applies to the next thread started.
     */
    private int sbufSize = 120;
    private int tbufSize = 120;
    /**
     * Frame length in ms. At 8000 Hz 16-bit, one 10 ms frame is 10*16 = 160 bytes.
     */
    private int frameTime = 10;
    private InputStream input;
    private OutputStream output;
    private boolean released = false;
    private boolean mute = false;
    private boolean vad = false;
    private int agcPlaybackMode = 3;
    private int agcRecordMode = 3;
    private boolean agcPlayback;
    private boolean agcRecord;
    private boolean aecEnabled;
    /**
     * Echo delay in ms, given to spRecord at construction and again each time a Recorder thread
     * starts.
     */
    private int stream_delay_ms = 140;

    private SignalProcessor spRecord;
    private SignalProcessor spPlayback;

    /** capture stream audio level */
    private int reclevel;
    /** playback stream audio level */
    private int playlevel;
    /**
     * Last capture level set, treated as a fraction of the control range. It is reapplied when a
     * capture line is chosen or started.
     */
    private float recordlevel = 0.5f;

    private boolean sLineStarted;
    private boolean tLineStarted;

    private boolean alwaysRunning;
    private DeviceListener deviceListener;

    /**
     * Names chosen through openPlaybackLine and openCaptureLine. setLines tries them first on
     * every rescan.
     */
    private String selectedPlaybackLine;
    private String selectedCaptureLine;
    /**
     * True when os.name contains "windows". The playback level is then applied as given, not
     * scaled by the control's current value.
     */
    private boolean absPlayLevel;
    
    // generate low-level noise samples
    static {
        Random random = new Random();
        
        int max = 4;
        
        int i = 0;
        do {
            // round(4*u) gives 0 to 4, and subtracting 2 gives -2 to 2, so the noise never exceeds
            // 2 of a 32767 full scale.
            int n = (int) (Math.round(max *random.nextDouble()) - max/2);
            
            // Each sample is stored low byte first. The high byte, n >> 8, is 0 or 0xFF depending
            // on the sign.
            GAUSSIAN[i++] = (byte) (n & 0xff);
            GAUSSIAN[i++] = (byte) (n >> 8);
        } while (i < GAUSSIAN.length);
    }

    public AudioDevice() {
        // 16 bit, mono, signed, little-endian
        int sampleRate = 48000;
        
        // 48000 Hz mono 16-bit is 2 bytes per frame, or 96000 bytes per second. The lines run at
        // this rate, while both streams carry 8000 Hz.
        format = new AudioFormat(sampleRate, 16, 1, true, false);
        
        // frameTime*8 is 80, the number of samples in one 10 ms frame at 8000 Hz. The record
        // processor is set to convert 48000 Hz to 8000 Hz.
        spRecord = SignalProcessor.getInstance(frameTime*8, 8000, sampleRate);
        spRecord.setResampler((int)format.getSampleRate(), 8000);
        spRecord.setFilter();
        spRecord.setNoiseSuppression(2);
        spRecord.setEchoCancellation(stream_delay_ms);
        // The playback processor converts the other way, 8000 Hz to 48000 Hz.
        spPlayback = SignalProcessor.getInstance(frameTime*8, 8000, sampleRate);
        spPlayback.setResampler(8000, (int)format.getSampleRate());
        spPlayback.setNoiseSuppression(1);
        spPlayback.setVAD(1);
        // Any failure during AGC setup, an Error included, is swallowed so that the device is
        // still built.
        try {
            spPlayback.setAGCLevel(3);
            spPlayback.setAGCCompressionGain(12);
            spRecord.setAGCLevel(6);
            spRecord.setAGCCompressionGain(9);
        } catch (Throwable t) {
        }
        
        String osname = System.getProperty("os.name").toLowerCase();
        absPlayLevel = osname.contains("windows");
        
        // get all available audio mixers                
        findAudioDevices();
        // findAudioDevices must fill lines and the tables first. setLines then starts a thread for
        // each line it manages to select.
        setLines();

        /*
         * Creating Timer and Timer Task.
         */
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {
                    // Runs on a daemon Timer, first after 10 s and then every 3 s. Catching the
                    // exception matters, because an uncaught exception in a TimerTask ends the
                    // Timer thread and cancels all later runs.
                    checkLines();
                } catch (Exception e) {
                    ResourceStore.error("checkLines", e);
                }
            }
        };

        /*
         * Scheduling task to execute after each 3 second
         */
        new Timer(true).scheduleAtFixedRate(task, 10000, 3000);
    }

    /**
     * Returns at once when the name list has not changed. Otherwise it compares the old and new
     * non-"Port " names, reduces each name to the text between its first '(' and last ')', merges
     * names that share a prefix into one event, notifies deviceListener and reselects the lines.
     * deviceListener is called without a null check, so setDeviceListener must come before any
     * device change.
     */
    private void checkLines() {
        Collection oldlines = new HashSet(lines);
        if (!findAudioDevices())
            return;
        Collection newlines = new HashSet(lines);

        Collection added = new HashSet();
        Collection removed = new HashSet();
        Iterator itr = oldlines.iterator();
        while (itr.hasNext()) {
            String line = (String) itr.next();
            if (line.startsWith("Port "))
                continue;
            if (!newlines.contains(line))
                removed.add(line);
        }

        String sname = null;
        String tname = null;

        itr = newlines.iterator();
        while (itr.hasNext()) {
            String line = (String) itr.next();
            if (line.startsWith("Port "))
                continue;

            if (!oldlines.contains(line)) {
                added.add(line);
                // A new name that begins with a removed name is taken to be the same device,
                // renamed. For example, removed "Mic (USB)" and added "Mic (USB) 2" cancel each
                // other, and no event fires.
                Iterator itr2 = removed.iterator();
                while (itr2.hasNext()) {
                    String str = (String) itr2.next();
                    if (line.startsWith(str)) {
                        added.remove(line);
                        removed.remove(str);
                        break;
                    }
                }
            }
        }

        itr = removed.iterator();
        while (itr.hasNext()) {
            String str = (String) itr.next();
            // For example, "Headset (USB Audio)" becomes "USB Audio". A name with no '(' is kept
            // whole.
            int n = str.indexOf('(');
            if (n != -1 && n < str.length() - 1) {
                str = str.substring(n + 1);
                n = str.lastIndexOf(')');
                if (n != -1)
                    str = str.substring(0, n);
            }
            // Names sharing a prefix are merged. Removed "Headset (USB Audio)" and "Microphone
            // (USB Audio)" both become "USB Audio": the first sets sname, the second starts with
            // it and replaces it, and a single deviceRemoved("USB Audio") fires after the loop. A
            // name unrelated to sname is reported at once.
            if (sname != null && !str.startsWith(sname)) {
                if (!sname.startsWith(str))
                    deviceListener.deviceRemoved(str);
                continue;
            }
            sname = str;
        }
        if (sname != null)
            deviceListener.deviceRemoved(sname);

        itr = added.iterator();
        while (itr.hasNext()) {
            String str = (String) itr.next();
            int n = str.indexOf('(');
            if (n != -1 && n < str.length() - 1) {
                str = str.substring(n + 1);
                n = str.lastIndexOf(')');
                if (n != -1)
                    str = str.substring(0, n);
            }
            if (tname != null && !str.startsWith(tname)) {
                // No add is reported when the previous scan found no names. Devices present at the
                // first non-empty scan therefore raise no event.
                if (!tname.startsWith(str) && !oldlines.isEmpty())
                    deviceListener.deviceAdded(str);
                continue;
            }
            tname = str;
        }

        ResourceStore.toLog("checkLines added=" + added + " removed=" + removed + " tname=" + tname + " sname=" + sname);

        if (tname != null && !oldlines.isEmpty())
            deviceListener.deviceAdded(tname);

        // Reselecting lets a new device be picked up and a vanished line be replaced.
        setLines();
    }

    /**
     * Chooses playback first, then capture, because the capture order depends on sLineName. Each
     * successful selection may stop the current thread and start a new one.
     */
    private void setLines() {
        ResourceStore.toLog("lines=" + lines+" selectedPlaybackLine="+selectedPlaybackLine+" selectedCaptureLine="+selectedCaptureLine);

        // Reordering a clone leaves lines itself in scan order.
        Vector slines = (Vector) lines.clone();
        if (selectedPlaybackLine != null) {
            if (slines.remove(selectedPlaybackLine))
                slines.insertElementAt(selectedPlaybackLine, 0);
        }

        for (int i = 0; i < slines.size(); i++) {
            String name = (String) slines.get(i);
            if (name.startsWith("Port "))
                continue;
            try {
                // Throws when no key matches the name exactly or by prefix.
                setSourceLine(name);
            } catch (Exception e) {
                ResourceStore.toLog(name + ": " + e);
                continue;
            }
            // A name that throws is skipped, so a line picked earlier does not end the search.
            if (sLine != null)
                break;
        }

        Vector tlines = (Vector) lines.clone();
        // Capture prefers the user's choice, and otherwise the chosen playback name. Both
        // directions then come from one mixer when it offers both, as checkName makes happen for
        // "Primary Sound Device".
        if (selectedCaptureLine != null && tlines.remove(selectedCaptureLine)) {
            tlines.insertElementAt(selectedCaptureLine, 0);
        } else if (sLineName != null && tlines.remove(sLineName)) {
            tlines.insertElementAt(sLineName, 0);
        }

        for (int i = 0; i < tlines.size(); i++) {
            String name = (String) tlines.get(i);
            if (name.startsWith("Port "))
                continue;
            try {
                // The first name that opens ends the search. Failures are only logged, so if none
                // opens the capture line stays as it was.
                setTargetLine(name);
                break;
            } catch (Exception e) {
                ResourceStore.toLog(name + ": " + e);
            }
        }

        ResourceStore.toLog("slines=" + this.slines + "\ntlines=" + this.tlines + "\nscontrols=" + scontrols + "\ntcontrols=" + tcontrols);
    }

    @Override
    public void finalize() {
        // Stops both threads if the object is collected while they still run.
        stopPlayer();
        stopRecorder();
    }

    public String getSourceLineName() {
        return sLineName;
    }

    public String getTargetLineName() {
        return tLineName;
    }

    public String getPagingLineName() {
        return pLineName;
    }
    
    /**
     * Tries an exact key first, then the first key that is a prefix of name or has name as its
     * prefix. Hashtable order is unspecified, so which of several padded keys wins is not fixed.
     */
    public void setSourceLine(String name) throws LineUnavailableException {
        SourceDataLine line = (SourceDataLine)slines.get(name);
        if (line == null) {
            Iterator itr = slines.keySet().iterator();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                if (name.startsWith(key) || key.startsWith(name)) {
                    line = (SourceDataLine)slines.get(key);
                    break;
                }
            }
        }
        if (line == null)
            throw new LineUnavailableException(name + " source line not available");

        // The old Player must stop before sLine changes. The thread works through the sLine field
        // and would otherwise drain and close the new line.
        if (line != sLine) {
            if (sLine != null)
                stopPlayer();

            sLine = line;
        }

        // A Player starts only when none exists. Choosing the same line again keeps the running
        // thread.
        if (player == null)
            startPlayer();

        sLineName = name;
        // The paging name takes the first playback name chosen and is not updated afterwards.
        if (pLineName == null)
            pLineName = sLineName;

        ResourceStore.toLog("setSourceLine " + name + " line=" + sLine);
    }

    public void setTargetLine(String name) throws LineUnavailableException {
        TargetDataLine line = (TargetDataLine)tlines.get(name);
        if (line == null) {
            Iterator itr = tlines.keySet().iterator();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                if (name.startsWith(key) || key.startsWith(name)) {
                    line = (TargetDataLine)tlines.get(key);
                    break;
                }
            }
        }
        if (line == null)
            throw new LineUnavailableException(name + " target line not available");

        // tLineName is set before setCaptureLevel because getRecordControls picks controls by
        // matching tLineName.
        tLineName = name;
        if (line != tLine) {
            if (tLine != null)
                stopRecorder();

            tLine = line;
            setCaptureLevel(recordlevel);
        }

        if (recorder == null)
            startRecorder();

        ResourceStore.toLog("setTargetLine " + name + " line=" + tLine);
    }

    public void setPagingLine(String name)
    throws LineUnavailableException {
        pLineName = name;

        ResourceStore.toLog("setPagingLine " + name);
    }

    /**
     * Creates a new thread on each call, without checking for a running one. sLine must already be
     * set, since run uses it at once.
     */
    public void startPlayer() throws
            LineUnavailableException {
        player = new Player();
        player.setPriority(Thread.MAX_PRIORITY);
        playing = true;
        released = false;
        player.start();

        ResourceStore.toLog("startPlayer " + player);
    }

    public void stopPlayer() {
        ResourceStore.toLog("stopPlayer " + player);
        playing = false;
        if (player != null && player.isAlive()) {
            try {
                player.join(500);
            } catch (InterruptedException e) {
            }
            // Stopping the line releases a write that is blocked on a full buffer. The thread then
            // gets up to 3 s more, and player is cleared even if the thread is still alive.
            if (player.isAlive()) {
                sLine.stop();
                try {
                    player.join(3000);
                } catch (InterruptedException e) {
                }
            }
        }
        player = null;
    }

    public void startRecorder() throws
            LineUnavailableException {
        recorder = new Recorder();
        recorder.setPriority(Thread.MAX_PRIORITY);
        recording = true;
        released = false;
        recorder.start();

        ResourceStore.toLog("startRecorder " + recorder);
    }

    public void stopRecorder() {
        ResourceStore.toLog("stopRecorder " + recorder);
        recording = false;
        if (recorder != null && recorder.isAlive()) {
            try {
                recorder.join(500);
            } catch (InterruptedException e) {
            }
            if (recorder.isAlive()) {
                // TargetDataLine.read blocks until it has the requested bytes. Stopping the line
                // makes the read return, so the loop can see recording is false.
                tLine.stop();
                try {
                    recorder.join(3000);
                } catch (InterruptedException e) {
                }
            }
        }
        recorder = null;
    }

    public void setMute(boolean state) {
        mute = state;
    }

    public boolean getMute() {
        return mute;
    }

    public void setPlaybackBuffer(int millis) {
        sbufSize = millis;
    }

    public void setRecordBuffer(int millis) {
        tbufSize = millis;
    }

    public void setAGCRecordMode(int mode) {
        agcRecordMode = mode;
    }

    public void setAGCPlaybackMode(int mode) {
        agcPlaybackMode = mode;
    }

    /**
     * -1 disables the flag, 0 means to use the current delay, and any other value is a delay in
     * ms. The value is stored and, with a recorder, applied at once. The Recorder reads
     * stream_delay_ms when it starts.
     */
    public void setAEC(int value) {
        aecEnabled = value != -1;
        if (value == 0)
            value = stream_delay_ms;

        if (recorder != null)
            recorder.setAEC(value);
        stream_delay_ms = value;

        ResourceStore.toLog("setAEC:" + value + " recorder=" + recorder);
    }

    public boolean getAEC() {
        return aecEnabled;
    }

    public boolean getAGCPlayback() {
        return agcPlayback;
    }

    public boolean getAGCRecord() {
        return agcRecord;
    }

    /**
     * Only exact keys are listed, so padded keys for a mixer's second line never appear. The order
     * follows lines.
     */
    public Enumeration<String> getCaptureLines() {
        Vector v = new Vector();
        Enumeration en = lines.elements();
        while (en.hasMoreElements()) {
            String name = (String) en.nextElement();
            if (tlines.containsKey(name) && !v.contains(name) && !name.startsWith("Port "))
                v.add(name);
        }
        return v.elements();
    }

    public Enumeration<String> getPlaybackLines() {
        Vector v = new Vector();
        Enumeration en = lines.elements();
        while (en.hasMoreElements()) {
            String name = (String) en.nextElement();
            if (slines.containsKey(name) && !v.contains(name) && !name.startsWith("Port "))
                v.add(name);
        }
        return v.elements();
    }

    /**
     * Remembers the choice so that later rescans try it first, then switches at once. Throws
     * LineUnavailableException when no key matches.
     */
    public void openCaptureLine(String linename) throws Exception {
        ResourceStore.toLog("openCaptureLine "+linename);
        selectedCaptureLine = linename;
        setTargetLine(linename);
    }

    public void openPlaybackLine(String linename) throws Exception {
        ResourceStore.toLog("openPlaybackLine "+linename);
        selectedPlaybackLine = linename;
        setSourceLine(linename);
    }

    public void closeCaptureLine() {
        // Ends the Recorder thread. setTargetLine, whether called directly or by the next rescan
        // that reports a change, starts a new one because recorder is then null.
        stopRecorder();
    }

    public void closePlaybackLine() {
        stopPlayer();
    }

    public void startCapture(OutputStream stream) {
        // Only stores the stream. A Recorder waiting while output is null polls every frameTime
        // ms, then opens and starts the line on its next pass. stopCapture clears the field, which
        // makes the Recorder stop and close the line.
        output = stream;
        ResourceStore.toLog("startCapture output="+output+" tLineStarted="+tLineStarted);
    }

    public void startPlayback(InputStream stream) {
        // As with capture, the Player polls input and opens its line once a stream is set. A
        // cleared stream or end of stream makes it close the line.
        input = stream;
        ResourceStore.toLog("startPlayback input="+input+" sLineStarted="+sLineStarted);
    }

    public void stopCapture() {
        ResourceStore.toLog("stopCapture output="+output+" tLineStarted="+tLineStarted);
        output = null;
    }

    public void stopPlayback() {
        ResourceStore.toLog("stopPlayback input="+input+" sLineStarted="+sLineStarted);
        input = null;
    }

    public void setCaptureAGC(boolean mode) {
        // True applies agcRecordMode (default 3) and false applies 0. The mode reaches the
        // processor only when a Recorder exists.
        agcRecord = mode;
        if (recorder != null)
            recorder.setAGC(mode?agcRecordMode:0);
    }

    public void setPlaybackAGC(boolean mode) {
        agcPlayback = mode;
        if (player != null)
            player.setAGC(mode?agcPlaybackMode:0);
    }

    public void setVAD(boolean mode) {
        vad = mode;
    }

    public void setState(boolean state) {
    }

    public void setDeviceListener(DeviceListener listener) {
        deviceListener = listener;
    }

    public int getPlaybackStreamLevel() {
        return playlevel;
    }

    public int getCaptureStreamLevel() {
        return reclevel;
    }

    public void setCaptureLevel(float level) {
        // Capture levels are always absolute. The level is kept so it can be reapplied when a line
        // starts.
        setFloatControlLevel(getRecordControls(), level, true);
        recordlevel = level;
    }

    public void setPlaybackLevel(float level) {
        setFloatControlLevel(getPlaybackControls(), level, absPlayLevel);
    }

    public float getCaptureLevel() {
        // Returns the highest normalised value among the controls, or 0 when there are none.
        return getFloatControlLevel(getRecordControls());
    }

    public float getPlaybackLevel() {
        return getFloatControlLevel(getPlaybackControls());
    }

    /**
     * The sub-1 branch treats a value with magnitude below 1 as a fraction of the control's range.
     * For example, with range -80..6 dB and value 0.5, the result is 86*0.5 - 80 = -37 dB. With a
     * larger magnitude, value is clamped to the range, and set to its end when level is outside it.
     */
    private void setFloatControlLevel(List<FloatControl> controls, float level, boolean abs) {
        for (int i=0; i<controls.size(); i++) {
            FloatControl fc = controls.get(i);
            // When abs is false, the level scales the control's current value. For example,
            // current value 0.8 on a 0..1 control with level 0.5 gives 0.4, which goes through the
            // fraction branch and stays 0.4.
            float value = abs?level:level*fc.getValue();

            if (Math.abs(value) < 1) {
                value = (fc.getMaximum()-fc.getMinimum())*value + fc.getMinimum();
                if (value > fc.getMaximum())
                    value = fc.getMaximum();
                else if (value < fc.getMinimum())
                    value = fc.getMinimum();
            } else {
                if (level >= fc.getMaximum() || value > fc.getMaximum())
                    value = fc.getMaximum();
                else if (level <= fc.getMinimum() || value < fc.getMinimum())
                    value = fc.getMinimum();
            }

            ResourceStore.toLog("setFloatControlLevel "+level+" fc="+fc.getValue()+" value="+value);
            fc.setValue(value);
        }
    }

    private float getFloatControlLevel(List<FloatControl> controls) {
        float value = 0;
        for (int i=0; i<controls.size(); i++) {
            FloatControl fc = controls.get(i);
            // For example, a value of -37 on a -80..6 dB control gives 43/86 = 0.5.
            float f = (fc.getValue() - fc.getMinimum()) / (fc.getMaximum()-fc.getMinimum());
            if (f > value)
                value = f;
        }
        return value;
    }

    /**
     * Multiplies each little-endian 16-bit sample by d. The product is not clamped, so only its
     * low 16 bits are stored and large results wrap.
     */
    private void amp(byte[] pcm, double d) {
        for (int i=0; i<pcm.length; i+=2) {
            int s = pcm[i+1] << 8 | pcm[i] & 0xff;
            s *= d;
            pcm[i] = (byte)(s & 0xff);
            pcm[i+1] = (byte)(s >> 8);
        }
    }

    class Player extends Thread {
        int frameTime = 10;
        /**
         * Only logged. It is 512 after end of stream and 256 after release.
         */
        private int result = 512;
        private boolean termstop;

        public Player() {
        }

        public void release() {
            termstop = true;
        }

        public void setAGC(int mode) {
            spPlayback.setAGC(mode);
        }

        public void setNoiseSuppression(int mode) {
            spPlayback.setNoiseSuppression(mode);
        }

        public void run() {
            // 120*2*48.0 = 11520 bytes, or 120 ms at 48 kHz.
            int linebufsize = (int)(sbufSize*(format.getSampleSizeInBits()/8) * (format.getSampleRate()/1000));
            // 160 bytes is one 10 ms frame at 8000 Hz. Times 6 it is 960 bytes, the same 10 ms at
            // 48000 Hz.
            int bufsize = frameTime * 16;
            byte[] data = new byte[bufsize];
            byte[] datar = new byte[bufsize*6];
            byte[] no_data = new byte[bufsize];
            for (int i=0; i<no_data.length; i++)
                no_data[i] = 0;
            byte[] no_datar = new byte[bufsize*6];
            for (int i=0; i<no_datar.length; i++)
                no_datar[i] = 0;

            int noiseOffset = 0;
            
            ResourceStore.toLog("Player line thread started sbuf=" + sLine.getBufferSize() +" frameRate="+sLine.getFormat().getFrameRate()+ " frameSize="+sLine.getFormat().getFrameSize()+ " sampleRate="+sLine.getFormat().getSampleRate());

            LineListener listener = new LineListener() {
                public void update(LineEvent event) {
                    ResourceStore.toLog("Player Line update:"+event.getType());
                    if (event.getType() == LineEvent.Type.START)
                        sLineStarted = true;
                    else if (event.getType() == LineEvent.Type.STOP)
                        sLineStarted = false;
                }
            };
            sLine.addLineListener(listener);

            while (playing) {
                if (termstop) {
                    result = 256;
                    termstop = false;
                }

                try {
                    // With no stream, the processor is reset and the line is stopped and closed.
                    // The loop then polls every 10 ms until a stream is set, playing is cleared or
                    // release is called.
                    if (input == null) {
                        ResourceStore.toLog("Player line input null");
                        spPlayback.reset();
                        if (sLine.isRunning())
                            sLine.stop();
                        sLine.close();
                        ResourceStore.toLog("Player line stopped");
                        playlevel = 0;
                        while (playing && !termstop && input == null)
                            sleep(frameTime);

                        ResourceStore.toLog("Player line continue");
                        continue;
                    }

                    // The line is reopened each time a stream arrives after a close. The 100 ms
                    // sleep comes before the first write.
                    if (!sLine.isOpen()) {
                        sLine.open(format, linebufsize);
                        sLine.start();
                        sleep(100);
                        ResourceStore.toLog("Player line started");
                    }

                    // read

                    int numBytesRead = 0;
                    while (true) {
                        // Fills up to 160 bytes from several reads. It stops early when a read
                        // returns 0, or marks end of stream when a read returns -1.
                        int len = input.read(data, numBytesRead, bufsize-numBytesRead);
                        if (len <= 0) {
                            if (len == -1)
                                numBytesRead = -1;
                            break;
                        }
                        numBytesRead += len;
                        if (numBytesRead >= bufsize)
                            break;
                    }

                    if (numBytesRead == -1) {
                        // At end of stream, input is cleared so that the next pass closes the
                        // line.
                        result = 512;
                        input = null;
                        continue;
                    }
                    else if (numBytesRead == 0) {
                        // no data available: play low-level noise
                        System.arraycopy(GAUSSIAN, noiseOffset, data, 0, bufsize);
                        // 300000 bytes is exactly 1875 frames of 160 bytes, so the offset wraps at
                        // the end and the copy never overruns. The noise loops every 18.75 s of 8
                        // kHz audio and is processed and played like any full frame.
                        noiseOffset += bufsize;
                        if (noiseOffset >= GAUSSIAN.length)
                            noiseOffset = 0;
                    }
                    else if (numBytesRead < bufsize) {
                        // For a partial frame, the whole 160-byte buffer is resampled and 6 output
                        // bytes are written per byte read; for example, 100 bytes read gives 600
                        // bytes written. Level, processing and the spRecord hand-off are skipped.
                        spPlayback.resample(data, datar);
                        sLine.write(datar, 0, numBytesRead*6);
                        continue;
                    }

                    playlevel = getLevel(data);
                    // The local vad is the processor's result for this frame, where 0 means
                    // silence.
                    int vad = spPlayback.process(data);

                    //skip silent frames (vad=0) while the pipe holds more than
                    //its minimum buffer of audio data
                    if (vad == 0 && input instanceof PipeInputStream && 
                            input.available() > 
                            ((PipeInputStream)input).getMinBufferSize())
                        continue;

                    //resample to the line's sample rate
                    spPlayback.resample(data, datar);
                    // Writes all 960 bytes, 10 ms at 48000 Hz.
                    sLine.write(datar, 0, datar.length);

                    // The 8 kHz frame just played is also given to spRecord, the processor the
                    // Recorder uses. The capture side thereby sees what went to the speaker.
                    spRecord.render(data);
                } catch (LineUnavailableException e) {
                    ResourceStore.error("Player line", e);
                    // Clearing lines makes the next scan differ from it, so checkLines runs
                    // setLines again. This thread ends.
                    lines.clear();
                    break;
                } catch (Exception e) {
                    ResourceStore.error("Player line", e);
                    // Other errors are logged, and the loop retries after one frame time.
                    try { sleep(frameTime); } catch (Exception ex) {}
                }
            }

            // The line is only drained if it is still running, and closed if it is still open.
            if (sLine.isRunning()) {
                // Draining plays out the buffered audio before the stop.
                sLine.drain();
                sLine.stop();
            }
            if (sLine.isOpen())
                sLine.close();

            sLine.removeLineListener(listener);

            spPlayback.reset();

            ResourceStore.toLog("Player line thread stopped. result=" + result);
        }
    }

    /**
     * Capture thread. Each pass reads 10 ms from the line, downsamples it to 8000 Hz, measures it,
     * applies mute and voice detection, then writes 160-byte frames to output.
     */
    class Recorder extends Thread {
        int frameTime = 10;

        public Recorder() {
        }

        public void setAEC(int value) {
            spRecord.setEchoCancellation(value);
        }

        public void setAGC(int mode) {
            spRecord.setAGC(mode);
        }

        public void setNoiseSuppression(int mode) {
            spRecord.setNoiseSuppression(mode);
        }

        public void run() {
            ResourceStore.toLog("Recorder line thread started tbuf=" + tLine.getBufferSize() +" frameRate="+tLine.getFormat().getFrameRate()+ " frameSize="+tLine.getFormat().getFrameSize()+ " sampleRate="+tLine.getFormat().getSampleRate()+ " vad="+vad);

            // The processor's VAD flag and echo delay are read only when the thread starts. The
            // vad field itself is read again on every frame below.
            spRecord.setVAD(vad?1:0);
            spRecord.setEchoCancellation(stream_delay_ms);

            int linebufsize =
                    (int)(tbufSize*(format.getSampleSizeInBits()/8) * (format.getSampleRate()/1000.f));

            int bits = format.getSampleSizeInBits();
            int samples = (int)(format.getSampleRate()/1000);
            // bytes per frame at the line's sample rate
            int bufsize = frameTime * bits * samples / 8;
            byte[] data = new byte[bufsize];

            // frame resampled to 8000 Hz
            byte[] datarsp = new byte[frameTime*16];
            byte[] no_input = new byte[frameTime*16];
            for (int i=0; i<no_input.length; i++)
                no_input[i] = 0;

            int s = 0;

            LineListener listener = new LineListener() {
                public void update(LineEvent event) {
                    ResourceStore.toLog("Recorder Line update:"+event.getType());
                    if (event.getType() == LineEvent.Type.START)
                        tLineStarted = true;
                    else if (event.getType() == LineEvent.Type.STOP)
                        tLineStarted = false;
                }
            };
            tLine.addLineListener(listener);

            while (recording) {
                try {
                    if (output == null) {
                        reclevel = 0;
                        ResourceStore.toLog("Recorder line input null");

                        // Flushing discards captured audio so that stale input is not sent when
                        // capture resumes.
                        if (tLine.isActive()) {
                            tLine.stop();
                            tLine.flush();
                        }

                        if (tLine.isOpen())
                            tLine.close();

                        ResourceStore.toLog("Recorder line stopped");

                        while (recording && output == null)
                            sleep(frameTime);

                        ResourceStore.toLog("Recorder line continue. isOpen=" +tLine.isOpen());
                        continue;
                    }

                    if (!tLine.isOpen()) {
                        tLine.open(format, linebufsize);
                    }

                    if (!tLine.isActive()) {
                        // Each time the line starts, the saved level is reapplied and the
                        // processor is reset.
                        setCaptureLevel(recordlevel);
                        spRecord.reset();
                        tLine.start();
                        ResourceStore.toLog("Recorder line started");
                    }

                    // Blocks until 960 bytes arrive. It returns fewer bytes, possibly 0, when the
                    // line is stopped or closed.
                    int numBytesRead = tLine.read(data, 0, bufsize);

                    if (numBytesRead == 0) {
                        reclevel = 0;
                        try { sleep(frameTime); } catch (Exception ex) {}
                        continue;
                    }

                    // downsample recorder output
                    spRecord.resample(data, datarsp);

                    // The level is measured before the mute check, so the capture meter still
                    // moves while muted.
                    reclevel = getLevel(datarsp);

                    // output can be cleared by stopCapture during the blocking read.
                    if (output == null) {
                        try { sleep(frameTime); } catch (Exception ex) {}
                        continue;
                    }
                           
                    // while muted, send a silent frame every 300 frames
                    if (mute) {
                        // s counts from 1 to 301, and at 301 one zero frame of 160 bytes is sent.
                        // That is about one silent frame every 3.01 s while muted. The mute and
                        // VAD paths share the counter s.
                        if (++s > 300) {
                            s = 0;
                            output.write(no_input, 0, no_input.length);
                        }
                        continue;
                    }

                    int v = spRecord.process(datarsp);

                    // silence detected
                    if (vad && v == 0) {
                        // While silence is detected, 299 frames are dropped and the 300th is sent.
                        // The stream therefore still gets one frame about every 3 s.
                        if (++s < 300)
                            continue;
                        s = 0;
                    }

                    output.write(datarsp, 0, datarsp.length);

                    // adjust record level from the signal processor
                    if (agcRecordMode == 1) {
                        int level = spRecord.getSoundCaptureLevel();
                        // level/256 turns the processor's value into a fraction of the control
                        // range. For example, 128 gives 0.5, and 256 or more gives the maximum.
                        setCaptureLevel(level/256.f);
                        spRecord.setSoundCaptureLevel(level);
                    }                    
                } catch (LineUnavailableException e) {
                    ResourceStore.error("Recorder line", e);
                    // As in the Player, clearing lines forces the next scan to reselect lines.
                    // This thread ends.
                    lines.clear();
                    break;
                } catch (Exception e) {
                    ResourceStore.error("Recorder line", e);
                    try { sleep(frameTime); } catch (Exception ex) {}
                }
            }

            spRecord.reset();

            ResourceStore.toLog("Recorder line thread stopping. active=" +tLine.isActive()+" running="+tLine.isRunning());
            // The line is stopped, flushed and closed once the loop ends, then the listener is
            // removed.
            if (tLine.isActive()) {
                tLine.stop();
                tLine.flush();
            }
            if (tLine.isOpen())
                tLine.close();
            tLine.removeLineListener(listener);

            ResourceStore.toLog("Recorder line thread stopped. rel=" + released);
        }
    }

    /**
     * Sums absolute sample values but divides by the byte count, so the result is half the mean
     * absolute sample. For example, 80 samples of ±1000 in 160 bytes give 80000/160 = 500.
     */
    private int getLevel(byte[] data) {
        int midvalue = 0;
        for (int i=0; i<data.length; i+=2)
            midvalue += Math.abs(data[i+1] << 8 | data[i] & 0xff);

        return midvalue/data.length;
    }

    /**
     * Returns false without touching any table when the name list equals the current one.
     * Vector.equals compares in order, so a mere reordering also counts as a change. Otherwise it
     * builds all four tables anew.
     */
    public boolean findAudioDevices() {
        Vector lines = new Vector();
        // get all available audio mixers
        Mixer.Info[] mixInfo = javax.sound.sampled.AudioSystem.getMixerInfo();
        for (int i = 0; i < mixInfo.length; i++) {
            String line = checkName(mixInfo[i].getName());
            if (line != null && !lines.contains(line))
                lines.add(line);
        }

        if (lines.equals(this.lines))
            return false;

        Hashtable slines = new Hashtable();
        Hashtable tlines = new Hashtable();
        Hashtable scontrols = new Hashtable();
        Hashtable tcontrols = new Hashtable();

        // provide a data line obtained from a mixer.
        for (int i = 0; i < mixInfo.length; i++) {
            String mixName = checkName(mixInfo[i].getName());
            if (mixName == null)
                continue;
                ResourceStore.toLog("MIXER " + mixName);
                Mixer mixer = javax.sound.sampled.AudioSystem.getMixer(mixInfo[i]);
                
                Line.Info[] info = mixer.getSourceLineInfo();

                for (int j = 0; j < info.length; j++) {
                    try {
                        
                      // get source line from mixer
                      Line line = mixer.getLine(info[j]);
                      String key = mixName;
                      if (line instanceof SourceDataLine) {
                          // A repeated key gets spaces added, for example "Mixer", then "Mixer ",
                          // then "Mixer  ".
                          while (slines.containsKey(key))
                              key += " ";

                          slines.put(key, line);
                          Vector controls = getControls(line, FloatControl.Type.VOLUME);
                          if (!controls.isEmpty()) {
                              scontrols.put(key, controls);
                          }
                          ResourceStore.toLog("SourceDataLine: " +info[j]+" controls="+controls);
                      } else {
                          // A source-side line that is not a SourceDataLine files its volume
                          // controls under capture.
                          Vector controls = getControls(line, FloatControl.Type.VOLUME);
                          // if control is not empty
                          if (!controls.isEmpty()) {
                              while (tcontrols.containsKey(key))
                                  key += " ";
                              
                              tcontrols.put(key, controls);
                          }
                          ResourceStore.toLog("SourcePort: " +info[j]+" controls="+controls);
                      }
                    } catch (Exception e) {
                        ResourceStore.toLog(e.toString());
                    }
                }

                info = mixer.getTargetLineInfo();
                for (int j = 0; j < info.length; j++) {
                    try {
                      Line line = mixer.getLine(info[j]);
                      String key = mixName;
                      if (line instanceof TargetDataLine) {
                          while (tlines.containsKey(key))
                              key += " ";
                          tlines.put(key, line);
                          
                          Vector controls = getControls(line, FloatControl.Type.VOLUME);
                          if (!controls.isEmpty())
                              tcontrols.put(key, controls);
                          ResourceStore.toLog("TargetDataLine: " + info[j] + " controls=" + controls);
                      } else if (line instanceof Port) {
                          // A target-side Port other than the microphone files its volume controls
                          // under playback.
                          if (!line.getLineInfo().matches(Port.Info.MICROPHONE)) {
                              Vector controls = getControls(line, FloatControl.Type.VOLUME);
                              if (!controls.isEmpty()) {
                                  while (scontrols.containsKey(key))
                                      key += " ";
                                  scontrols.put(key, controls);
                              }
                              ResourceStore.toLog("TargetPort: " + info[j] + " controls=" + controls);
                          }
                      }
                    } catch (Exception e) {
                        ResourceStore.toLog(e.toString());
                    }
                }
            
        }

        // The fields are replaced only after all tables are built, so readers never see a
        // half-built set.
        this.lines = lines;
        this.slines = slines;
        this.tlines = tlines;
        this.scontrols = scontrols;
        this.tcontrols = tcontrols;

        return true;
    }

    /**
     * Opens the line before reading its controls. It returns every plain control of the given
     * type, plus all matching members of the first CompoundControl that has any. Failures are
     * logged, and whatever was found so far is returned.
     */
    private Vector getControls(Line line, Control.Type type) {
        Vector controls = new Vector();
        try {
            line.open();
            Control[] c = line.getControls();
            boolean compoundMatched = false;
            for (int i = 0; i < c.length; i++) {
                if (c[i] instanceof CompoundControl) {
                    if (compoundMatched)
                        continue;
                    Control[] c1 = ((CompoundControl)c[i]).getMemberControls();
                    for (int j = 0; j < c1.length; j++) {
                        if (c1[j].getType().equals(type)) {
                            controls.addElement(c1[j]);
                            compoundMatched = true;
                        }
                    }
                    continue;
                }
                if (c[i].getType().equals(type))
                    controls.addElement(c[i]);
            }

            // DataLines, and lines with no matching control, are closed. A line that is not a
            // DataLine but yielded controls stays open, and those controls are the ones later
            // changed by the level methods.
            if (line instanceof DataLine || controls.isEmpty())
                line.close();
        } catch (Exception e) {
            ResourceStore.error("getControls", e);
        }
        return controls;
    }

    /**
     * Returns the first control of the one scontrols entry whose name matches sLineName. If none
     * matches, it returns the first control of every entry, and as a last resort the line's
     * MASTER_GAIN.
     */
    private List<FloatControl> getPlaybackControls() {
        List list = new ArrayList();
        if (sLineName != null) {
            Enumeration en = scontrols.keys();
            while (en.hasMoreElements()) {
                String name = (String) en.nextElement();

                Vector controls = (Vector)scontrols.get(name);
                if (controls == null || controls.isEmpty())
                    continue;

                // Text from '[' onward is dropped before matching.
                int n = name.indexOf('[');
                String sname = n != -1?name.substring(0,n).trim():name;

                // For example, the key "Port Speakers (USB Audio)" matches the line "Speakers (USB
                // Audio)" through its text after "Port ".
                if (sLineName.indexOf(sname) != -1 || 
                        name.startsWith("Port ") && sLineName.indexOf(sname.substring(5)) != -1) {
                    list.clear();
                    list.add(controls.get(0));
                    break;
                }

                list.add(controls.get(0));
            }
        }

        if (list.isEmpty())
            list.add(sLine.getControl(FloatControl.Type.MASTER_GAIN));

        return list;
    }

    /**
     * Same matching as for playback, but with no fallback. An empty list makes setCaptureLevel do
     * nothing and getCaptureLevel return 0.
     */
    private List<FloatControl> getRecordControls() {
        List list = new ArrayList();
        if (tLineName != null) {
            Enumeration en = tcontrols.keys();
            while (en.hasMoreElements()) {
                String name = (String) en.nextElement();

                Vector controls = (Vector)tcontrols.get(name);
                if (controls == null || controls.isEmpty())
                    continue;

                int n = name.indexOf('[');
                String tname = n != -1?name.substring(0,n).trim():name;

                if (tLineName.indexOf(tname) != -1 || 
                        name.startsWith("Port ") && tLineName.indexOf(tname.substring(5)) != -1) {
                    list.clear();
                    list.add(controls.get(0));
                    break;
                }

                list.add(controls.get(0));
            }
        }

        return list;
    }


    /**
     * Maps every name starting with "Primary Sound", for example "Primary Sound Driver" and
     * "Primary Sound Capture Driver", to one label, so that both share one key. "Unknown Name"
     * returns null, and the mixer is then skipped.
     */
    protected static String checkName(String name) {
        if (name.startsWith("Primary Sound"))
            return "Primary Sound Device";

        if (name.equals("Unknown Name"))
            return null;

        return name.trim();
    }
}
