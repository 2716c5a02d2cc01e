package com.quarevio.sdk;

import android.app.Application;

import com.quarevio.sdk.dcam710.PsCamera;
import com.quarevio.standin.SimulatedCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Events events = new Events();

    @After
    public void unplug() {
        SimulatedCamera.reset(SimulatedCamera.DCAM710);
    }

    @Test
    public void dcam710ConnectsWhenPlugged() {
        PsCamera camera = new PsCamera();
        camera.init(app, events);
        camera.start(app);
        SimulatedCamera.plug(SimulatedCamera.DCAM710);
        events.waitFor("connect 0");
        assertEquals(Arrays.asList("attach", "connect 0"), events.list());
        assertEquals("DCAM710", camera.getDeviceName());
        assertEquals("2019.2570.30", camera.getFWVerion());
        camera.destroy();
    }
}
