package com.quarevio.sdk;

import android.app.Application;

import com.quarevio.sdk.dcam305.PsCamera;
import com.quarevio.standin.SimulatedCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import static com.quarevio.sdk.Events.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The dcam305 firmware upgrade over the camera's U-disk. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Events events = new Events();
    /**
     * Filled from the callback and read through stages(); both lock the list itself.
     */
    private final List<String> stages = new ArrayList<>();
    private final PsCamera camera = new PsCamera();
    /**
     * Path of the single file found in the app's external files folder at stage 3, or null when
     * there was not exactly one.
     */
    private String copiedTo = null;

    @After
    public void tearDown() {
        camera.destroy();
        SimulatedCamera.reset(SimulatedCamera.DCAM710);
    }

    /**
     * The callback is registered before start so that no stage is missed.
     */
    private SimulatedCamera connect(String firmware) {
        camera.setUpgradeStatusCallback((stage, params) -> {
            synchronized (stages) {
                stages.add(stage + ":" + params);
            }
            if (stage == PsParameter.DeviceStatus.DEVICE_UPGRADE_IMG_CHECK_DOING) {
                // the camera reports stage 3 before it checks the copy; stage 2 may reach the app after 8
                File[] found = app.getExternalFilesDir(null).listFiles();
                // Null unless exactly one file is there, so a stray or missing copy fails the
                // later startsWith check.
                copiedTo = found != null && found.length == 1 ? found[0].getPath() : null;
            }
        });
        events.start(camera);
        SimulatedCamera.reset(SimulatedCamera.DCAM305).firmware = firmware;
        SimulatedCamera.current().plug();
        events.waitFor("connect 0");
        return SimulatedCamera.current();
    }

    /** A firmware image: 512-byte header, then the payload whose signed bytes sum to the checksum. */
    private File image(int build, int productType, int checksumError) throws IOException {
        byte[] payload = new byte[10_000];
        // Seeding with the build number gives the same payload for the same build.
        new Random(build).nextBytes(payload);
        // Starting from checksumError makes the header disagree with the payload by that amount; 0
        // gives a matching image, 7 a wrong one.
        int checksum = checksumError;
        for (byte b : payload) {
            checksum += b;
        }
        ByteBuffer header = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian fields at fixed offsets: year short at 4, two bytes at 6 and 7, build at
        // 45, product type at 50, total length 512 + 10,000 = 10,512 at 51, checksum at 55.
        header.putShort(4, (short) 2021).put(6, (byte) 3).put(7, (byte) 15).putInt(45, build)
                .put(49, (byte) 0).put(50, (byte) productType).putInt(51, 512 + payload.length).putInt(55, checksum);
        File file = new File(app.getCacheDir(), "Firmware_v" + build + "_" + productType + ".img");
        Files.write(file.toPath(), header.array());
        // The payload is appended right after the 512-byte header.
        Files.write(file.toPath(), payload, java.nio.file.StandardOpenOption.APPEND);
        return file;
    }

    private List<String> stages() {
        synchronized (stages) {
            return new ArrayList<>(stages);
        }
    }

    /** Waits for the camera to come back after the upgrade ended at the given stage. */
    private void waitForReturn(String lastStage) {
        // indexOf gives -1 when no "connect 1" ever came, so any "connect 0" then passes; e.g. the
        // checksum test ends there at once.
        waitFor(() -> stages().contains(lastStage));
        waitFor(() -> events.list().lastIndexOf("connect 0") > events.list().indexOf("connect 1"));
    }

    @Test
    public void aWholeUpgradeEndsOnTheNewFirmware() throws IOException {
        // v29 is new enough to upgrade; v27 is refused in the last test.
        connect("DCAM305_20200410_v29");
        File image = image(31, 2, 0);
        assertEquals(0, camera.StartUpgradeFirmWare(image.getPath()));
        waitForReturn("8:1");

        // the app hears of stage 2 after the camera was told to check, so 3 may come first
        List<String> stages = stages();
        // Sorted on the stage digit only; List.sort is stable, so the five stage-5 entries keep
        // their 0, 25, 50, 75, 100 order.
        stages.sort(Comparator.comparing(stage -> stage.charAt(0)));
        assertEquals(Arrays.asList("2:1", "3:0", "4:1", "5:0", "5:25", "5:50", "5:75", "5:100", "6:1", "7:1", "8:1"), stages);
        // copied into the app's external files folder on the camera's U-disk, and gone afterwards
        assertTrue(copiedTo, copiedTo.startsWith(SimulatedCamera.current().uDisk().getPath())
                && copiedTo.endsWith(image.getName()));
        // The copy must be gone from the U-disk once the upgrade has finished.
        assertFalse(new File(copiedTo).exists());
        assertEquals("2021.783.31", camera.getFWVerion());
        // Camera 0 drops, returns as camera 1 for the upgrade, drops again and returns as camera
        // 0.
        assertEquals(Arrays.asList("attach", "connect 0", "disconnect", "dettach", "attach", "connect 1",
                "disconnect", "dettach", "attach", "connect 0"), events.list());
    }

    @Test
    public void settingsAreIgnoredWhileTheUpgradeRuns() throws IOException {
        connect("DCAM305_20200410_v29");
        assertEquals(0, camera.StartUpgradeFirmWare(image(30, 2, 0).getPath()));
        // Setters still return 0 during the upgrade, and getSn gives an empty string.
        assertEquals(0, camera.setDepthRange(2));
        assertEquals(0, camera.setWorkMode(PsCamera.RGB30));
        assertEquals("", camera.getSn());
        waitForReturn("8:1");
        // After the return, the depth range is still 0 and the work mode is standby, so neither
        // change was applied.
        assertEquals(0, camera.getDepthRange());
        assertEquals(PsFrame.DATA_MODE_STANDBY, SimulatedCamera.current().setting("dataType"));
    }

    @Test
    public void anImageWhoseChecksumIsWrongStopsAndTheOldFirmwareStays() throws IOException {
        connect("DCAM305_20200410_v29");
        // A checksum off by 7 against the payload.
        assertEquals(0, camera.StartUpgradeFirmWare(image(31, 2, 7).getPath()));
        // the copy on the U-disk is checked against the header before the camera is asked to flash it
        waitForReturn("2:-1");
        // The check fails before any later stage is reported.
        assertEquals(Arrays.asList("2:-1"), stages());
        // The version still reads as the v29 firmware.
        assertEquals("2020.1034.29", camera.getFWVerion());
    }

    @Test
    public void startIsRefusedForOldFirmwareBadImagesAndNoCamera() throws IOException {
        File good = image(31, 2, 0);
        // No camera has connected yet, and the call gives -3.
        assertEquals(-3, camera.StartUpgradeFirmWare(good.getPath()));
        SimulatedCamera plugged = connect("DCAM305_20200410_v27");
        assertEquals(-3, camera.StartUpgradeFirmWare(good.getPath()));

        // Cleared so that the wait below sees the new connection, not the earlier one.
        events.clear();
        plugged.unplug();
        plugged.firmware = "DCAM305_20200410_v29";
        plugged.plug();
        events.waitFor("connect 0");
        // A missing file, product type 1, and a build 28 image (below the running v29) are each
        // refused with -2.
        assertEquals(-2, camera.StartUpgradeFirmWare(new File(app.getCacheDir(), "missing.img").getPath()));
        assertEquals(-2, camera.StartUpgradeFirmWare(image(31, 1, 0).getPath()));
        assertEquals(-2, camera.StartUpgradeFirmWare(image(28, 2, 0).getPath()));

        // Cleared so that "dettach" must come from this unplug.
        events.clear();
        plugged.unplug();
        events.waitFor("dettach");
        assertEquals(-1, camera.StartUpgradeFirmWare(good.getPath()));
        // Refused starts report no stage at all.
        assertTrue(stages().isEmpty());
    }
}
