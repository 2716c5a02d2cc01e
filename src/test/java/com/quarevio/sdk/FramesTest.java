package com.quarevio.sdk;


import com.quarevio.sdk.PsFrame.FrameType;
import com.quarevio.sdk.PsFrame.PixelFormat;
import com.quarevio.sdk.dcam710.PsCamera;
import com.quarevio.standin.SimulatedCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Frames, work modes, TOF and image settings, calibration. */
@RunWith(RobolectricTestRunner.class)
public class FramesTest {
    /**
     * One listener and one frame log serve both camera objects, since a test connects only one of
     * them.
     */
    private final Events events = new Events();
    private final FrameLog frames = new FrameLog();
    private final PsCamera camera = new PsCamera();
    private final com.quarevio.sdk.dcam305.PsCamera camera305 = new com.quarevio.sdk.dcam305.PsCamera();

    @After
    public void tearDown() {
        camera.destroy();
        camera305.destroy();
        SimulatedCamera.reset(SimulatedCamera.DCAM710);
    }

    /**
     * The frame callback is set before start so that it is in place when the camera connects and
     * preview begins.
     */
    private SimulatedCamera connect710() {
        camera.setFrameCallback(frames);
        events.start(camera);
        return events.plugAndWait(SimulatedCamera.DCAM710);
    }

    private SimulatedCamera connect305() {
        camera305.setFrameCallback(frames);
        events.start(camera305);
        return events.plugAndWait(SimulatedCamera.DCAM305);
    }

    /**
     * frameType and pixelFormat are ints compared with enum ordinals. dataLength must be width *
     * height * bytesPerPixel, e.g. 640 * 480 * 2 = 614,400 for default depth, and frameData must
     * have exactly that many bytes remaining.
     */
    private static void assertFrame(PsFrame frame, FrameType type, PixelFormat format, int width, int height, int bytesPerPixel) {
        assertEquals(type.ordinal(), frame.frameType);
        assertEquals(format.ordinal(), frame.pixelFormat);
        assertEquals(width, frame.width);
        assertEquals(height, frame.height);
        assertEquals(bytesPerPixel, frame.bytesPerPixel);
        assertEquals(width * height * bytesPerPixel, frame.dataLength);
        assertEquals(frame.dataLength, frame.frameData.remaining());
        assertTrue(frame.fps > 0 && frame.timeStamp > 0);
    }

    @Test
    public void dcam710DefaultModeGivesDepthAndRgbFrames() {
        connect710();
        // next clears the log and waits for a set with depth and RGB but no IR, the shape this
        // test expects in the default mode.
        PsFrame[] first = frames.next(true, false, true);
        assertFrame(first[0], FrameType.DepthFrame, PixelFormat.PixelFormatDepthMM16, 640, 480, 2);
        assertFrame(first[2], FrameType.RGBFrame, PixelFormat.PixelFormatRGB888, 640, 360, 3);
        PsFrame[] later = frames.next(true, false, true);
        // A later set must carry a higher depth frame index, so frames keep flowing rather than
        // one being repeated.
        assertTrue(later[0].frameIndex > first[0].frameIndex);
        // Byte offset of the pixel at row 240, column 320 in a 640-wide, 2-byte image: (240 * 640
        // + 320) * 2 = 307,840.
        int middle = (240 * 640 + 320) * 2;
        // Little-endian: low byte first, high byte shifted up 8; bytes 0xE8 then 0x03 give 1000
        // mm.
        int nearMiddle = (first[0].frameData.get(middle) & 0xff) | (first[0].frameData.get(middle + 1) & 0xff) << 8;
        assertTrue("depth in millimetres: " + nearMiddle, nearMiddle > 300 && nearMiddle < 5000);
    }

    @Test
    public void dcam305WorkModesChooseTheFrames() throws InterruptedException {
        SimulatedCamera plugged = connect305();
        assertEquals(0, camera305.setWorkMode(com.quarevio.sdk.dcam305.PsCamera.Depth15_IR15_RGB30));
        assertEquals(PsFrame.DATA_MODE_SCANFACE, plugged.setting("dataType"));
        // Depth, IR and RGB must all arrive in this mode.
        PsFrame[] all = frames.next(true, true, true);
        // dcam305 IR is 8-bit, one byte per pixel, unlike the 16-bit IR the dcam710 gives in work
        // mode 3.
        assertFrame(all[1], FrameType.IRFrame, PixelFormat.PixelFormatGray8, 640, 480, 1);
        assertFrame(all[2], FrameType.RGBFrame, PixelFormat.PixelFormatRGB888, 640, 480, 3);

        camera305.setWorkMode(com.quarevio.sdk.dcam305.PsCamera.RGB30);
        assertEquals(PsFrame.DATA_MODE_SCANCODE, plugged.setting("dataType"));
        // Waiting for an RGB-only set first makes sure the new mode has taken effect before the
        // half-second sample starts.
        frames.next(false, false, true);
        for (PsFrame[] set : frames.over500ms()) {
            assertNull(set[0]);
            assertNull(set[1]);
        }

        camera305.setWorkMode(com.quarevio.sdk.dcam305.PsCamera.STANDBY_MODE);
        assertEquals(PsFrame.DATA_MODE_STANDBY, plugged.setting("dataType"));
        // The pause gives the camera time to stop before over500ms clears the log and starts
        // counting, so frames still in flight are not counted.
        Thread.sleep(100);
        assertEquals(0, frames.over500ms().size());
    }

