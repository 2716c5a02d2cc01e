/*
 * Checks that dcam305 init starts a child process whose output, SDK lines included, lands in files
 * under filesDir/log. Also checks that setLogDumpFlag(false) ends that process, and that destroy
 * ends the one a later setLogDumpFlag(true) starts. The process is found by comparing this JVM's
 * live child processes before and after.
 */
package com.quarevio.sdk;

import android.app.Application;

import com.quarevio.sdk.dcam305.PsCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import static com.quarevio.sdk.Events.waitFor;
import static org.junit.Assert.assertEquals;

/** init() dumps the log, the SDK's own lines included, until the flag is turned off. */
@RunWith(RobolectricTestRunner.class)
public class LogDumpTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only live children count, so a process that has exited drops out of later comparisons.
     */
    private static List<ProcessHandle> children() {
        return ProcessHandle.current().children().filter(ProcessHandle::isAlive).collect(Collectors.toList());
    }

    /**
     * Each file in filesDir/log is searched; a missing folder gives null from listFiles and counts
     * as no match, so waitFor keeps polling.
     */
    private boolean logHolds(String text) {
        File[] files = new File(app.getFilesDir(), "log").listFiles();
        try {
            for (File file : files == null ? new File[0] : files) {
                if (new String(Files.readAllBytes(file.toPath())).contains(text)) {
                    return true;
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return false;
    }

    @Test
    public void initDumpsTheLogUntilTheFlagIsTurnedOffOrTheCameraDestroyed() {
        // The snapshot is taken before init so that newChild sees only processes started since.
        List<ProcessHandle> before = children();
        PsCamera camera = new PsCamera();
        camera.init(app, new Events());
        waitFor(() -> logHolds("I/PsCamera: init end"));

        ProcessHandle logcat = newChild(before);
        camera.setLogDumpFlag(false);
        waitFor(() -> !logcat.isAlive());

        camera.setLogDumpFlag(true);
        // The first dump process has already exited, so it is filtered out and exactly one new
        // child must remain.
        ProcessHandle again = newChild(before);
        camera.destroy();
        waitFor(() -> !again.isAlive());
    }

    /**
     * Fails unless exactly one live child exists that was not there in the snapshot.
     */
    private static ProcessHandle newChild(List<ProcessHandle> before) {
        List<ProcessHandle> started = children();
        started.removeAll(before);
        assertEquals(1, started.size());
        return started.get(0);
    }
}
