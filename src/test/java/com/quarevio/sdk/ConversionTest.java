/*
 * Checks PsCamera's conversions of Y16, Y8 and RGB or BGR frame bytes into RGBA, with a simulated
 * DCAM710 connected before each test. A 2x1 bitmap lets every test check both pixels by value.
 * Successful calls return 0. Refused input returns a negative result and leaves the target
 * untouched. A camera with nothing open returns 0 and writes nothing.
 */
package com.quarevio.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.quarevio.sdk.PsFrame.PixelFormat;
import com.quarevio.sdk.dcam710.PsCamera;
import com.quarevio.standin.SimulatedCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Frame data to RGBA pixels. */
@RunWith(RobolectricTestRunner.class)
public class ConversionTest {
    private final Events events = new Events();
    private final PsCamera camera = new PsCamera();
    private final com.quarevio.sdk.dcam305.PsCamera camera305 = new com.quarevio.sdk.dcam305.PsCamera();
    private final Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);

    @Before
    public void connect() {
        events.start(camera);
        events.plugAndWait(SimulatedCamera.DCAM710);
    }

    @After
    public void tearDown() {
        camera.destroy();
        SimulatedCamera.reset(SimulatedCamera.DCAM710);
    }

    /** Two 16-bit little-endian samples. */
    private static byte[] y16(int first, int second) {
        // Low byte first: y16(0x8000, 0xffff) gives {0x00, 0x80, 0xff, 0xff}.
        return new byte[]{(byte) first, (byte) (first >> 8), (byte) second, (byte) (second >> 8)};
    }

    @Test
    public void y16ToRgbaBytesScalesOverTheFull16BitRange() {
        ByteBuffer out = ByteBuffer.allocate(8);
        // The ByteBuffer form takes no maximum: 0x8000 becomes grey 0x80 and 0xffff becomes 0xff,
        // each pixel followed by alpha 0xff, eight bytes for two pixels.
        camera.Y16ToRgba(y16(0x8000, 0xffff), out, 2, 1);
        assertArrayEquals(new byte[]{(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0xff,
                (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff}, out.array());
    }

    @Test
    public void y16ToBitmapMakesMaxValueWhiteInBothForms() {
        // With maxValue 2000, 1000 gives grey 127 and 5000, past the maximum, gives white; below,
        // the _bf form with 4000 maps 0 to black and 2000 to 127.
        assertEquals(0, camera.Y16ToRgba(y16(1000, 5000), bitmap, 2, 1, 2000));
        assertEquals(Color.rgb(127, 127, 127), bitmap.getPixel(0, 0));
        assertEquals(Color.WHITE, bitmap.getPixel(1, 0));

        assertEquals(0, camera.Y16ToRgba_bf(ByteBuffer.wrap(y16(0, 2000)), bitmap, 2, 1, 4000));
        assertEquals(Color.BLACK, bitmap.getPixel(0, 0));
        assertEquals(Color.rgb(127, 127, 127), bitmap.getPixel(1, 0));
    }

    @Test
    public void y8ToBitmapIsGrey() {
        // Each Y8 byte lands in all three channels, so 64 and 200 give greys of those values.
        assertEquals(0, camera.Y8ToRgba_bf(ByteBuffer.wrap(new byte[]{64, (byte) 200}), bitmap, 2, 1));
        assertEquals(Color.rgb(64, 64, 64), bitmap.getPixel(0, 0));
        assertEquals(Color.rgb(200, 200, 200), bitmap.getPixel(1, 0));
    }

    @Test
    public void rgbAndBgrGiveTheSameColourFromSwappedBytes() {
        byte[] rgb = {10, 20, 30, (byte) 250, 0, 5};
        byte[] bgr = {30, 20, 10, 5, 0, (byte) 250};
        // The format argument is the PixelFormat ordinal; RGB888 reads bytes as R, G, B and BGR888
        // in reverse, so the swapped arrays give the same colours.
        assertEquals(0, camera.RgbToRgba(rgb, bitmap, 2, 1, PixelFormat.PixelFormatRGB888.ordinal()));
        assertEquals(Color.rgb(10, 20, 30), bitmap.getPixel(0, 0));
        assertEquals(Color.rgb(250, 0, 5), bitmap.getPixel(1, 0));

        // Erasing to black first shows the second call wrote both pixels itself.
        bitmap.eraseColor(Color.BLACK);
        assertEquals(0, camera.RgbToRgba_bf(ByteBuffer.wrap(bgr), bitmap, 2, 1, PixelFormat.PixelFormatBGR888.ordinal()));
        assertEquals(Color.rgb(10, 20, 30), bitmap.getPixel(0, 0));
        assertEquals(Color.rgb(250, 0, 5), bitmap.getPixel(1, 0));
    }

    @Test
    public void shortInputOrWrongBitmapIsRefusedAndWritesNothing() {
        bitmap.eraseColor(Color.RED);
        // Each input is one unit short for a 2x1 image: 3 of 4 Y16 bytes, 1 of 2 Y8 bytes, 5 of 6
        // RGB bytes; the last call has enough bytes for width 4, but the bitmap is only 2 wide.
        assertTrue(camera.Y16ToRgba(new byte[3], bitmap, 2, 1, 100) < 0);
        assertTrue(camera.Y8ToRgba_bf(ByteBuffer.wrap(new byte[1]), bitmap, 2, 1) < 0);
        assertTrue(camera.RgbToRgba(new byte[5], bitmap, 2, 1, PixelFormat.PixelFormatRGB888.ordinal()) < 0);
        assertTrue(camera.RgbToRgba_bf(ByteBuffer.allocate(12), bitmap, 4, 1, PixelFormat.PixelFormatRGB888.ordinal()) < 0);
        // The red fill surviving shows the refused calls wrote nothing.
        assertEquals(Color.RED, bitmap.getPixel(0, 0));
        assertEquals(Color.RED, bitmap.getPixel(1, 0));
        ByteBuffer out = ByteBuffer.allocate(8);
        // Two bytes cover one of the two pixels, so nothing is written and out keeps its zeros.
        camera.Y16ToRgba(new byte[2], out, 2, 1);
        assertArrayEquals(new byte[8], out.array());
    }

    @Test
    public void withNoCameraOpenTheConversionsReturn0AndTouchNothing() {
        bitmap.eraseColor(Color.RED);
        // camera305 was never started, so each conversion returns 0 and the bitmap keeps its red.
        assertEquals(0, camera305.Y16ToRgba(y16(0, 0), bitmap, 2, 1, 100));
        assertEquals(0, camera305.Y16ToRgba_bf(ByteBuffer.wrap(y16(0, 0)), bitmap, 2, 1, 100));
        assertEquals(0, camera305.Y8ToRgba_bf(ByteBuffer.allocate(2), bitmap, 2, 1));
        assertEquals(0, camera305.RgbToRgba_bf(ByteBuffer.allocate(6), bitmap, 2, 1, PixelFormat.PixelFormatRGB888.ordinal()));
        assertEquals(Color.RED, bitmap.getPixel(1, 0));
        // Destroying the connected camera gives the same result for the byte-array RGB form.
        camera.destroy();
        assertEquals(0, camera.RgbToRgba(new byte[6], bitmap, 2, 1, PixelFormat.PixelFormatRGB888.ordinal()));
        assertEquals(Color.RED, bitmap.getPixel(0, 0));
    }
}
