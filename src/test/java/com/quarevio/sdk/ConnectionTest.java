/*
 * Takes dcam710 and dcam305 PsCamera instances through connection scenarios against
 * SimulatedCamera. Each test checks the order of listener events that Events records as strings
 * such as "attach" and "connect 0". Every test builds fresh cameras. tearDown destroys both
 * cameras and resets the DCAM710 simulation, so each test starts from a reset device.
 */
package com.quarevio.sdk;

import android.app.Application;
import android.os.Looper;

import com.quarevio.sdk.dcam710.PsCamera;
import com.quarevio.standin.SimulatedCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static com.quarevio.sdk.Events.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connect, unplug, permission, stop and resume, destroy, device info. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Events events = new Events();
    private final PsCamera camera = new PsCamera();
    private final com.quarevio.sdk.dcam305.PsCamera camera305 = new com.quarevio.sdk.dcam305.PsCamera();

    @After
    public void tearDown() {
        // Both cameras are destroyed even when a test used only one.
        camera.destroy();
        camera305.destroy();
        SimulatedCamera.reset(SimulatedCamera.DCAM710);
    }

    private SimulatedCamera connect710() {
        // start comes before plugging here, unlike the dcam305 test that plugs first.
        events.start(camera);
        return events.plugAndWait(SimulatedCamera.DCAM710);
    }

    @Test
    public void dcam710ConnectsAndReadsItsIdentity() {
        SimulatedCamera plugged = connect710();
        // A first connect reports number 0 after attach, and preview runs without a further call.
        assertEquals(Arrays.asList("attach", "connect 0"), events.list());
        assertTrue(plugged.isPreviewing());
        assertEquals("DCAM710", camera.getDeviceName());
        assertEquals(plugged.serial, camera.getSn());
        assertEquals(plugged.pcba, camera.getPCBA());
        assertEquals(plugged.hardwareVersion, camera.getHWVerion());
        assertEquals(plugged.flashType, camera.getFlashType());
        assertEquals("2.0.20", camera.getSDKVerion());
    }

    @Test
    public void dcam305FindsACameraPluggedBeforeStart() {
        // Plugged before start, so the camera is found among devices already attached rather than
        // through an attach broadcast.
        SimulatedCamera plugged = SimulatedCamera.plug(SimulatedCamera.DCAM305);
        events.start(camera305);
        events.waitFor("connect 0");
        assertEquals(Arrays.asList("attach", "connect 0"), events.list());
        assertEquals("DCAM305", camera305.getDeviceName());
        assertEquals(plugged.serial, camera305.getSn());
        assertEquals(plugged.flashType, camera305.getFlashType());
    }

    @Test
    public void firmwareVersionIsReformattedByEachModel() {
        SimulatedCamera plugged = connect710();
        // Changing firmware on the simulation changes what the next getFWVerion returns, so the
        // reformat is checked without reconnecting: the dated form is rewritten and a string
        // without that form passes unchanged.
        plugged.firmware = "ABC_20191010_v5";
        assertEquals("2019.2570.5", camera.getFWVerion());
        plugged.firmware = "FW_V5";
        assertEquals("FW_V5", camera.getFWVerion());

        // The 710 is destroyed before the 305 is started on a new plug.
        camera.destroy();
        events.start(camera305);
        SimulatedCamera.plug(SimulatedCamera.DCAM305).firmware = "DCAM305_20201231_v31";
        // Waits for preview rather than a connect event, then checks the 305's reformat of a
        // different dated string.
        waitFor(() -> SimulatedCamera.current().isPreviewing());
        assertEquals("2020.3103.31", camera305.getFWVerion());
    }

    @Test
    public void unplugGivesDisconnectThenDettach() {
        connect710().unplug();
        events.waitFor("dettach");
        // disconnect comes before dettach, as in PsDeviceMonitor's detach handling, and the serial
        // reads as empty once the camera is gone.
        assertEquals(Arrays.asList("attach", "connect 0", "disconnect", "dettach"), events.list());
        assertEquals("", camera.getSn());
    }

    @Test
    public void dcam305UnplugGivesDisconnectThenDettach() {
        events.start(camera305);
        events.plugAndWait(SimulatedCamera.DCAM305).unplug();
        events.waitFor("dettach");
        assertEquals(Arrays.asList("attach", "connect 0", "disconnect", "dettach"), events.list());
    }

    @Test
    public void refusedPermissionGivesCancel() {
        events.start(camera);
        // Reset after start so the refusal applies to this plug; cancel follows attach and no
        // preview starts.
        SimulatedCamera.reset(SimulatedCamera.DCAM710);
        SimulatedCamera.setUserGrantsPermission(false);
        SimulatedCamera.current().plug();
        events.waitFor("cancel");
        assertEquals(Arrays.asList("attach", "cancel"), events.list());
        assertFalse(SimulatedCamera.current().isPreviewing());
    }

    @Test
    public void deviceTheDriverCannotConnectGivesError() {
        events.start(camera305);
        // A device the 305 driver cannot connect gives error after attach instead of a connect.
        SimulatedCamera.plug("WEBCAM");
        events.waitFor("error");
        assertEquals(Arrays.asList("attach", "error"), events.list());
    }

    @Test
    public void cameraHeldByAnotherAppGivesConnectMinusOne() {
        events.start(camera);
        // openedElsewhere makes the connect report -1, and no serial can be read afterwards.
        SimulatedCamera.reset(SimulatedCamera.DCAM710).openedElsewhere = true;
        SimulatedCamera.current().plug();
        events.waitFor("connect -1");
        assertEquals("", camera.getSn());
    }

    @Test
    public void stopThenStartResumesPreviewWithoutANewConnect() {
        SimulatedCamera plugged = connect710();
        camera.stop();
        assertFalse(plugged.isPreviewing());
        events.clear();
        // The device was never detached, so start resumes on the existing connection; the only
        // event is the attach reported for the device already present.
        camera.start(app);
        waitFor(plugged::isPreviewing);
        // a new driver connect would report onConnect; the resume path does not
        assertEquals(Collections.singletonList("attach"), events.list());
        assertEquals(plugged.serial, camera.getSn());
    }

    @Test
    public void destroyClosesTheCameraAndStopsListening() {
        SimulatedCamera plugged = connect710();
        camera.destroy();
        assertFalse(plugged.isPreviewing());
        assertEquals("", camera.getSn());
        events.clear();
        plugged.unplug();
        plugged.plug();
        // Idling the main looper delivers any pending broadcasts; none reach the destroyed
        // camera's listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), events.list());
    }
}
