package smile.cti.client;

import static org.junit.jupiter.api.Assertions.*;
import static smile.cti.client.TestApp.until;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.sound.StandinLine;
import standin.sound.StandinMixerProvider;

/**
 * Updates of the program files and the local media settings on the desktop (the engine's
 * desktop AudioDevice on the stand-in sound card).
 */
public class DeviceJobsTest {

    @AfterEach
    public void exit() {
        TestApp.exitAll();
    }

    private static File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The process that loads updates: signs alice in at args[0] and loads update args[2] of
     * version args[3] into the directory args[1]; loadUpdates ends the process.
     */
    public static void main(String[] args) throws Exception {
        TestApp app = TestApp.create();
        app.logIn(args[0], "alice", "alice-pass".toCharArray(), null, false);
        app.loadUpdates(Collections.singletonList(args[2]), new File(args[1]), "app", args[3]);
        System.exit(1);
    }

    @Test
    public void s48Updates() throws Exception {
        TestApp alice = TestApp.login("alice");
        String version = "v" + System.nanoTime(), os = System.getProperty("os.name").toLowerCase();
        File work = Files.createTempDirectory("update").toFile(), bin = new File(work, "bin");
        bin.mkdir();
        // published: a new tool for this os, and a file the program already has
        assertEquals(200, alice.putFile("updates/" + version + "/" + os + "/tool.sh", write(new File(work, "tool.sh"), "new tool")));
        alice.putFile("updates/" + version + "/fresh.txt", write(new File(work, "fresh.txt"), "fresh"));
        write(new File(bin, "tool.sh"), "old tool").setLastModified(1000000000000L);
        write(new File(bin, "fresh.txt"), "fresh").setLastModified(System.currentTimeMillis() + 60000);
        assertEquals(Collections.singletonList(os + "/tool.sh"), alice.checkUpdates(bin, version));

        // the restart command the process runs before it ends
        write(new File(work, "ucc"), "#!/bin/sh\ntouch " + new File(work, "restarted") + "\n").setExecutable(true);
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        for (ClassLoader l = getClass().getClassLoader(); l != null; l = l.getParent())
            if (l instanceof URLClassLoader)
                for (URL u : ((URLClassLoader) l).getURLs())
                    cp.append(File.pathSeparator).append(new File(u.toURI()));
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp.toString(),
                "-Duser.home=" + System.getProperty("user.home"), "-Djava.library.path=" + System.getProperty("java.library.path"),
                getClass().getName(), TestApp.address(), bin.getPath(), os + "/tool.sh", version)
                .directory(work).redirectErrorStream(true).redirectOutput(new File(work, "out.txt")).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        assertEquals("new tool", new String(Files.readAllBytes(new File(bin, "tool.sh").toPath()), StandardCharsets.UTF_8));
        until(() -> new File(work, "restarted").exists());
    }

    @Test
    public void s50LocalMedia() throws Exception {
        StandinMixerProvider.setSecondPresent(true);
        try {
            // the other desktop devices of this JVM see the new card within 3 s, opening and closing the shared lines
            Thread.sleep(3100);
            String main = StandinMixerProvider.MAIN, second = StandinMixerProvider.SECOND;
            StandinLine.Playback speaker = StandinMixerProvider.mixer(main).playback, ring = StandinMixerProvider.mixer(second).playback;
            TestApp app = TestApp.create();
            assertTrue(Arrays.asList(app.getCaptureDeviceNames()).contains(second));
            app.setAudioPlaybackChannel(main);
            app.setAudioPagingChannel(second);
            app.setAudioCaptureChannel(second);

            // a paging tone sounds on the ring device
            int rung = ring.getPlayed().length;
            app.playTone("busy", true);
            until(() -> ring.getPlayed().length > rung + 9600);
            app.stopPlay(null);

            // a refused device leaves the one chosen before: the file below still plays there
            assertThrows(Exception.class, () -> app.setAudioPlaybackChannel("No Such Card"));
            assertThrows(Exception.class, () -> app.setAudioCaptureChannel("No Such Card"));
            assertEquals(main, app.getAudioPlaybackChannel());
            assertEquals(second, app.getAudioCaptureChannel());

            // a file plays on the speaker (48 kHz)
            File wav = File.createTempFile("two", ".wav");
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[32000]), new AudioFormat(8000, 16, 1, true, false), 16000),
                    AudioFileFormat.Type.WAVE, wav);
            assertEquals(2, app.getFileDuration(wav));
            int played = speaker.getPlayed().length;
            assertTrue(app.playFile(wav, 0, 0, null));
            until(() -> speaker.getPlayed().length >= played + 96000);
            app.stopPlay(null);

            // recording takes the card's capture at the record level; muted, nothing comes
            app.setRecordLevel(0.25f);
            assertEquals(0.25f, app.getRecordLevel(), 0.01f);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            app.startRecord(out);
            until(() -> out.size() > 1600);
            app.setMute(true);
            Thread.sleep(100);
            int size = out.size();
            Thread.sleep(300);
            assertTrue(out.size() <= size + 160);
            app.stopRecord();

            app.startVideo();
            assertTrue(app.isCapturing());
        }
        finally {
            StandinMixerProvider.setSecondPresent(false);
        }
    }
}
