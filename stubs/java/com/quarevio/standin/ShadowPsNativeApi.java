/*
 * Stand-in for the camera's native driver library: a Robolectric shadow of PsNativeApi, whose
 * methods run in place of the native ones. Each driver instance talks to the one SimulatedCamera;
 * the image conversions do the pixel work here.
 */
package com.quarevio.standin;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.quarevio.sdk.IFrameCallback;
import com.quarevio.sdk.IUpgradeStatusCallback;
import com.quarevio.sdk.PsDeviceMonitor;
import com.quarevio.sdk.PsFrame;
import com.quarevio.sdk.PsNativeApi;
import com.quarevio.sdk.PsParameter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(PsNativeApi.class)
public class ShadowPsNativeApi {
    /** The USB plug this driver instance is connected to, -1 for none. */
    private int plug = -1;

    /**
     * Robolectric runs this in place of PsNativeApi's own static initializer, so none of that
     * initializer's code runs in these tests.
     */
    @Implementation
    protected static void __staticInitializer__() {
        // there is no native library to load
    }

    private static SimulatedCamera camera() {
        return SimulatedCamera.current();
    }

    // ---- connection ----

    @Implementation
    protected int connect(PsDeviceMonitor.UsbControlBlock ctrlBlock) {
        plug = camera().connect(ctrlBlock);
        return plug < 0 ? -1 : camera().isUpgradeMode() ? 1 : 0;
    }

    @Implementation
    protected int getDeviceCount() {
        SimulatedCamera camera = camera();
        return camera.isConnected(plug) && !camera.isUpgradeMode() && !camera.openedElsewhere ? 1 : 0;
    }

    @Implementation
    protected int getDeviceInfo(PsParameter.PsDeviceInfo deviceInfo, int deviceIndex) {
        if (deviceIndex >= getDeviceCount()) {
            return -1;
        }
        deviceInfo.uri = camera().uri();
        return 0;
    }

    @Implementation
    protected long open(String uri) {
        return camera().open(plug, uri);
    }

    @Implementation
    protected void close(long handle, boolean isDestroy) {
        camera().close(handle);
    }

    @Implementation
    protected void shutDown() {
        plug = -1;
    }

    @Implementation
    protected int startPreview(long handle, int index) {
        return camera().startPreview(handle);
    }

    @Implementation
    protected int stopPreview(long handle, int index) {
        return camera().stopPreview(handle);
    }

    @Implementation
    protected int restartCamera(long handle, int index) {
        return camera().restart(handle);
    }

    @Implementation
    protected int rebootCamera(long handle, int index) {
        return camera().reboot(plug);
    }

    // ---- frames and work mode ----

    @Implementation
    protected int setFrameCallback(long handle, int index, IFrameCallback callback, int frameType) {
        return camera().setFrameCallback(handle, callback);
    }

    @Implementation
    protected int setDataType(long handle, int index, int dataType) {
        return camera().setDataType(handle, dataType);
    }

    @Implementation
    protected int setDepthFrameEnabled(long handle, int index, boolean enabled) {
        return camera().set(handle, "depthFrame", enabled);
    }

    @Implementation
    protected int setIrFrameEnabled(long handle, int index, boolean enabled) {
        return camera().set(handle, "irFrame", enabled);
    }

    @Implementation
    protected int setRgbFrameEnabled(long handle, int index, boolean enabled) {
        return camera().set(handle, "rgbFrame", enabled);
    }

    @Implementation
    protected int setTofFrameEnabled(long handle, int index, boolean enabled) {
        return camera().set(handle, "tofFrame", enabled);
    }

    // ---- TOF settings ----

    @Implementation
    protected int setPulseCount(long handle, int index, int pulseCount) {
        return camera().set(handle, "pulseCount", pulseCount);
    }

    @Implementation
    protected int getPulseCount(long handle, int index) {
        return camera().getInt(handle, "pulseCount");
    }

    @Implementation
    protected int setDepthRange(long handle, int index, int depthRange) {
        return camera().setInRange(handle, "depthRange", depthRange, PsFrame.DepthRange.values().length - 1);
    }

    @Implementation
    protected int getDepthRange(long handle, int index) {
        return camera().getInt(handle, "depthRange");
    }

    @Implementation
    protected int setGmmGain(long handle, int index, int gmmGain) {
        return camera().set(handle, "gmmGain", gmmGain);
    }

    @Implementation
    protected int getGmmGain(long handle, int index) {
        return camera().getInt(handle, "gmmGain");
    }

    @Implementation
    protected int setBGThreshold(long handle, int index, int threshold) {
        return camera().set(handle, "bgThreshold", threshold);
    }

