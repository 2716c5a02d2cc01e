/*
 * Runs the SDK end to end against a simulated DCAM710. It plugs the device, then gives a dcam710
 * PsCamera a frame callback and a connect listener and starts it. Robolectric does not run the
 * main looper by itself, so runMainThreadUntil pumps it twice: first until a connect result
 * arrives, then until four frames are kept. It then prints the camera's identity, each frame's
 * size and a pulse-count round trip, and ends with stop then destroy.
 */
package com.quarevio.example;

import android.app.Application;
import android.os.Looper;

import com.quarevio.sdk.ICameraConnectListener;
import com.quarevio.sdk.PsFrame;
import com.quarevio.sdk.dcam710.PsCamera;
import com.quarevio.standin.SimulatedCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's example: what an app does with the SDK, on Robolectric (the Android host) with
 * the stand-in dcam710 from stubs/ plugged in. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Plugged before init and start, so the camera is already attached when the SDK starts
        // looking for devices.
        SimulatedCamera.plug(SimulatedCamera.DCAM710);

        // Integer.MIN_VALUE marks "no answer yet"; onConnect can report -1, so the marker must lie
        // outside its results, and the one-element array lets the listener write it.
        final int[] connectResult = {Integer.MIN_VALUE};
        // The callback adds while the wait loop reads size(), so a list that allows concurrent
        // reads and writes is used.
        final List<PsFrame> frames = new CopyOnWriteArrayList<>();
        PsCamera camera = new PsCamera();
        camera.setFrameCallback((depth, ir, rgb) -> {
            for (PsFrame frame : new PsFrame[]{depth, ir, rgb}) {
                // Any of the three frames may be null and is skipped; no more than four are kept,
                // the count the second wait polls for.
                if (frame != null && frames.size() < 4) {
                    frames.add(frame);
                }
            }
        });
        camera.init(app, new ICameraConnectListener() {
            @Override public void onAttach() { System.out.println("camera attached"); }
            @Override public void onDettach() { System.out.println("camera detached"); }
            @Override public void onConnect(int cameraNum) { connectResult[0] = cameraNum; }
            @Override public void onDisconnect() { System.out.println("camera disconnected"); }
            @Override public void onCancel() { System.out.println("USB permission refused"); }
            @Override public void onError() { System.out.println("camera error"); }
        });
        camera.start(app);

        // Returns after ten seconds even without a connect, so a failed connect prints the marker
        // value instead of failing the run.
        runMainThreadUntil(() -> connectResult[0] != Integer.MIN_VALUE);
        System.out.println("connected: " + connectResult[0]);
        System.out.println("serial:   " + camera.getSn());
        System.out.println("firmware: " + camera.getFWVerion());
        System.out.println("device:   " + camera.getDeviceName());
        System.out.println("SDK:      " + camera.getSDKVerion());

        runMainThreadUntil(() -> frames.size() >= 4);
        for (PsFrame frame : frames) {
            // frameType is used as an index into FrameType's values, so it must be a valid
            // ordinal.
            System.out.println(PsFrame.FrameType.values()[frame.frameType] + " #" + frame.frameIndex + ": "
                    + frame.width + "x" + frame.height + " x " + frame.bytesPerPixel + " bytes = " + frame.dataLength);
        }
        camera.setPulseCount(300);
        System.out.println("pulse count set during preview, read back: " + camera.getPulseCount());

        camera.stop();
        camera.destroy();
    }

    /** An app's main thread loops by itself; on Robolectric the example runs it. */
    private static void runMainThreadUntil(BooleanSupplier done) {
        // The ten-second deadline ends the loop silently; callers only see that done may still be
        // false.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle() runs everything queued on the main looper, where broadcasts and posted
            // callbacks are delivered; yield gives other threads a turn between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }
}
