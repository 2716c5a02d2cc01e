package com.quarevio.sdk;

import android.app.Application;
import android.os.Looper;

import com.quarevio.standin.SimulatedCamera;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Records what a camera tells its app, and waits for the stand-in camera's threads. */
public class Events implements ICameraConnectListener {
    private final List<String> events = new ArrayList<>();

    @Override public synchronized void onAttach() { events.add("attach"); }
    @Override public synchronized void onDettach() { events.add("dettach"); }
    @Override public synchronized void onConnect(int cameraNum) { events.add("connect " + cameraNum); }
    @Override public synchronized void onDisconnect() { events.add("disconnect"); }
    @Override public synchronized void onCancel() { events.add("cancel"); }
    @Override public synchronized void onError() { events.add("error"); }

    /** init() and start(), as an app calls them, with this listener. */
    public void start(com.quarevio.sdk.dcam710.PsCamera camera) {
        Application app = RuntimeEnvironment.getApplication();
        camera.init(app, this);
        camera.start(app);
    }

    public void start(com.quarevio.sdk.dcam305.PsCamera camera) {
        Application app = RuntimeEnvironment.getApplication();
        camera.init(app, this);
        camera.start(app);
    }

    /** Plugs a camera of the model in and waits for onConnect(0). */
    public SimulatedCamera plugAndWait(String model) {
        SimulatedCamera plugged = SimulatedCamera.plug(model);
        waitFor("connect 0");
        return plugged;
    }

    public synchronized List<String> list() {
        return new ArrayList<>(events);
    }

    public synchronized boolean has(String event) {
        return events.contains(event);
    }

    public synchronized void clear() {
        events.clear();
    }

    /** Runs the main looper until the condition holds; fails after about ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // counted, not timed: Robolectric's clock stands still in this package
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            assertTrue("timed out", tries < 2000);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void waitFor(String event) {
        waitFor(() -> has(event));
    }
}