    @Implementation
    protected int getBGThresdhold(long handle, int index) {
        return camera().getInt(handle, "bgThreshold");
    }

    // ---- image settings ----

    @Implementation
    protected int setRgbResolution(long handle, int index, int resolutionIndex) {
        return camera().setInRange(handle, "rgbResolution", resolutionIndex, SimulatedCamera.RGB_SIZES.length - 1);
    }

    @Implementation
    protected int setFramePixelFormat(long handle, int index, int frameType, int pixelFormat) {
        return camera().setFramePixelFormat(handle, frameType, pixelFormat);
    }

    @Implementation
    protected int setImageMirror(long handle, int index, int mirrorValue) {
        return camera().setInRange(handle, "mirror", mirrorValue, 3);
    }

    @Implementation
    protected int setImageRotation(long handle, int index, int rotation) {
        return camera().setInRange(handle, "rotation", rotation, 3);
    }

    @Implementation
    protected int setDepthUndistortionEnabled(long handle, int index, boolean enabled) {
        return camera().set(handle, "depthUndistortion", enabled);
    }

    @Implementation
    protected int setIrUndistortionEnabled(long handle, int index, boolean enabled) {
        return camera().set(handle, "irUndistortion", enabled);
    }

    @Implementation
    protected int setRgbUndistortionEnabled(long handle, int index, boolean enabled) {
        return camera().set(handle, "rgbUndistortion", enabled);
    }

    @Implementation
    protected int setFilterEnabled(long handle, int index, boolean enabled) {
        return camera().set(handle, "filter", enabled);
    }

    @Implementation
    protected int setTimeFilterEnabled(long handle, int index, boolean enabled) {
        return camera().set(handle, "timeFilter", enabled);
    }

    @Implementation
    protected int setSpatialFilterEnabled(long handle, int index, boolean enabled) {
        return camera().set(handle, "spatialFilter", enabled);
    }

    @Implementation
    protected int setRgbCorrectionEnabled(long handle, int index, boolean enabled) {
        return camera().set(handle, "rgbCorrection", enabled);
    }

    @Implementation
    protected int setMapperEnabledDepthToRGB(long handle, int index, boolean enabled) {
        return camera().set(handle, "mapDepthToRgb", enabled);
    }

    @Implementation
    protected int setMapperEnabledRGBToDepth(long handle, int index, boolean enabled) {
        return camera().set(handle, "mapRgbToDepth", enabled);
    }

    @Implementation
    protected int setMapperEnabledRGBToIR(long handle, int index, boolean enabled) {
        return camera().set(handle, "mapRgbToIr", enabled);
    }

    @Implementation
    protected int setRgbExplosureTimeAndGain(long handle, int index, float exposureTime, float gain) {
        int ret = camera().set(handle, "rgbExposureTime", exposureTime);
        return ret == 0 ? camera().set(handle, "rgbGain", gain) : ret;
    }

    @Implementation
    protected int setRgbAecEnabled(long handle, int index, boolean enabled) {
        return camera().set(handle, "rgbAec", enabled);
    }

    @Implementation
    protected int setTofAecEnabled(long handle, int index, boolean enabled) {
        return camera().set(handle, "tofAec", enabled);
    }

    // ---- device info and calibration ----

    @Implementation
    protected String getSn(long handle, int index) {
        return camera().isOpen(handle) ? camera().serial : null;
    }

    @Implementation
    protected String getPCBA(long handle, int index) {
        return camera().isOpen(handle) ? camera().pcba : null;
    }

    @Implementation
    protected String getFWVer(long handle, int index) {
        return camera().isOpen(handle) ? camera().firmware : null;
    }

    @Implementation
    protected String getHWVer(long handle, int index) {
        return camera().isOpen(handle) ? camera().hardwareVersion : null;
    }

    @Implementation
    protected String getFlashType(long handle, int index) {
        return camera().isOpen(handle) ? camera().flashType : null;
    }

    @Implementation
    protected String getDeviceName() {
        return camera().isConnected(plug) ? camera().model : null;
    }

    @Implementation
    protected int getDepthCameraParameter(long handle, int index, PsParameter.CameraParameter parameter) {
        return copyIntrinsics(handle, camera().depthIntrinsics, parameter);
    }

    @Implementation
    protected int getRgbCameraParameter(long handle, int index, PsParameter.CameraParameter parameter) {
        return copyIntrinsics(handle, camera().rgbIntrinsics, parameter);
    }

    private static int copyIntrinsics(long handle, double[] k, PsParameter.CameraParameter parameter) {
        if (!camera().isOpen(handle)) {
            return -1;
        }
        parameter.fx = k[0];
        parameter.fy = k[1];
        parameter.cx = k[2];
        parameter.cy = k[3];
        parameter.k1 = k[4];
        parameter.k2 = k[5];
        parameter.k3 = k[6];
        parameter.p1 = k[7];
        parameter.p2 = k[8];
        return 0;
    }

