/*
 * Declares the Java side of the native camera driver as instance methods with no Java bodies. The
 * static initializer loads the shared library once, when the class is first used. Most methods
 * take the long handle from open(), but connect, getDeviceCount, getDeviceInfo, open, shutDown and
 * getDeviceName do not. Most return an int status. Getters either return the value or fill a
 * PsParameter object the caller passes in.
 */
package com.quarevio.sdk;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * JNI binding of the camera's native driver. Each method is implemented in the native library;
 * handle is the value returned by open() and index selects the sensor (always 0).
 */
public class PsNativeApi {
    static {
        // If the library cannot be found, the first use of this class fails with
        // UnsatisfiedLinkError and no method here can be called.
        System.loadLibrary("quarevio_camera");
    }

    // connection
    public native int connect(PsDeviceMonitor.UsbControlBlock ctrlBlock);
    public native int getDeviceCount();
    /**
     * Fills the PsDeviceInfo passed in for deviceIndex rather than returning a new object.
     */
    public native int getDeviceInfo(PsParameter.PsDeviceInfo deviceInfo, int deviceIndex);
    /**
     * open takes a URI string, not the control block given to connect; its long result is the
     * handle the per-camera methods need.
     */
    public native long open(String uri);
    /**
     * isDestroy is passed to the driver along with the handle; the Java side does not interpret
     * it.
     */
    public native void close(long handle, boolean isDestroy);
    /**
     * shutDown takes no handle.
     */
    public native void shutDown();
    public native int startPreview(long handle, int index);
    public native int stopPreview(long handle, int index);
    public native int restartCamera(long handle, int index);
    public native int rebootCamera(long handle, int index);

    // frames and work mode
    public native int setFrameCallback(long handle, int index, IFrameCallback callback, int frameType);
    /**
     * dataType, like the other int modes here, gets no checking on the Java side before it reaches
     * the driver.
     */
    public native int setDataType(long handle, int index, int dataType);
    public native int setDepthFrameEnabled(long handle, int index, boolean enabled);
    public native int setIrFrameEnabled(long handle, int index, boolean enabled);
    public native int setRgbFrameEnabled(long handle, int index, boolean enabled);
    public native int setTofFrameEnabled(long handle, int index, boolean enabled);

    // TOF settings
    public native int setPulseCount(long handle, int index, int pulseCount);
    /**
     * The TOF getters return the value itself as an int.
     */
    public native int getPulseCount(long handle, int index);
    public native int setDepthRange(long handle, int index, int depthRange);
    public native int getDepthRange(long handle, int index);
    public native int setGmmGain(long handle, int index, int gmmGain);
    public native int getGmmGain(long handle, int index);
    public native int setBGThreshold(long handle, int index, int threshold);
    /**
     * Native methods bind by name and parameter types, so renaming any of them, including
     * getBGThresdhold, or changing a signature breaks the binding at the first call.
     */
    public native int getBGThresdhold(long handle, int index);

    // image settings
    public native int setRgbResolution(long handle, int index, int resolutionIndex);
    /**
     * frameType and pixelFormat are plain ints; nothing here ties them to an enum.
     */
    public native int setFramePixelFormat(long handle, int index, int frameType, int pixelFormat);
    public native int setImageMirror(long handle, int index, int mirrorValue);
    public native int setImageRotation(long handle, int index, int rotation);
    public native int setDepthUndistortionEnabled(long handle, int index, boolean enabled);
    public native int setIrUndistortionEnabled(long handle, int index, boolean enabled);
    public native int setRgbUndistortionEnabled(long handle, int index, boolean enabled);
    public native int setFilterEnabled(long handle, int index, boolean enabled);
    public native int setTimeFilterEnabled(long handle, int index, boolean enabled);
    public native int setSpatialFilterEnabled(long handle, int index, boolean enabled);
    public native int setRgbCorrectionEnabled(long handle, int index, boolean enabled);
    public native int setMapperEnabledDepthToRGB(long handle, int index, boolean enabled);
    public native int setMapperEnabledRGBToDepth(long handle, int index, boolean enabled);
    public native int setMapperEnabledRGBToIR(long handle, int index, boolean enabled);
    /**
     * Exposure time and gain are floats and are set together in one call.
     */
    public native int setRgbExplosureTimeAndGain(long handle, int index, float exposureTime, float gain);
    public native int setRgbAecEnabled(long handle, int index, boolean enabled);
    public native int setTofAecEnabled(long handle, int index, boolean enabled);