    @Test
    public void dcam710WorkMode3SendsDataType7AndGivesAllFrames() {
        SimulatedCamera plugged = connect710();
        assertEquals(0, camera.setWorkMode(3));
        assertEquals(PsFrame.DATA_MODE_DEPTH30_IR30_RGB30, plugged.setting("dataType"));
        PsFrame[] all = frames.next(true, true, true);
        // All three frames come in mode 3; IR here is Gray16 at 2 bytes per pixel.
        assertFrame(all[1], FrameType.IRFrame, PixelFormat.PixelFormatGray16, 640, 480, 2);
    }

    @Test
    public void frameSwitchDuringPreviewRemovesThatFrame() throws InterruptedException {
        connect710();
        frames.next(true, false, true);
        // Switching RGB off during preview returns 0, and the next depth-only set shows it took
        // effect.
        assertEquals(0, camera.setRgbFrameEnabled(false));
        frames.next(true, false, false);
        // Same pause as in the work-mode test, so RGB sets already on their way do not land in the
        // sample.
        Thread.sleep(100);
        for (PsFrame[] set : frames.over500ms()) {
            assertNull(set[2]);
        }
        // With TOF off and RGB back on, sets must be RGB-only, so the TOF switch removes depth as
        // well.
        camera.setTofFrameEnabled(false);
        camera.setRgbFrameEnabled(true);
        frames.next(false, false, true);
    }

    @Test
    public void tofSettingsReachTheCameraAtConnectAndDuringPreview() {
        // Set before connect: the value must still be read back after the camera connects.
        camera.setDepthRange(PsFrame.DepthRange.FarRange.ordinal());
        SimulatedCamera plugged = connect710();
        assertEquals(PsFrame.DepthRange.FarRange.ordinal(), camera.getDepthRange());

        assertEquals(0, camera.setPulseCount(350));
        assertEquals(0, camera.setGmmGain(300));
        assertEquals(0, camera.setBGThreshold(35));
        assertEquals(350, camera.getPulseCount());
        assertEquals(300, camera.getGmmGain());
        assertEquals(35, camera.getBGThresdhold());
        assertEquals(350, plugged.setting("pulseCount"));
        // a value the camera refuses is not taken
        assertEquals(-1, camera.setDepthRange(42));
        // 42 lies outside the depth ranges the camera takes, so the call gives -1 and FarRange
        // stays.
        assertEquals(PsFrame.DepthRange.FarRange.ordinal(), camera.getDepthRange());
    }

    @Test
    public void imageSettingsShapeTheFrames() {
        // IR format, rotation and time filter are all set before connecting, so they must be
        // carried over at connect.
        camera.setFramePixelFormat(FrameType.IRFrame, PixelFormat.PixelFormatGray8);
        camera.setImageRotation(1);
        camera.setTimeFilterEnabled(false);
        SimulatedCamera plugged = connect710();
        // false here proves the time filter setting reached the camera at connect.
        assertEquals(false, plugged.setting("timeFilter"));
        // Work mode 2 is expected to give depth and IR without RGB.
        camera.setWorkMode(2);
        PsFrame[] tof = frames.next(true, true, false);
        // Rotation 1 swaps width and height: the 640 x 480 frames come out 480 x 640.
        assertFrame(tof[0], FrameType.DepthFrame, PixelFormat.PixelFormatDepthMM16, 480, 640, 2);
        assertFrame(tof[1], FrameType.IRFrame, PixelFormat.PixelFormatGray8, 480, 640, 1);

        // Back to mode 0 and no rotation, so only resolution and mirror shape the RGB frame
        // checked next.
        camera.setWorkMode(0);
        camera.setImageRotation(0);
        // RGB resolution index 1 gives 1280 x 720 frames.
        assertEquals(0, camera.setRgbResolution(1));
        assertEquals(0, camera.setImageMirror(2));
        PsFrame rgb = frames.next(true, false, true)[2];
        assertFrame(rgb, FrameType.RGBFrame, PixelFormat.PixelFormatRGB888, 1280, 720, 3);
        // green rises from the top of the scene to its bottom; mirrored upside down it falls
        int topGreen = rgb.frameData.get(1) & 0xff;
        // Green byte of the first pixel on the last row: (719 * 1280) * 3 + 1 = 2,760,961.
        int bottomGreen = rgb.frameData.get((719 * 1280) * 3 + 1) & 0xff;
        assertTrue(topGreen + " > " + bottomGreen, topGreen > bottomGreen);
    }

    @Test
    public void calibrationFillsTheCallersObjects() {
        connect305();
        PsParameter.CameraParameter depth = new PsParameter.CameraParameter();
        PsParameter.CameraParameter rgb = new PsParameter.CameraParameter();
        PsParameter.CameraExtrinsicParameter extrinsic = new PsParameter.CameraExtrinsicParameter();
        camera305.getDepthCameraParameter(depth);
        camera305.getRgbCameraParameter(rgb);
        camera305.getCameraExtrinsicParameter(extrinsic);
        // The bounds are loose on purpose in the sense that only signs and magnitudes are checked,
        // not exact calibration values.
        assertTrue(depth.fx > 100 && depth.cx > 100 && depth.k1 != 0);
        assertTrue(rgb.fx != depth.fx && rgb.cy > 100);
        assertTrue(extrinsic.rotation1 > 0.99 && extrinsic.translation1 != 0);
        // E = [t]x R: e2 is -t3 r5 + t2 r8 for this R and t
        assertEquals(-extrinsic.translation3 * extrinsic.rotation5 + extrinsic.translation2 * extrinsic.rotation8,
                extrinsic.e2, 1e-9);
    }
}