    /**
     * Rotation and translation from depth to RGB, the essential matrix E = [t]x R and the
     * fundamental matrix F = Krgb^-T E Kdepth^-1, each row-major.
     */
    @Implementation
    protected int getCameraExtrinsicParameter(long handle, int index, PsParameter.CameraExtrinsicParameter parameter) {
        SimulatedCamera camera = camera();
        if (!camera.isOpen(handle)) {
            return -1;
        }
        double[] r = camera.rotation, t = camera.translation;
        double[] tx = {0, -t[2], t[1], t[2], 0, -t[0], -t[1], t[0], 0};
        double[] e = multiply(tx, r);
        double[] f = multiply(multiply(transpose(inverseK(camera.rgbIntrinsics)), e), inverseK(camera.depthIntrinsics));
        try {
            for (int i = 0; i < 9; i++) {
                PsParameter.CameraExtrinsicParameter.class.getField("rotation" + (i + 1)).setDouble(parameter, r[i]);
                PsParameter.CameraExtrinsicParameter.class.getField("e" + (i + 1)).setDouble(parameter, e[i]);
                PsParameter.CameraExtrinsicParameter.class.getField("f" + (i + 1)).setDouble(parameter, f[i]);
            }
            for (int i = 0; i < 3; i++) {
                PsParameter.CameraExtrinsicParameter.class.getField("translation" + (i + 1)).setDouble(parameter, t[i]);
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        return 0;
    }

    private static double[] inverseK(double[] k) {
        return new double[]{1 / k[0], 0, -k[2] / k[0], 0, 1 / k[1], -k[3] / k[1], 0, 0, 1};
    }

    private static double[] transpose(double[] m) {
        return new double[]{m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8]};
    }

    private static double[] multiply(double[] a, double[] b) {
        double[] c = new double[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    c[i * 3 + j] += a[i * 3 + k] * b[k * 3 + j];
                }
            }
        }
        return c;
    }

    // ---- image conversion ----

    /** 16-bit little-endian grey to RGBA bytes, scaled over the full 16-bit range. */
    @Implementation
    protected int Y16ToRgba(long handle, int index, byte[] buf, ByteBuffer out, int width, int height) {
        int pixels = width * height;
        if (buf == null || out == null || pixels <= 0 || buf.length < pixels * 2 || out.capacity() < pixels * 4) {
            return -1;
        }
        for (int i = 0; i < pixels; i++) {
            byte grey = buf[i * 2 + 1];
            out.put(i * 4, grey).put(i * 4 + 1, grey).put(i * 4 + 2, grey).put(i * 4 + 3, (byte) 0xff);
        }
        return 0;
    }

    @Implementation
    protected int Y16ToRgba(long handle, int index, byte[] buf, Bitmap bitmap, int width, int height, int maxValue) {
        return buf == null ? -1 : Y16ToRgba_bf(handle, index, ByteBuffer.wrap(buf), bitmap, width, height, maxValue);
    }

    /** 16-bit little-endian grey into the Bitmap, maxValue and above white. */
    @Implementation
    protected int Y16ToRgba_bf(long handle, int index, ByteBuffer bf, Bitmap bitmap, int width, int height, int maxValue) {
        if (bf == null || maxValue <= 0 || !fits(bitmap, width, height, bf.limit() / 2)) {
            return -1;
        }
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            int value = (bf.get(i * 2) & 0xff) | (bf.get(i * 2 + 1) & 0xff) << 8;
            int grey = (int) (Math.min(value, maxValue) * 255L / maxValue);
            colors[i] = Color.rgb(grey, grey, grey);
        }
        bitmap.setPixels(colors, 0, width, 0, 0, width, height);
        return 0;
    }

    @Implementation
    protected int Y8ToRgba_bf(long handle, int index, ByteBuffer bf, Bitmap bitmap, int width, int height) {
        if (bf == null || !fits(bitmap, width, height, bf.limit())) {
            return -1;
        }
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            int grey = bf.get(i) & 0xff;
            colors[i] = Color.rgb(grey, grey, grey);
        }
        bitmap.setPixels(colors, 0, width, 0, 0, width, height);
        return 0;
    }

    @Implementation
    protected int RgbToRgba(long handle, int index, byte[] buf, Bitmap bitmap, int width, int height, int srcPixelFormat) {
        return buf == null ? -1 : RgbToRgba_bf(handle, index, ByteBuffer.wrap(buf), bitmap, width, height, srcPixelFormat);
    }

    /** 3-byte pixels, RGB888 or BGR888 by srcPixelFormat, into the Bitmap, opaque. */
    @Implementation
    protected int RgbToRgba_bf(long handle, int index, ByteBuffer bf, Bitmap bitmap, int width, int height, int srcPixelFormat) {
        boolean bgr = srcPixelFormat == PsFrame.PixelFormat.PixelFormatBGR888.ordinal();
        if (bf == null || !fits(bitmap, width, height, bf.limit() / 3)
                || !bgr && srcPixelFormat != PsFrame.PixelFormat.PixelFormatRGB888.ordinal()) {
            return -1;
        }
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            int first = bf.get(i * 3) & 0xff, second = bf.get(i * 3 + 1) & 0xff, third = bf.get(i * 3 + 2) & 0xff;
            colors[i] = bgr ? Color.rgb(third, second, first) : Color.rgb(first, second, third);
        }
        bitmap.setPixels(colors, 0, width, 0, 0, width, height);
        return 0;
    }

    private static boolean fits(Bitmap bitmap, int width, int height, int samples) {
        return bitmap != null && width > 0 && height > 0 && bitmap.getWidth() == width
                && bitmap.getHeight() == height && samples >= width * height;
    }

    // ---- firmware upgrade ----

    @Implementation
    protected int IsSupportMSCUpgrade(long handle, int index) {
        return camera().isSupportMSCUpgrade(handle);
    }

    @Implementation
    protected int SetUpgradeMSCOption(long handle, int index, int option, int checkSum, int length) {
        return camera().setUpgradeOption(plug, handle, option, checkSum, length);
    }

    @Implementation
    protected int setUpgradeStatusCallback(long handle, int index, IUpgradeStatusCallback callback) {
        return camera().setUpgradeStatusCallback(plug, handle, callback);
    }

    // ---- DSP, P-sensor and factory mode ----

    @Implementation
    protected int setDSPEnable(long handle, int index, boolean enabled) {
        return camera().set(handle, "dsp", enabled ? 1 : 0);
    }

    @Implementation
    protected int isDSPEnable(long handle, int index) {
        return camera().getInt(handle, "dsp");
    }

    @Implementation
    protected int setPsensorEnable(long handle, int index, boolean isWrite2Cam, boolean enabled) {
        return camera().set(handle, "psensor", enabled);
    }

    @Implementation
    protected boolean isPsensorEnable(long handle, int index) {
        return camera().isOpen(handle) && (Boolean) camera().setting("psensor");
    }

    @Implementation
    protected int getPsensorData(long handle, int index) {
        return camera().proximity(handle);
    }

    @Implementation
    protected int setPsensorCalib(long handle, int index, int max, int min) {
        int ret = min <= max ? camera().set(handle, "psensorMax", max) : -1;
        return ret == 0 ? camera().set(handle, "psensorMin", min) : ret;
    }

    @Implementation
    protected int getPsensorCalib(long handle, int index, PsParameter.PsPsensorThreshold threshold) {
        if (!camera().isOpen(handle)) {
            return -1;
        }
        threshold.max = camera().getInt(handle, "psensorMax");
        threshold.min = camera().getInt(handle, "psensorMin");
        return 0;
    }

    @Implementation
    protected int setFactoryModeEnable(long handle, int index, boolean enabled) {
        return camera().set(handle, "factoryMode", enabled);
    }

    // ---- WDR and slave mode ----

    @Implementation
    protected int setWDRMode(long handle, int index, PsParameter.PsWDRMode mode) {
        return camera().set(handle, "wdrMode", new int[]{mode.totalRange, mode.range1Count, mode.range1,
                mode.range2Count, mode.range2, mode.range3Count, mode.range3});
    }

    @Implementation
    protected int getWDRMode(long handle, int index, PsParameter.PsWDRMode mode) {
        if (!camera().isOpen(handle)) {
            return -1;
        }
        int[] held = (int[]) camera().setting("wdrMode");
        mode.totalRange = held[0];
        mode.range1Count = held[1];
        mode.range1 = held[2];
        mode.range2Count = held[3];
        mode.range2 = held[4];
        mode.range3Count = held[5];
        mode.range3 = held[6];
        return 0;
    }

    @Implementation
    protected int setWDRStyle(long handle, int index, int style) {
        return camera().set(handle, "wdrStyle", style);
    }

    @Implementation
    protected int setWDRThreshold(long handle, int index, PsParameter.PsThreshold threshold) {
        return camera().set(handle, "wdrThreshold", new int[]{threshold.Threshold1, threshold.Threshold2});
    }

    @Implementation
    protected int setSlaveModeEnabled(long handle, int index, boolean enabled) {
        return camera().set(handle, "slaveMode", enabled);
    }
}