    // device info and calibration
    public native String getSn(long handle, int index);
    public native String getPCBA(long handle, int index);
    public native String getFWVer(long handle, int index);
    public native String getHWVer(long handle, int index);
    public native String getFlashType(long handle, int index);
    /**
     * getDeviceName takes neither handle nor index.
     */
    public native String getDeviceName();
    /**
     * The three parameter getters write into the object passed in and return a status.
     */
    public native int getDepthCameraParameter(long handle, int index, PsParameter.CameraParameter parameter);
    public native int getRgbCameraParameter(long handle, int index, PsParameter.CameraParameter parameter);
    public native int getCameraExtrinsicParameter(long handle, int index, PsParameter.CameraExtrinsicParameter parameter);

    // image conversion
    public native int Y16ToRgba(long handle, int index, byte[] buf, ByteBuffer out, int width, int height);
    /**
     * The Y16ToRgba overloads share one name and differ only in parameters: the ByteBuffer-output
     * form takes no maxValue, and this Bitmap form does.
     */
    public native int Y16ToRgba(long handle, int index, byte[] buf, Bitmap bitmap, int width, int height, int maxValue);
    /**
     * The _bf variants read their input from a ByteBuffer instead of a byte[].
     */
    public native int Y16ToRgba_bf(long handle, int index, ByteBuffer bf, Bitmap bitmap, int width, int height, int maxValue);
    public native int Y8ToRgba_bf(long handle, int index, ByteBuffer bf, Bitmap bitmap, int width, int height);
    /**
     * Through PsCamera, ConversionTest passes PixelFormat ordinals as srcPixelFormat and gets the
     * same colours from RGB and from BGR bytes.
     */
    public native int RgbToRgba(long handle, int index, byte[] buf, Bitmap bitmap, int width, int height, int srcPixelFormat);
    public native int RgbToRgba_bf(long handle, int index, ByteBuffer bf, Bitmap bitmap, int width, int height, int srcPixelFormat);

    // firmware upgrade (dcam305)
    public native int IsSupportMSCUpgrade(long handle, int index);
    public native int SetUpgradeMSCOption(long handle, int index, int option, int checkSum, int length);
    public native int setUpgradeStatusCallback(long handle, int index, IUpgradeStatusCallback callback);

    // DSP, P-sensor and factory mode (dcam305)
    public native int setDSPEnable(long handle, int index, boolean enabled);
    public native int isDSPEnable(long handle, int index);
    public native int setPsensorEnable(long handle, int index, boolean isWrite2Cam, boolean enabled);
    /**
     * isPsensorEnable returns a boolean rather than a status, while isDSPEnable returns its state
     * as an int.
     */
    public native boolean isPsensorEnable(long handle, int index);
    public native int getPsensorData(long handle, int index);
    public native int setPsensorCalib(long handle, int index, int max, int min);
    /**
     * Fills the PsPsensorThreshold passed in; DeviceControlTest reads max and min from it after
     * setPsensorCalib.
     */
    public native int getPsensorCalib(long handle, int index, PsParameter.PsPsensorThreshold threshold);
    public native int setFactoryModeEnable(long handle, int index, boolean enabled);

    // WDR and slave mode (dcam710)
    public native int setWDRMode(long handle, int index, PsParameter.PsWDRMode mode);
    /**
     * Fills the PsWDRMode passed in, the same type setWDRMode takes.
     */
    public native int getWDRMode(long handle, int index, PsParameter.PsWDRMode mode);
    public native int setWDRStyle(long handle, int index, int style);
    public native int setWDRThreshold(long handle, int index, PsParameter.PsThreshold threshold);
    /**
     * DeviceControlTest reads the result back from the simulated device's slaveMode setting.
     */
    public native int setSlaveModeEnabled(long handle, int index, boolean enabled);
}
