/*
 * Drives a USB depth camera by pairing a PsDeviceMonitor, which reports attach, permission,
 * connect, disconnect and detach events, with a PsNativeApi instance that opens the device and
 * streams frames. A client calls init, then start. When a device appears, onAttach asks for
 * permission and onConnect opens the device, pushes the cached settings into the native layer,
 * reads firmware details, registers the frame callback and starts preview. The setters share two
 * modes: before preview they only store a value in a field for onConnect to replay, and while
 * isStartPreview is true they send it to the native layer at once. stop and destroy undo this in
 * reverse, and destroy also releases the monitor and the native API.
 */
package com.quarevio.sdk.dcam710;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.util.Log;

import com.quarevio.sdk.ICameraConnectListener;
import com.quarevio.sdk.IFrameCallback;
import com.quarevio.sdk.IUpgradeStatusCallback;
import com.quarevio.sdk.LogcatHelper;
import com.quarevio.sdk.PsDeviceMonitor;
import com.quarevio.sdk.PsFrame;
import com.quarevio.sdk.PsNativeApi;
import com.quarevio.sdk.PsParameter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PsCamera {
    /**
     * Takes the text before the first dot of the release string as the major version, so "10.0"
     * gives 10 and "9" gives 9.
     */
    private static final int ANDROID_MAJOR_VERSION = Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]);
	private static final boolean DEBUG = true;
    private static final String TAG = PsCamera.class.getSimpleName();
    /**
     * Lock taken by start, stop, destroy, onAttach and the teardown of an earlier handle in
     * onConnect; most other reads and writes of the shared fields happen without it.
     */
    private final Object mSync = new Object();
    private PsDeviceMonitor mDeviceMonitor;
    /**
     * mNativeApi and mDeviceHandle are set together in onConnect and cleared together in destroy
     * and onDettach; most methods need both to be present before they reach native code.
     */
    private PsNativeApi mNativeApi  = null;
    /**
     * Only the full connect path in onConnect hands this callback to the native layer, so it has
     * to be set before the device connects to take effect.
     */
    private IFrameCallback mFrameCallback = null;
    private IUpgradeStatusCallback mUpgradeStatusCallback = null;
    private Context mContext = null;
    private boolean shouldDumpLog = true;
    /**
     * Chooses between caching and applying in nearly every setter; set true when onConnect starts
     * preview and cleared by stop and destroy.
     */
    private boolean isStartPreview = false;
    private ICameraConnectListener mICameraConnectListener;

    //parameter
    private int mPulseCount         = 200;
    /**
     * These defaults stand until a setter changes them; onConnect replays most of them into each
     * newly opened device, and the order of those native calls is fixed there.
     */
    private int mDepthRange         = 0;
    private int mThreshold   = 20;
    /**
     * 0x100 is 256, kept as the gain value until setGmmGain changes it.
     */
    private int mGmmGain   = 0x100;
    private int mDataType = 0;
    private boolean bDepthTimeFilterEnabled = true;
    private boolean bDepthUndistortionEnabled = false;
    private boolean bIrUndistortionEnabled = false;
    private boolean bRgbCorrectionEnabled = false;
    private boolean bRgbUndistortionEnabled = false;

    /**
     * Holds the ordinal of a PsFrame.PixelFormat, not the enum itself; onConnect applies it to the
     * IR frame type.
     */
    private int mIRPixelFormat  = PsFrame.PixelFormat.PixelFormatGray16.ordinal();

    //Default closes, users open themselves
    private boolean bMapRgbToDepthEnabled = false;
    private boolean bMapRgbToIrEnabled = false;
    private boolean bMapDepthToRgbEnabled = false;

    private boolean bRgbAecEnabled = false;
    private boolean bTofAecEnabled = false;

    /**
     * Index passed unchanged to the native setRgbResolution, both when replayed on connect and
     * when set during preview.
     */
    private int mRgbResolutionIndex = 3;
    private boolean bDepthFilterEnabled = true;
    private boolean bSpatialFilterEnabled = true;
    private boolean bDepthFrameEnabled = true;
    private boolean bIrFrameEnabled = true;
    private boolean bTofFrameEnabled = true;
    private boolean bRgbFrameEnabled = true;
    private int mMirrorValue         = 0;
    private int mImageRotation = 0;
    private float mExposureTime = 0;
    private float mGain = 0;
    /**
     * Filled in onConnect from the name of a USB video-class interface; getDeviceName returns it
     * and it stays empty until a device with a named video interface connects.
     */
    private String mDeviceName         = "";
    /**
     * onConnect overwrites this with the eight characters just before the last underscore of the
     * firmware version string.
     */
    String versionTime = "20191010";

    private List<String> mFirmewareFileNeed2DeletePaths = new ArrayList<String>();

    /**
     * Raw firmware string from the native layer; onConnect derives subFwVerion, versionTime and
     * deviceType from it.
     */
    String fwVerion = "";
    String deviceName = "";
    String flashType = "";
    String deviceType = "";
    int subFwVerion = 0;

    private static int UpgradeFileCheckSum = 0;
    private static int UpgradeFileLen = 0;

    /**
     * Zero means no firmware version has been parsed yet; onConnect keeps it equal to subFwVerion
     * after each successful parse.
     */
    private int mLastVersion = 0;
    String firmwareFileName = "";

    /**
     * Filled by getDeviceInfo for device index 0 in onConnect; its uri is the argument to open.
     */
    PsParameter.PsDeviceInfo deviceInfo = new PsParameter.PsDeviceInfo();

    /**
     * Zero means no device is open; the native open call returns 0 on failure, which onConnect
     * treats the same way.
     */
    private long mDeviceHandle = 0;

    /**
     * Status values for mDeviceStatus; the gated getters and setters return 0 or an empty string
     * at once unless it equals CONNECT_NORMAL.
     */
    public static final int CONNECT_NORMAL             = 0x00;
    public static final int CONNECT_UPGRADE            = 0x01;
    private int mDeviceStatus          = CONNECT_NORMAL;

    private static String ImagePathStr = "/sdcard/Firmware.img";

    private int mNewFirmwareFileLength = 0;
    private int mNewFirmwareCheckSum = 0;

    /**
     * The monitor is built only on the first call, and the listener is stored only at that moment,
     * so a second init before destroy keeps the first listener and only logs. Log capture starts
     * only while shouldDumpLog is true and a context is given.
     */
    public void init(final Context context,  final ICameraConnectListener listener) {
        Log.i(TAG, "init context:" + context + ", listener:" + listener);
        mContext = context;
        if(shouldDumpLog && null != context){
            LogcatHelper.getInstance(mContext).start();
        }

        if(null == mDeviceMonitor) {
            mDeviceMonitor = new PsDeviceMonitor(context, mOnDeviceConnectListener);
            mICameraConnectListener = listener;
            Log.e(TAG, "current SDK version is  " + getSDKVerion());
        } else {
            Log.e(TAG, "DeviceMonitor is already exist");
        }

        Log.i(TAG, "init end");
    }

    /**
     * Registers the monitor so device events start arriving; does nothing if init has not created
     * one. The context argument is only logged.
     */
    public void start(final Context context) {
        Log.i(TAG, "start: context:" + context);
        synchronized (mSync) {
            if (mDeviceMonitor != null){
                mDeviceMonitor.register();
            }
        }
        Log.i(TAG, "start end");
    }

    /**
     * Unregisters the monitor outside the lock, then stops preview under it. The device handle and
     * native API stay open, so a later onConnect with createNew false can restart preview through
     * its fast path.
     */
    public void stop() {
        Log.i(TAG, "stop:");

        if(mDeviceMonitor != null){
            mDeviceMonitor.unregister();
        }

        synchronized (mSync) {
            if(isStartPreview) {
                if (mNativeApi != null && 0 != mDeviceHandle) {
                    mNativeApi.stopPreview(mDeviceHandle,0);
                }
                isStartPreview = false;
            }
        }

        Log.i(TAG, "stop end");
    }

    /**
     * Clears the client callbacks first so no listener call happens during teardown, then destroys
     * the monitor and closes and shuts down the native API. Because shouldDumpLog ends false, a
     * later init will not restart log capture unless setLogDumpFlag(true) is called; init must run
     * again before start, since the monitor is gone.
     */
    public void destroy() {
        Log.i(TAG, "destroy start");
        mFrameCallback = null;
        mUpgradeStatusCallback = null;
        mICameraConnectListener = null;
        synchronized (mSync) {
            if (null != mDeviceMonitor) {
                mDeviceMonitor.destroy();
                mDeviceMonitor = null;
            }
            if (null != mNativeApi && 0 != mDeviceHandle) {
                mNativeApi.close(mDeviceHandle, true);
                mNativeApi.shutDown();
                mDeviceHandle = 0;
                mNativeApi = null;
            }

            if(null != mContext){
                if(shouldDumpLog){
                    LogcatHelper.getInstance(mContext).stop();
                    shouldDumpLog = false;
                }
                mContext = null;
            }
        }

        isStartPreview = false;
        Log.i(TAG, "destroy end");
    }

    /**
     * Before preview the value is only cached and 0 is returned. During preview the native result
     * is returned and the cache changes only when it is 0. If preview is running but no device is
     * open, nothing changes and 0 is returned.
     */
    public int setPulseCount(final int pulseCount) {
        Log.i(TAG, "setPulseCount: pulseCount:" + pulseCount +",mDeviceStatus:"+mDeviceStatus);
        if(CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int ret = 0;
        if(!isStartPreview){
            mPulseCount = pulseCount;
        } else if (null != mNativeApi && 0 != mDeviceHandle) {
            ret = mNativeApi.setPulseCount(mDeviceHandle, 0, pulseCount);
            if(0 == ret)
            {
                mPulseCount = pulseCount;
            }
        }

        Log.i(TAG, "setPulseCount end");
        return ret;
    }

    /**
     * Follows the same cache-or-apply rule as setPulseCount: cached before preview, sent to native
     * during preview, with the cache updated only on a 0 result.
     */
    public int setDepthRange(final int depthRange) {
        Log.i(TAG, "setDepthRange: depthRange:" + depthRange+",mDeviceStatus:"+mDeviceStatus);
        if(CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int ret = 0;
        if(!isStartPreview){
            mDepthRange = depthRange;
        } else if (null != mNativeApi && 0 != mDeviceHandle) {

            ret = mNativeApi.setDepthRange(mDeviceHandle,0, depthRange);

            if(0 == ret)
            {
                mDepthRange = depthRange;
            }
        }

        Log.i(TAG, "setDepthRange end");
        return ret;
    }

    /**
     * Same cache-or-apply rule as setPulseCount, including keeping the old cached gain when the
     * native call returns non-zero.
     */
    public int setGmmGain(final int gmmGain) {
        Log.i(TAG, "setGmmGain: gmmGain:" + gmmGain +",mDeviceStatus:"+mDeviceStatus);
        if(CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int ret = 0;
        if(!isStartPreview){
            mGmmGain = gmmGain;
        } else if (mDeviceHandle != 0 && null != mNativeApi ) {
            ret = mNativeApi.setGmmGain(mDeviceHandle, 0, gmmGain);
            if(0 == ret)
            {
                mGmmGain = gmmGain;
            }
        }

        Log.i(TAG, "setGmmGain end");
        return ret;
    }

    /**
     * Only stores the callback, and ignores it entirely when the status is not CONNECT_NORMAL; a
     * callback set after connecting is not passed on until the next full connect.
     */
    public void setFrameCallback(final IFrameCallback callback) {
        Log.i(TAG, "setFrameCallback: callback:" + callback +",mDeviceStatus:"+mDeviceStatus);
        if(CONNECT_NORMAL != mDeviceStatus) {
            return;
        }
         mFrameCallback = callback;
    }

    /**
     * Starts or stops log capture only when the flag actually changes. Without a context the flag
     * still changes, so a later init with a context starts capture when it is true.
     */
    public void setLogDumpFlag(final boolean shouldDump){
        Log.i(TAG, "setLogDumpFlag: shouldDump:" + shouldDump +",mDeviceStatus:"+mDeviceStatus);

        if(shouldDumpLog != shouldDump){
            if(shouldDump && null != mContext){
                LogcatHelper.getInstance(mContext).start();
            }else if(!shouldDump && null != mContext){
                LogcatHelper.getInstance(mContext).stop();
            }
            shouldDumpLog = shouldDump;
        }
    }

    /**
     * Receives monitor events and drives the whole connect and teardown sequence; all of them
     * forward to mICameraConnectListener when one is set.
     */
    private final PsDeviceMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new PsDeviceMonitor.OnDeviceConnectListener() {
        @Override
        public int onAttach(final UsbDevice device) {
            Log.i(TAG, "onAttach:");
            int ret = -1;
            synchronized (mSync){
                if(null != mICameraConnectListener){
                    mICameraConnectListener.onAttach();
                }

                if(null != mDeviceMonitor && true == mDeviceMonitor.requestPermission(device)){
                     ret = 0;
                }
            }
            return ret;
        }

        @Override
        public int onConnect(final UsbDevice device, final PsDeviceMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            Log.i(TAG, "onConnect:" + createNew + ", mNativeApi:" + mNativeApi);
            int ret = -1;
            if (!createNew && null != mNativeApi && 0 != mDeviceHandle) {
                mNativeApi.startPreview(mDeviceHandle, 0);
                mNativeApi.setDataType(mDeviceHandle, 0, mDataType);
                isStartPreview = true;

                setTofFrameEnabled(bTofFrameEnabled);
                return 0;
            }

            String interfaceName = null;
            int infCount = device.getInterfaceCount();
            for (int interfaceIndex = 0; interfaceIndex < infCount; interfaceIndex++) {
                if(device.getInterface(interfaceIndex) != null){
                    interfaceName = device.getInterface(interfaceIndex).getName();
                }

                // The name of a USB video interface becomes mDeviceName; if there are several,
                // the last one wins.
                if (null != interfaceName && device.getInterface(interfaceIndex).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                    mDeviceName =  interfaceName;
                }
            }

            // An earlier handle is closed, its native API shut down, and both cleared before a new
            // connect, followed by a 100 ms pause. An interrupt during the pause is ignored.
            synchronized (mSync){
                if(null != mNativeApi){
                    mNativeApi.close(mDeviceHandle,false);
                    mNativeApi.shutDown();
                    mNativeApi = null;
                    mDeviceHandle = 0;
                    try{
                        Thread.sleep(100);
                    } catch(Exception e){

                    }

                }
            }

            // A fresh native instance per full connect; connect returning 0 means success and any
            // other value reports onError and returns -1.
            PsNativeApi camera = new PsNativeApi();

            int result = camera.connect(ctrlBlock);
            Log.i(TAG, "connect: result:" + result);
            switch (result) {
                case 0:
                    mDeviceStatus = CONNECT_NORMAL;
                    // No devices after a successful connect is reported as the camera being
                    // occupied; the new instance is shut down and the client gets onConnect(-1).
                    int count = camera.getDeviceCount();
                    if (count > 0) {
                        camera.getDeviceInfo(deviceInfo,0);

                        // A handle of 0 means open failed; the new instance is shut down and
                        // mNativeApi stays null, since any earlier instance was cleared above.
                        mDeviceHandle = camera.open(deviceInfo.uri);
                        if(0 == mDeviceHandle){
                            Log.e(TAG, " camera open failed.");
                            camera.shutDown();
                            if(null != mICameraConnectListener){
                                mICameraConnectListener.onConnect(-1);
                            }
                            return -1;
                        }
                        // Assigned before the replay below so the later getFWVer, getDeviceName
                        // and getFlashType calls through mNativeApi reach this new instance.
                        mNativeApi     =    camera;
                        // Replays the cached settings into the device in a fixed order, data type
                        // and TOF frame flag first; the return values of these calls are ignored.
                        camera.setDataType(mDeviceHandle, 0,mDataType);

                        camera.setTofFrameEnabled(mDeviceHandle,0, bTofFrameEnabled);

                        camera.setBGThreshold(mDeviceHandle,0, mThreshold);
                        camera.setDepthRange(mDeviceHandle,0,mDepthRange);
                        camera.setGmmGain(mDeviceHandle,0, mGmmGain);
                        camera.setImageMirror(mDeviceHandle,0, mMirrorValue);
                        camera.setImageRotation(mDeviceHandle, 0, mImageRotation);
                        camera.setRgbResolution(mDeviceHandle, 0, mRgbResolutionIndex);
                        camera.setDepthUndistortionEnabled(mDeviceHandle, 0, bDepthUndistortionEnabled);
                        camera.setFilterEnabled(mDeviceHandle, 0, bDepthFilterEnabled);
                        camera.setTimeFilterEnabled(mDeviceHandle, 0, bDepthTimeFilterEnabled);
                        camera.setSpatialFilterEnabled(mDeviceHandle, 0, bSpatialFilterEnabled);
                        camera.setIrUndistortionEnabled(mDeviceHandle, 0, bIrUndistortionEnabled);
                        camera.setRgbUndistortionEnabled(mDeviceHandle, 0, bRgbUndistortionEnabled);
                        camera.setRgbCorrectionEnabled(mDeviceHandle, 0, bRgbCorrectionEnabled);

                        camera.setMapperEnabledDepthToRGB(mDeviceHandle, 0, bMapDepthToRgbEnabled);
                        camera.setMapperEnabledRGBToDepth(mDeviceHandle, 0, bMapRgbToDepthEnabled);
                        camera.setMapperEnabledRGBToIR(mDeviceHandle, 0, bMapRgbToIrEnabled);

                        camera.setFramePixelFormat(mDeviceHandle, 0,PsFrame.FrameType.IRFrame.ordinal(), mIRPixelFormat);

                        camera.setRgbAecEnabled(mDeviceHandle, 0, bRgbAecEnabled);
                        camera.setTofAecEnabled(mDeviceHandle, 0, bTofAecEnabled);

                        // Example: for "XY_12340102_V7" the last underscore is at index 11, so
                        // subFwVerion is parsed from "7" (the one character after the underscore
                        // is skipped), versionTime becomes "12340102", and deviceType below
                        // becomes "XY". A parse failure sets subFwVerion to 0 and leaves
                        // versionTime unchanged.
                        fwVerion = mNativeApi.getFWVer(mDeviceHandle, 0);

                        if (null != fwVerion) {
                            int index_last_ = fwVerion.lastIndexOf("_");
                            if (-1 != index_last_) {
                                try {
                                    subFwVerion = Integer.parseInt(fwVerion.substring(index_last_ + 2, fwVerion.length()));
                                    versionTime = fwVerion.substring(index_last_ - 8, index_last_);

                                    // Both branches leave mLastVersion equal to subFwVerion once
                                    // parsing succeeds.
                                    if (0 == mLastVersion) {
                                        mLastVersion = subFwVerion;
                                    } else {
                                        if (mLastVersion != subFwVerion) {
                                            mLastVersion = subFwVerion;
                                        }
                                    }

                                } catch (Exception e) {
                                    Log.e(TAG, "subfwVerion parseInt()\tparameter invalid ");
                                    subFwVerion = 0;
                                }
                                Log.i(TAG, "subfwVerion " + subFwVerion);
                            }

                            // deviceType is the text before the first underscore, for example "XY"
                            // from "XY_12340102_V7"; without an underscore it keeps its previous
                            // value.
                            int index_first_ = fwVerion.indexOf("_");
                            if (-1 != index_first_) {
                                deviceType = fwVerion.substring(0, index_first_);
                                Log.i(TAG, "deviceType " + deviceType);
                            }
                        } else {
                            Log.e(TAG, "get fwVersion failed");
                        }

                        deviceName = mNativeApi.getDeviceName();
                        flashType = mNativeApi.getFlashType(mDeviceHandle, 0);
                        // Frames are delivered only when a callback was set before this point;
                        // otherwise preview still starts and the absence is only logged.
                        if (null != mFrameCallback && 0 != mDeviceHandle) {
                            camera.setFrameCallback(mDeviceHandle, 0, mFrameCallback, 0);
                        } else {
                            Log.e(TAG, "onConnect: mFrameCallback:" + mFrameCallback);
                        }

                        // Preview starts before the client hears onConnect(CONNECT_NORMAL), so the
                        // setters called from that callback apply to the device directly.
                        camera.startPreview(mDeviceHandle, 0);
                        isStartPreview = true;
                        if(null != mICameraConnectListener){
                            mICameraConnectListener.onConnect(CONNECT_NORMAL);
                        }
                        ret = 0;
                    } else {
                        Log.e(TAG, "Camera may be occupied by other applications.");
                        camera.shutDown();
                        if(null != mICameraConnectListener){
                            mICameraConnectListener.onConnect(-1);
                        }
                        return -1;
                    }
                    break;
                default:
                    if(null != mICameraConnectListener){
                        mICameraConnectListener.onError();
                    }
                    ret = -1;
                    break;
            }
            return ret;
        }

        @Override
        public void onDisconnect(final UsbDevice device, final PsDeviceMonitor.UsbControlBlock ctrlBlock) {
            Log.i(TAG, "onDisconnect: mDeviceStatus:" + mDeviceStatus);
            if (null != device) {
                if ((CONNECT_NORMAL == mDeviceStatus) && (0 != mDeviceHandle) && (null != mNativeApi)){
                    mNativeApi.stopPreview(mDeviceHandle, 0);
                }

                if(null != mICameraConnectListener){
                    mICameraConnectListener.onDisconnect();
                }
            }
        }

        // Closes the device, shuts mNativeApi down and clears it and the handle, so the next
        // onConnect takes the full connect path.
        @Override
        public void onDettach(final UsbDevice device) {
            Log.e(TAG, "onDettach:");
            if (null != device) {
                if ((0 != mDeviceHandle) && (null != mNativeApi)) {
                    mNativeApi.close(mDeviceHandle,false);
                    mNativeApi.shutDown();
                    mNativeApi = null;
                    mDeviceHandle = 0;
                }
                if(null != mICameraConnectListener){
                    mICameraConnectListener.onDettach();
                }
            }
        }

        @Override
        public void onCancel(final UsbDevice device) {
            if(null != mICameraConnectListener){
                mICameraConnectListener.onCancel();
            }
        }
    };


    /**
     * Converts a 16-bit image into RGBA in the given buffer through the native layer; does nothing
     * when no device is open.
     */
    public void Y16ToRgba(byte[] buf, ByteBuffer out, int width, int height) {
        if (mDeviceHandle != 0 && null != mNativeApi) {
            mNativeApi.Y16ToRgba(mDeviceHandle, 0, buf, out, width, height);
        }
    }

    /**
     * ByteBuffer variant writing into a Bitmap; maxValue is passed through unchanged, and 0 is
     * returned when no device is open.
     */
    public int Y16ToRgba_bf(ByteBuffer bf, Bitmap bitmap, int width, int height, int maxValue) {
        int ret = 0;
        if (mDeviceHandle != 0 && null != mNativeApi) {
            ret = mNativeApi.Y16ToRgba_bf(mDeviceHandle, 0, bf, bitmap, width, height, maxValue);
        }
        return ret;
    }

    /**
     * Same pattern for 8-bit input: native conversion into the Bitmap, or 0 without touching it
     * when no device is open.
     */
    public int Y8ToRgba_bf(ByteBuffer bf, Bitmap bitmap, int width, int height) {
        int ret = 0;
        if (mDeviceHandle != 0 && null != mNativeApi) {
            ret = mNativeApi.Y8ToRgba_bf(mDeviceHandle, 0, bf, bitmap, width, height);
        }
        return ret;
    }

    /**
     * Byte-array variant of the 16-bit to Bitmap conversion; returns 0 without converting when no
     * device is open.
     */
    public int Y16ToRgba(byte[] buf, Bitmap bitmap, int width, int height, int maxValue) {
        int ret = 0;
        if (mDeviceHandle != 0 && null != mNativeApi) {
            ret = mNativeApi.Y16ToRgba(mDeviceHandle, 0, buf, bitmap, width, height, maxValue);
        }
        return ret;
    }

    /**
     * srcPixelFormat is forwarded as given; returns 0 without converting when no device is open.
     */
    public int RgbToRgba(byte[] buf, Bitmap bitmap, int width, int height, int srcPixelFormat) {
        int ret = 0;
        if (mDeviceHandle != 0 && null != mNativeApi) {
            ret = mNativeApi.RgbToRgba(mDeviceHandle, 0, buf, bitmap, width, height, srcPixelFormat);
        }
        return ret;
    }

    /**
     * ByteBuffer variant of RgbToRgba with the same no-device behavior.
     */
    public int RgbToRgba_bf(ByteBuffer bf, Bitmap bitmap, int width, int height, int srcPixelFormat) {
        int ret = 0;
        if (mDeviceHandle != 0 && null != mNativeApi) {
            ret = mNativeApi.RgbToRgba_bf(mDeviceHandle, 0, bf, bitmap, width, height,srcPixelFormat);
        }
        return ret;
    }



    /**
     * Before preview only the format is stored, and onConnect always applies it to the IR frame
     * type, so the type argument matters only while preview runs. During preview the handle is not
     * checked, and -1 is returned if mNativeApi is null.
     */
    public int setFramePixelFormat(final PsFrame.FrameType type, final PsFrame.PixelFormat format) {
        Log.i(TAG, "type:" + type +", format:" + format);

        if(CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int ret = -1;
        if(!isStartPreview){
            mIRPixelFormat = format.ordinal();
            ret = 0;
        } else if (null != mNativeApi) {
            ret = mNativeApi.setFramePixelFormat(mDeviceHandle, 0,type.ordinal(), format.ordinal());
            if(0 == ret)
            {
                mIRPixelFormat = format.ordinal();
            }
        }

        Log.i(TAG, "setFramePixelFormat end");
        return ret;
    }


   /**
    * Maps work modes 0 to 5, 9 and 10 to native data types; any other value, for example 7, falls
    * back to DATA_MODE_DEPTH30_RGB30. Unlike the other setters it does not cache before
    * connecting: without an open device it returns 0 and mDataType keeps its old value.
    */
   public int setWorkMode(final int workMode){
        Log.i(TAG, "setDataType: workMode:" + workMode);
       if(CONNECT_NORMAL != mDeviceStatus) {
            return 0;
       }

       int dataType = 0;

       // Map the public work mode to the native data type
       switch (workMode){
           case 0:
               dataType = PsFrame.DATA_MODE_DEPTH30_RGB30;
               break;
           case 1:
               dataType = PsFrame.DATA_MODE_IR30_RGB30;
               break;
           case 2:
               dataType = PsFrame.DATA_MODE_DEPTH30_IR30;
               break;
           case 3:
               dataType = PsFrame.DATA_MODE_DEPTH30_IR30_RGB30;
               break;
           case 4:
               dataType = PsFrame.DATA_MODE_DEPTH15_IR15_RGB30;
               break;
           case 5:
               dataType = PsFrame.DATA_MODE_WDRDEPTH30_RGB30;
               break;
           case 9:
               dataType = PsFrame.DATA_MODE_DEPTH30;
               break;
           case 10:
               dataType = PsFrame.DATA_MODE_IR30;
               break;
           default:
               dataType = PsFrame.DATA_MODE_DEPTH30_RGB30;
               break;
       }

       int ret = 0;
       if (0 != mDeviceHandle && null != mNativeApi) {
            ret = mNativeApi.setDataType(mDeviceHandle, 0,dataType);
            if(0 == ret)
            {
                mDataType = dataType;
            }
       }

       Log.i(TAG, "setDataType end");
       return ret;
    }

    /**
     * Same cache-or-apply rule as setPulseCount; the cached threshold is replayed by onConnect.
     */
    public int setBGThreshold(final int threshold) {
        Log.i(TAG, "setBGThreshold: threshold:" + threshold);

        if(CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int ret = 0;
        if(!isStartPreview){
            mThreshold = threshold;
        } else if (0 != mDeviceHandle && null != mNativeApi) {
            ret = mNativeApi.setBGThreshold(mDeviceHandle, 0, threshold);
            if(0 == ret){
                mThreshold = threshold;
            }
        }

        Log.i(TAG, "setBGThreshold end");
        return ret;
    }

    /**
     * Fills the caller's object in place; without an open device the object is left untouched and
     * the caller gets no signal.
     */
    public void getDepthCameraParameter(final PsParameter.CameraParameter depthParameter) {
        if (0 != mDeviceHandle && null != mNativeApi) {
            mNativeApi.getDepthCameraParameter(mDeviceHandle, 0, depthParameter);
        }
    }

    /**
     * Same in-place fill as getDepthCameraParameter, for the RGB camera.
     */
    public void getRgbCameraParameter(final PsParameter.CameraParameter rgbParameter) {
        if (0 != mDeviceHandle && null != mNativeApi) {
            mNativeApi.getRgbCameraParameter(mDeviceHandle, 0, rgbParameter);
        }
    }



    /**
     * Fills the extrinsic parameters in place, or leaves them untouched when no device is open.
     */
    public void getCameraExtrinsicParameter(final PsParameter.CameraExtrinsicParameter extrinsicParameter){
        if (0 != mDeviceHandle&& null != mNativeApi) {
            mNativeApi.getCameraExtrinsicParameter(mDeviceHandle, 0,  extrinsicParameter);
        }
    }

    /**
     * Same cache-or-apply rule as setPulseCount; the index is replayed by onConnect.
     */
    public int setRgbResolution(final int resolutionIndex) {
        Log.i(TAG, "setRgbResolution: resolutionIndex:" + resolutionIndex);
        if(CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int ret = 0;
        if(!isStartPreview){
            mRgbResolutionIndex = resolutionIndex;
        }else {
            if (0 != mDeviceHandle && null != mNativeApi) {
                ret = mNativeApi.setRgbResolution(mDeviceHandle, 0, resolutionIndex);
                if(0 == ret){
                    mRgbResolutionIndex = resolutionIndex;
                }
            }
        }
        Log.i(TAG, "setRgbResolution end");
        return ret;
    }

    /**
     * Unlike setPulseCount, during preview the cached flag is updated whatever the native call
     * returns, so a failed call still leaves the new value to be replayed on the next connect.
     */
    public int setRgbUndistortionEnabled(final boolean bEnabled) {
        Log.i(TAG, "setRgbUndistortionEnabled: bEnabled" + bEnabled);
        if(CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int ret = 0;
        if(!isStartPreview){
            bRgbUndistortionEnabled = bEnabled;
        }
        else {
            if ((0 != mDeviceHandle && null != mNativeApi)) {
                ret = mNativeApi.setRgbUndistortionEnabled(mDeviceHandle, 0,bEnabled);
                bRgbUndistortionEnabled = bEnabled;
            }
        }
        Log.i(TAG, "setRgbUndistortionEnabled end");
        return ret;
    }


    /**
     * Same rule as setRgbUndistortionEnabled: the cache follows the request even when the native
     * call fails.
     */
    public int setDepthUndistortionEnabled(final boolean bEnabled) {
        Log.i(TAG, "setDepthUndistortionEnabled: bEnabled:" + bEnabled);

        if(CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int ret = 0;
        if(!isStartPreview){
            bDepthUndistortionEnabled = bEnabled;
        } else {
            if ((0 != mDeviceHandle && null != mNativeApi)) {
                ret = mNativeApi.setDepthUndistortionEnabled(mDeviceHandle, 0,bEnabled);
                bDepthUndistortionEnabled = bEnabled;
            }
        }
        Log.i(TAG, "setDepthUndistortionEnabled end");
        return ret;
    }


    /**
     * Same rule as setRgbUndistortionEnabled: the cache follows the request even when the native
     * call fails.
     */
    public int setIrUndistortionEnabled(final boolean bEnabled) {
        Log.i(TAG, "setIrUndistortionEnabled: bEnabled" + bEnabled);

        if(CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int ret = 0;
        if(!isStartPreview){
            bIrUndistortionEnabled = bEnabled;
        }
        else {
            if ((0 != mDeviceHandle && null != mNativeApi)) {
                ret = mNativeApi.setIrUndistortionEnabled(mDeviceHandle, 0,bEnabled);
                bIrUndistortionEnabled = bEnabled;
            }
        }
        Log.i(TAG, "setIrUndistortionEnabled end");
        return ret;
    }


    /**
     * Updates bDepthFilterEnabled, which onConnect replays through setFilterEnabled; the cache
     * follows the request regardless of the native result.
     */
    public int setFilterEnabled(final boolean bEnabled) {
        Log.i(TAG, "setFilterEnabled: bEnabled:" + bEnabled);

        if(CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int ret = 0;
        if(!isStartPreview){
            bDepthFilterEnabled = bEnabled;
        } else  {
            if ((0 != mDeviceHandle && null != mNativeApi)) {
                ret = mNativeApi.setFilterEnabled(mDeviceHandle, 0,bEnabled);
                bDepthFilterEnabled = bEnabled;
            }
        }
        Log.i(TAG, "setFilterEnabled end");
        return ret;
    }


    /**
     * The cache follows the request regardless of the native result, and the flag is replayed on
     * connect.
     */
    public int setRgbCorrectionEnabled(final boolean bEnabled) {
        Log.i(TAG, "setRgbCorrectionEnabled: bEnabled:" + bEnabled);
        if(CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int ret = 0;
        if(!isStartPreview){
            bRgbCorrectionEnabled = bEnabled;
        }
        else {
            if ((0 != mDeviceHandle && null != mNativeApi)) {
                ret = mNativeApi.setRgbCorrectionEnabled(mDeviceHandle, 0, bEnabled);
                bRgbCorrectionEnabled = bEnabled;
            }
        }

        return ret;
    }



    /**
     * Updates bDepthTimeFilterEnabled, replayed by onConnect through setTimeFilterEnabled; the
     * cache follows the request regardless of the native result.
     */
    public int setTimeFilterEnabled(final boolean bEnabled) {
        Log.i(TAG, "setTimeFilterEnabled: bEnabled:" + bEnabled);

        if(CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int ret = 0;
        if(!isStartPreview){
            bDepthTimeFilterEnabled = bEnabled;
        } else {
            if ((0 != mDeviceHandle && null != mNativeApi)) {
                ret = mNativeApi.setTimeFilterEnabled(mDeviceHandle, 0,bEnabled);
                bDepthTimeFilterEnabled = bEnabled;
            }
        }
        return ret;
    }


    /**
     * Mapper flags use the same rule as the undistortion setters; they default to false until the
     * client turns them on.
     */
    public int setMapperEnabledDepthToRGB(final boolean bEnabled) {
        Log.i(TAG, "setMapperEnabledDepthToRGB: bEnabled:" + bEnabled);

        if(CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int ret = 0;
        if(!isStartPreview){
            bMapDepthToRgbEnabled = bEnabled;
        }else {
            if ((0 != mDeviceHandle && null != mNativeApi)) {
                ret = mNativeApi.setMapperEnabledDepthToRGB(mDeviceHandle, 0,bEnabled);
                bMapDepthToRgbEnabled = bEnabled;
            }
        }

        return ret;
    }


    /**
     * Same rule as setMapperEnabledDepthToRGB.
     */
    public int setMapperEnabledRGBToDepth(final boolean bEnabled) {
        Log.i(TAG, "setMapperEnabledRGBToDepth: bEnabled" + bEnabled);

        if(CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int ret = 0;
        if(!isStartPreview){
            bMapRgbToDepthEnabled = bEnabled;
        } else {
            if ((0 != mDeviceHandle && null != mNativeApi)) {
                ret = mNativeApi.setMapperEnabledRGBToDepth(mDeviceHandle, 0,bEnabled);
                bMapRgbToDepthEnabled = bEnabled;
            }
        }
        return ret;
    }

    /**
     * Same rule as setMapperEnabledDepthToRGB.
     */
    public int setMapperEnabledRGBToIR(final boolean bEnabled) {
        Log.i(TAG, "setMapperEnabledRGBToIR: bEnabled:" + bEnabled);
        if(CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int ret = 0;
        if(!isStartPreview){
            bMapRgbToIrEnabled = bEnabled;
        } else {
            if ((0 != mDeviceHandle && null != mNativeApi)) {
                ret = mNativeApi.setMapperEnabledRGBToIR(mDeviceHandle, 0,bEnabled);
                bMapRgbToIrEnabled = bEnabled;
            }
        }

        return ret;
    }

    /**
     * Reads the live value from the device, not the cached field; returns 0 when not connected,
     * which callers cannot tell apart from a real 0.
     */
    public int getPulseCount() {
        if(CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int pulseCount = 0;
        if (0 != mDeviceHandle && null != mNativeApi) {
            pulseCount = mNativeApi.getPulseCount(mDeviceHandle,0);
        }

        return pulseCount;
    }

    /**
     * Live read of the threshold with the same 0 fallback as getPulseCount.
     */
    public int getBGThresdhold()
    {
        if(CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int bgThreshold = 0;
        if (0 != mDeviceHandle && null != mNativeApi) {
            bgThreshold = mNativeApi.getBGThresdhold(mDeviceHandle,0);
        }
        return bgThreshold;
    }

    /**
     * Live read of the gain with the same 0 fallback as getPulseCount.
     */
    public int getGmmGain()
    {
        if(CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int gmmGain = 0;
        if (0 != mDeviceHandle && null != mNativeApi) {
            gmmGain = mNativeApi.getGmmGain(mDeviceHandle,0);
        }
        return gmmGain;
    }

    /**
     * Live read of the range with the same 0 fallback as getPulseCount.
     */
    public int getDepthRange()
    {
        if(CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int depthRange = 0;
        if (0 != mDeviceHandle && null != mNativeApi) {
            depthRange = mNativeApi.getDepthRange(mDeviceHandle,0);
        }
        return depthRange;
    }

    /**
     * Returns "" when the status is not CONNECT_NORMAL or no device is open; otherwise it returns
     * whatever the native layer gives.
     */
    public String getPCBA()
    {
        String pcba = "";
        if(CONNECT_NORMAL != mDeviceStatus) {
            return pcba;
        }

        if (0 != mDeviceHandle && null != mNativeApi) {
            pcba = mNativeApi.getPCBA(mDeviceHandle,0);
        }
        return pcba;
    }

    /**
     * Same fallback to "" as getPCBA.
     */
    public String getSn()
    {
        String sn = "";
        if(CONNECT_NORMAL != mDeviceStatus) {
            return sn;
        }
        if (0 != mDeviceHandle && null != mNativeApi) {
            sn = mNativeApi.getSn(mDeviceHandle,0);
        }
        return sn;
    }

    /**
     * Reformats the raw string around its last underscore. Example: "XY_12340102_V7" has its last
     * underscore at 11, so month "01" and day "02" give mid = (1<<8)+2 = 258, and the result is
     * "1234.258.7". The check lastIndex > 8 keeps the eight-character slice in range. If parsing
     * or slicing throws, the raw string is returned unchanged.
     */
    public String getFWVerion() {
        String fwver = "";
        if (CONNECT_NORMAL != mDeviceStatus) {
            return fwver;
        }
        if (0 != mDeviceHandle && null != mNativeApi) {
            fwver = mNativeApi.getFWVer(mDeviceHandle,0);
            if(null == fwver) {
                return "";
            }
            int lastIndex = fwver.lastIndexOf('_');
            Log.i(TAG, "getFWVerion: fwver:"+fwver +","+lastIndex);
            if (lastIndex > 8) {
                try
                {
                    String month = fwver.substring(lastIndex - 4, lastIndex - 2);
                    String day = fwver.substring(lastIndex - 2, lastIndex);
                    int mid = (((Integer.parseInt(month)) << 8) & (0xFF00)) + (Integer.parseInt(day) & 0xFF);
                    fwver =  fwver.substring(lastIndex - 8, lastIndex - 4) + '.' + mid + '.' + fwver.substring(lastIndex + 2);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "getFWVerion: fwver failed:"+e.toString());
                }
            } else {
                Log.e(TAG, "getFWVerion: fwver:"+fwver);
            }
        }
        return fwver;
    }

    /**
     * Raw hardware version from the native layer, or "" when not connected.
     */
    public String getHWVerion() {
        String hwver = "";
        if (CONNECT_NORMAL != mDeviceStatus) {
            return hwver;
        }
        if (0 != mDeviceHandle && null != mNativeApi) {
            hwver = mNativeApi.getHWVer(mDeviceHandle,0);
        }
        return hwver;
    }

    /**
     * Live read; the flashType field filled by onConnect is a separate copy that this method does
     * not use.
     */
    public String getFlashType() {
        String flashType =  "";
        if (CONNECT_NORMAL != mDeviceStatus) {
            return flashType;
        }

        if (0 != mDeviceHandle && null != mNativeApi) {
            flashType = mNativeApi.getFlashType(mDeviceHandle,0);
        }
        return flashType;
    }

    /**
     * Fixed version string, logged by init.
     */
    public String getSDKVerion() {
        return "2.0.20";
    }


    public String getDeviceName()
    {
        return mDeviceName;
    }

    /**
     * Unlike most setters there is no status check here. Of the frame-enable flags, onConnect
     * replays only the TOF flag, so this cached value is sent only when called during preview.
     */
    public int  setDepthFrameEnabled(final boolean bEnabled){
        int ret = 0;
        if(!isStartPreview){
            bDepthFrameEnabled = bEnabled;
        } else {
            if ((0 != mDeviceHandle && null != mNativeApi)) {
                ret = mNativeApi.setDepthFrameEnabled(mDeviceHandle,0, bEnabled);
                bDepthFrameEnabled = bEnabled;
            }
        }
        return ret;
    }

    /**
     * Same as setDepthFrameEnabled, for the IR stream.
     */
    public int  setIrFrameEnabled(final boolean bEnabled){
        int ret = 0;
        if(!isStartPreview){
            bIrFrameEnabled = bEnabled;
        } else {
            if ((0 != mDeviceHandle && null != mNativeApi)) {
                ret = mNativeApi.setIrFrameEnabled(mDeviceHandle,0, bEnabled);
                bIrFrameEnabled = bEnabled;
            }
        }
        return ret;
    }

    /**
     * Same as setDepthFrameEnabled, for the RGB stream.
     */
    public int  setRgbFrameEnabled(final boolean bEnabled){
        Log.i(TAG, "setRgbFrameEnabled: bEnabled:" + bEnabled);
        int ret = 0;
        if(!isStartPreview){
            bRgbFrameEnabled = bEnabled;
        } else {
            if ((0 != mDeviceHandle && null != mNativeApi)) {
                ret = mNativeApi.setRgbFrameEnabled(mDeviceHandle,0, bEnabled);
                bRgbFrameEnabled = bEnabled;
            }
        }
        return ret;

    }

    /**
     * onConnect calls this on both of its paths. When enabling while mDataType is
     * DATA_MODE_SCANCODE, it also sends a pulse count of -1 to the native layer; that call's
     * result is ignored and mPulseCount is not changed.
     */
    public int  setTofFrameEnabled(final boolean bEnabled){
        Log.i(TAG, "setTofFrameEnabled: bEnabled:" + bEnabled);
        int ret = 0;
        if(!isStartPreview){
            bTofFrameEnabled = bEnabled;
        } else {
            if ((0 != mDeviceHandle && null != mNativeApi)) {

                ret = mNativeApi.setTofFrameEnabled(mDeviceHandle,0, bEnabled);

                if(mDataType == PsFrame.DATA_MODE_SCANCODE  && bEnabled){
                    mNativeApi.setPulseCount(mDeviceHandle, 0, -1);
                }

                bTofFrameEnabled = bEnabled;
            }
        }
        return ret;

    }

    /**
     * Cached before preview and replayed by onConnect; during preview the cache changes only when
     * the native result is 0.
     */
    public int setImageMirror(int mirrorValue)
    {
        Log.i(TAG, "setImageMirror: mirrorValue:" + mirrorValue);
        int ret = 0;
        if(!isStartPreview){
            mMirrorValue = mirrorValue;
        } else {
            if (0 != mDeviceHandle && null != mNativeApi) {
                ret = mNativeApi.setImageMirror(mDeviceHandle,0,mirrorValue);
                if(0 == ret)
                {
                    mMirrorValue = mirrorValue;
                }
            }
        }
        return ret;
    }

    /**
     * No result is returned; during preview the cached rotation is updated whatever the native
     * call did.
     */
    public void setImageRotation(int rotation)
    {
        if(!isStartPreview){
            mImageRotation = rotation;
            return;
        }
        if ((0 != mDeviceHandle) && (null != mNativeApi)) {
            mNativeApi.setImageRotation(mDeviceHandle,0, rotation);
            mImageRotation = rotation;
        }
    }

    /**
     * Before preview both values are only cached, and onConnect does not send them, so they reach
     * the device only through a call made while preview runs; the cache changes only on a 0
     * result.
     */
    public int setRgbExposureTimeAndGain(float exposureTime, float gain)
    {
        int ret = 0;
        if(!isStartPreview){
            mExposureTime = exposureTime;
            mGain = gain;
        } else {
            if ((0 != mDeviceHandle) && (null != mNativeApi)) {
                ret = mNativeApi.setRgbExplosureTimeAndGain(mDeviceHandle, 0, exposureTime, gain);
                if (0 == ret) {
                    mExposureTime = exposureTime;
                    mGain = gain;
                }
            }
        }

        return ret;
    }

    /**
     * Cache follows the request regardless of the native result; the flag is replayed by
     * onConnect.
     */
    public int setRgbAecEnabled(final boolean bEnabled) {
        int ret = 0;
        if (!isStartPreview) {
            bRgbAecEnabled = bEnabled;
        } else {
            if ((0 != mDeviceHandle && null != mNativeApi)) {
                ret = mNativeApi.setRgbAecEnabled(mDeviceHandle,0, bEnabled);
                bRgbAecEnabled = bEnabled;
            }
        }
        return ret;
    }

    /**
     * Same rule as setRgbAecEnabled, for the TOF sensor.
     */
    public int setTofAecEnabled(final boolean bEnabled) {
        int ret = 0;
        if(!isStartPreview){
            bTofAecEnabled = bEnabled;
        } else {
            if ((0 != mDeviceHandle && null != mNativeApi)) {
                ret = mNativeApi.setTofAecEnabled(mDeviceHandle,0, bEnabled);
                bTofAecEnabled = bEnabled;
            }
        }
        return ret;
    }

    /**
     * WDR calls work only while preview runs and are never cached; this one returns -1 when it
     * cannot reach the device, while the other WDR methods return 0.
     */
    public int setWDRMode(PsParameter.PsWDRMode mode)
    {
        int ret  = -1;
        if (isStartPreview) {
            if ((0 != mDeviceHandle) && (null != mNativeApi)) {
                ret = mNativeApi.setWDRMode(mDeviceHandle, 0, mode);
            }
        }
        return ret;
    }

    /**
     * Fills mode in place from the device; returns 0 and leaves mode untouched when preview is not
     * running.
     */
    public  int getWDRMode(PsParameter.PsWDRMode mode)
    {
        int ret  = 0;
        if (isStartPreview) {
            if ((0 != mDeviceHandle) && (null != mNativeApi)) {
                ret = mNativeApi.getWDRMode(mDeviceHandle, 0, mode);
            }
        }
        return ret;
    }

    /**
     * Sent only during preview; otherwise it returns 0 without storing the style.
     */
    public int setWDRStyle(int style)
    {
        int ret = 0;
        if (isStartPreview) {
            if ((0 != mDeviceHandle) && (null != mNativeApi)) {
                ret = mNativeApi.setWDRStyle(mDeviceHandle, 0, style);
            }
        }
        return ret;

    }

    /**
     * Sent only during preview; otherwise it returns 0 and the threshold object is not used.
     */
    public int setWDRThreshold(PsParameter.PsThreshold threshold)
    {
        int ret = 0;
        if (isStartPreview) {
            if ((0 != mDeviceHandle) && (null != mNativeApi)) {
                ret = mNativeApi.setWDRThreshold(mDeviceHandle, 0, threshold);
            }
        }
        return ret;
    }

    /**
     * Like the WDR calls, applied only while preview runs and not remembered for the next connect.
     */
    public int setSlaveModeEnabled(boolean enable) {
        int ret = 0;
        if(isStartPreview) {
            if ((0 != mDeviceHandle) && (null != mNativeApi)) {
                ret = mNativeApi.setSlaveModeEnabled(mDeviceHandle,0,enable);
            }
        }
        return ret;
    }

}
