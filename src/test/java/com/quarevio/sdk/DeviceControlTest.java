/*
 * Exercises model-specific controls against simulated cameras. It covers restart, reboot, DSP,
 * P-sensor and factory mode on a dcam305 PsCamera, and WDR and slave mode on a dcam710 one.
 * Results are checked through the SDK's getters and through plugged.setting(...), which reads what
 * the simulated device holds. The last test shows that with preview stopped the calls return fixed
 * values and leave the device unchanged.
 */
package com.quarevio.sdk;


import com.quarevio.sdk.dcam305.PsCamera;
import com.quarevio.standin.SimulatedCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.quarevio.sdk.Events.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Restart and reboot, DSP, P-sensor and factory mode, WDR and slave mode. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
    private final Events events = new Events();
    private final FrameLog frames = new FrameLog();
    private final PsCamera camera = new PsCamera();
    private final com.quarevio.sdk.dcam710.PsCamera camera710 = new com.quarevio.sdk.dcam710.PsCamera();

    @After
    public void tearDown() {
        camera.destroy();
        camera710.destroy();
        SimulatedCamera.reset(SimulatedCamera.DCAM710);
    }

    private SimulatedCamera connect305() {
        // Frame callback and work mode are set before start and the plug.
        camera.setFrameCallback(frames);
        camera.setWorkMode(PsCamera.Depth15_IR15_RGB30);
        events.start(camera);
        return events.plugAndWait(SimulatedCamera.DCAM305);
    }

    private SimulatedCamera connect710() {
        events.start(camera710);
        return events.plugAndWait(SimulatedCamera.DCAM710);
    }

    @Test
    public void restartStartsTheFramesFromIndex0Again() {
        connect305();
        // Waits until the third frame slot reaches index 4, so a later index of 0 can only come
        // from the restart.
        frames.await(set -> set[2] != null && set[2].frameIndex >= 4);
        // Cleared so frames from before the restart cannot satisfy the second wait.
        frames.clear();
        assertEquals(0, camera.restartCamera());
        frames.await(set -> set[2] != null && set[2].frameIndex == 0);
    }

    @Test
    public void rebootTakesTheCameraOffTheBusAndBack() {
        connect305();
        events.clear();
        assertEquals(0, camera.rebootCamera());
        // A reboot shows as four events: the device leaves (disconnect, dettach) and returns
        // (attach, connect 0).
        waitFor(() -> events.list().size() == 4);
        assertEquals(Arrays.asList("disconnect", "dettach", "attach", "connect 0"), events.list());
    }

    @Test
    public void dspPsensorAndFactoryModeAreHeldByTheCamera() {
        SimulatedCamera plugged = connect305();
        assertEquals(0, camera.setDSPEnable(true));
        assertEquals(1, camera.isDSPEnable());
        assertEquals(0, camera.setPsensorEnable(true, true));
        assertTrue(camera.isPsensorEnable());
        assertEquals(0, camera.setPsensorCalib(300, 120));
        PsParameter.PsPsensorThreshold threshold = new PsParameter.PsPsensorThreshold();
        assertEquals(0, camera.getPsensorCalib(threshold));
        assertEquals(300, threshold.max);
        assertEquals(120, threshold.min);
        int proximity = camera.getPsensorData();
        // The proximity reading is not fixed, so only a range is checked.
        assertTrue("proximity " + proximity, proximity > 100 && proximity < 400);
        assertEquals(0, camera.setFactoryModeEnable(true));
        // factoryMode is read from the simulated device itself, showing the call reached it.
        assertEquals(true, plugged.setting("factoryMode"));
    }

    @Test
    public void wdrAndSlaveModeAreHeldByTheCamera() {
        SimulatedCamera plugged = connect710();
        PsParameter.PsWDRMode mode = new PsParameter.PsWDRMode();
        mode.totalRange = 3;
        mode.range1 = 0;
        mode.range1Count = 1;
        mode.range2 = 2;
        mode.range2Count = 2;
        mode.range3 = 5;
        mode.range3Count = 1;
        assertEquals(0, camera710.setWDRMode(mode));
        PsParameter.PsWDRMode read = new PsParameter.PsWDRMode();
        assertEquals(0, camera710.getWDRMode(read));
        // The readback must equal what was set, compared as each range's count followed by its
        // value.
        assertArrayEquals(new int[]{3, 1, 0, 2, 2, 1, 5}, new int[]{read.totalRange, read.range1Count, read.range1,
                read.range2Count, read.range2, read.range3Count, read.range3});
        assertEquals(0, camera710.setWDRStyle(1));
        PsParameter.PsThreshold threshold = new PsParameter.PsThreshold();
        threshold.Threshold1 = 1500;
        threshold.Threshold2 = 2500;
        assertEquals(0, camera710.setWDRThreshold(threshold));
        assertEquals(0, camera710.setSlaveModeEnabled(true));
        assertEquals(1, plugged.setting("wdrStyle"));
        // The device holds the threshold as a two-int array.
        assertArrayEquals(new int[]{1500, 2500}, (int[]) plugged.setting("wdrThreshold"));
        assertEquals(true, plugged.setting("slaveMode"));
    }

    @Test
    public void withoutPreviewTheyReturnTheirIdleValuesAndReachNoCamera() {
        SimulatedCamera plugged710 = connect710();
        camera710.stop();
        int[] wdrMode = (int[]) plugged710.setting("wdrMode");
        // After stop, setWDRMode returns -1 and setSlaveModeEnabled returns 0, yet neither changes
        // the device: wdrMode keeps its earlier array and slaveMode stays false.
        assertEquals(-1, camera710.setWDRMode(new PsParameter.PsWDRMode()));
        assertEquals(0, camera710.setSlaveModeEnabled(true));
        assertArrayEquals(wdrMode, (int[]) plugged710.setting("wdrMode"));
        assertEquals(false, plugged710.setting("slaveMode"));
        // The 710 is destroyed before the 305 is connected.
        camera710.destroy();

        SimulatedCamera plugged = connect305();
        camera.stop();
        // With the 305 stopped, P-sensor reads and calibration give -1; setDSPEnable gives 0, but
        // isDSPEnable reads 0 and the device's dsp setting stays 0.
        assertEquals(-1, camera.getPsensorData());
        assertEquals(-1, camera.setPsensorCalib(300, 120));
        assertEquals(0, camera.setDSPEnable(true));
        assertEquals(0, camera.isDSPEnable());
        assertFalse(camera.isPsensorEnable());
        assertEquals(0, plugged.setting("dsp"));
    }
}
