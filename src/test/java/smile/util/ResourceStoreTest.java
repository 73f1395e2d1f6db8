/*
 * Checks ResourceStore's log file and its device-driver lookup. c5Logging writes a plain line and
 * an error with its exception, waits until both reach LOG_FILE, and checks how the error is
 * formatted. It then checks that getLog hands over the current log and that later lines go to a
 * file without the earlier ones. c6DeviceDrivers checks that lookups by class name return the same
 * instance twice, and null for a class that is not a deviceDriver or does not exist.
 */
package smile.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.smile.enterprise.cti.deviceDriver;

public class ResourceStoreTest {

    /**
     * An empty deviceDriver implementation gives the lookup a real class to load by name.
     */
    public static class Driver implements deviceDriver {
    }

    /**
     * Polls up to 400 times at 10 ms intervals, about 4 s in all. It returns whatever the file
     * held last, even without the text, so the caller's assertion can show it.
     */
    private static String waitFor(File file, String text) throws Exception {
        String content = "";
        for (int i = 0; i < 400 && !content.contains(text); i++) {
            Thread.sleep(10);
            content = file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        }
        return content;
    }

    @Test
    public void c5Logging() throws Exception {
        // started as an app starts it; no ServiceManager, so nothing else rotates the file
        MyLogger.getInstance().setServiceManager(null);
        MyLogger.getInstance().setVersionName("c5").startLogger();
        // The nanoTime suffix makes the marker unique, so lines from other runs in the same file
        // cannot satisfy the checks.
        String mark = "c5 " + System.nanoTime();
        ResourceStore.syslog(mark + " line");
        try {
            Integer.parseInt("x");
        } catch (NumberFormatException e) {
            ResourceStore.error(mark + " failed", e);
        }
        String log = waitFor(ResourceStore.LOG_FILE, mark + " failed");
        // Log lines end with CR LF.
        assertTrue(log.contains(mark + " line\r\n"));
        // the first frame of the project's own code, not the library frames above it
        assertTrue(log.contains(mark + " failed java.lang.NumberFormatException: For input string: \"x\"(at smile.util.ResourceStoreTest.c5Logging("), log);

        // The file from getLog must still hold the error line, and it is deleted afterwards so it
        // does not pile up.
        File rotated = ResourceStore.getLog();
        try {
            assertTrue(new String(Files.readAllBytes(rotated.toPath())).contains(mark + " failed"));
            ResourceStore.syslog(mark + " after");
            // A later line lands in a LOG_FILE that no longer holds the earlier line, which shows
            // that the log was started anew.
            assertFalse(waitFor(ResourceStore.LOG_FILE, mark + " after").contains(mark + " line"));
        } finally {
            rotated.delete();
        }
    }

    @Test
    public void c6DeviceDrivers() {
        deviceDriver driver = ResourceStore.getDeviceDriver(Driver.class.getName());
        assertTrue(driver instanceof Driver);
        assertSame(driver, ResourceStore.getDeviceDriver(Driver.class.getName()));
        // Object exists but is not a deviceDriver, so the lookup gives null.
        assertNull(ResourceStore.getDeviceDriver("java.lang.Object"));
        assertNull(ResourceStore.getDeviceDriver("no.such.Driver"));
    }
}
