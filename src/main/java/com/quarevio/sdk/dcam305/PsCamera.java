/*
 * Wraps a USB camera that delivers depth, IR, RGB and TOF frames. PsDeviceMonitor reports attach,
 * connect, disconnect and detach through mOnDeviceConnectListener, which opens a PsNativeApi
 * handle, replays cached settings and starts preview; most public setters, getters and converters
 * then forward to that handle on channel 0. While preview is off the setters only cache their
 * values, and a full connect pushes many of those cached values to the device. Calls are expected
 * in the order init, start, stop, destroy, and init supplies the Context that logging and the
 * upgrade copy depend on. Firmware upgrade runs as a stage machine: StartUpgradeFirmWare validates
 * an image header and switches the device to upgrade mode, a later upgrade-mode connect copies the
 * image onto a mounted USB volume, and PsUpgradeStatusCallback advances or aborts each stage.
 * mDeviceStatus ties these parts together, because most setters and getters do nothing while it is
 * not CONNECT_NORMAL.
 */
package com.quarevio.sdk.dcam305;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import com.quarevio.sdk.ICameraConnectListener;
import com.quarevio.sdk.IFrameCallback;
import com.quarevio.sdk.IUpgradeStatusCallback;
import com.quarevio.sdk.LogcatHelper;
import com.quarevio.sdk.PsDeviceMonitor;
import com.quarevio.sdk.PsFrame;
import com.quarevio.sdk.PsNativeApi;
import com.quarevio.sdk.PsParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PsCamera {
    /**
     * Work-mode codes accepted by setWorkMode, which maps each one to a PsFrame data mode; any
     * other value maps to data type 0 there.
     */
    public static final int Depth15_IR15_RGB30 = 1;
    public static final int RGB30 = 2;
    public static final int STANDBY_MODE = 3;
    private static final String TAG = "PsCamera";
    private static final boolean DEBUG = true;
    /**
     * Major Android release number, taken as the text before the first dot, so "8.1.0" gives 8 and
     * "10" gives 10. startUpgradeProcess uses it to choose how it locates the USB volume's
     * writable directory. parseInt throws NumberFormatException if that first part is not a
     * number.
     */
    private static final int ANDROID_MAJOR_VERSION = Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]);

    /**
     * Monitor held by start, stop, destroy, onAttach and the teardown step of onConnect; the
     * setters and the rest of onConnect read and write the same fields outside it.
     */
    private final Object mSync = new Object();
    private PsDeviceMonitor mDeviceMonitor;
    /**
     * Native session for the connected camera. It is null until a connect succeeds, and most
     * forwarding methods check it together with mDeviceHandle before calling in.
     */
    private PsNativeApi mNativeApi = null;
    private IFrameCallback mFrameCallback = null;
    private IUpgradeStatusCallback mUpgradeStatusCallback = null;
    private Context mContext = null;
    private boolean shouldDumpLog = true;
    private boolean isStartPreview = false;

    private ICameraConnectListener mICameraConnectListener;
    private int mPulseCount = 200;
    private int mDepthRange = 0;
    private int mThreshold = 20;
    private int mGmmGain = 256;
    /**
     * Data mode sent to the device at the end of the settings replay in onConnect and again on
     * resume. setWorkMode updates it, and setTofFrameEnabled reads it.
     */
    private int mDataType = PsFrame.DATA_MODE_STANDBY;
    private boolean bDepthTimeFilterEnabled = false;
    private boolean bDepthUndistortionEnabled = false;
    private boolean bIrUndistortionEnabled = false;
    private boolean bRgbCorrectionEnabled = false;
    private boolean bRgbUndistortionEnabled = false;
    private int mIRPixelFormat = PsFrame.PixelFormat.PixelFormatGray8.ordinal();
    private int mRGBPixelFormat = PsFrame.PixelFormat.PixelFormatRGB888.ordinal();
    private boolean bMapRgbToDepthEnabled = true;
    private boolean bMapRgbToIrEnabled = true;
    private boolean bMapDepthToRgbEnabled = false;
    private boolean bRgbAecEnabled = true;
    private boolean bTofAecEnabled = false;
    private int mRgbResolutionIndex = 2;
    private boolean bDepthFilterEnabled = true;
    private boolean bSpatialFilterEnabled = true;
    private boolean bDepthFrameEnabled = true;
    private boolean bIrFrameEnabled = true;
    private boolean bTofFrameEnabled = true;
    private boolean bRgbFrameEnabled = true;
    private int mMirrorValue = 0;
    private int mImageRotation = 0;
    private float mExposureTime = 0f;
    private float mGain = 0f;
    private String mDeviceName = "";
    /**
     * Eight-character stamp cut from the firmware version just before its last underscore.
     * CheckFirmwareVersion parses it as an int and requires the image header's stamp to be at
     * least this value.
     */
    String versionTime = ("20191010");
    /**
     * Directories that received a copy of the firmware image. copyFile2Udisk fills this list and
     * deleteUDiskUpgradeFile walks it; the same directory can appear more than once, and entries
     * are never removed.
     */
    private List<String> mFirmewareFileNeed2DeletePaths = new ArrayList<String>();

    String fwVerion = "";
    String deviceName = "";
    String flashType = "";
    String deviceType = "";
    /**
     * Build number parsed from the firmware version in onConnect. StartUpgradeFirmWare refuses to
     * start when it is below 28, and CheckFirmwareVersion compares the image's build number with
     * it.
     */
    int subFwVerion = 0;
    /**
     * Static, so these are shared by every instance. copyFile2Udisk fills them from the verified
     * copy, and PsUpgradeStatusCallback sends them to the device with option 2.
     */
    private static int UpgradeFileCheckSum = 0;
    private static int UpgradeFileLen = 0;
    private int mLastVersion = 0;
    String firmwareFileName = "";

    /**
     * Internal stage handler, created once in init. The native layer and startUpgradeProcess both
     * report stages to it, and it forwards each stage to mUpgradeStatusCallback.
     */
    PsUpgradeStatusCallback psUpgradeCallback = null;
    PsParameter.PsDeviceInfo deviceInfo = new PsParameter.PsDeviceInfo();
    /**
     * Handle returned by PsNativeApi.open. A value of 0 means no device is open, and the
     * forwarding methods then do nothing.
     */
    private long mDeviceHandle = 0;

    public final static int CONNECT_NORMAL = 0;
    public final static int CONNECT_UPGRADE = 1;
    /**
     * Holds CONNECT_NORMAL while the camera runs normally. StartUpgradeFirmWare sets it to
     * CONNECT_UPGRADE, and PsUpgradeStatusCallback overwrites it with each raw stage number. Only
     * the normal branch of onConnect sets it back to CONNECT_NORMAL.
     */
    private int mDeviceStatus = CONNECT_NORMAL;
    /**
     * Path of the image to install. It is static, each StartUpgradeFirmWare call overwrites it,
     * and startUpgradeProcess reads it when the copy runs.
     */
    private static String ImagePathStr = "/sdcard/Firmware.img";
    /**
     * Expected image length and checksum, read from the image header by CheckFirmwareVersion.
     * copyFile2Udisk checks both the source file and the copied file against them.
     */
    private int mNewFirmwareFileLength = 0;
    private int mNewFirmwareCheckSum = 0 ;

    public PsCamera() {

    }

    /**
     * init
     * @param context
     * @param listener ICameraConnectListener
     */
    public void init(final Context context, final ICameraConnectListener listener) {
        // Logging starts only while the dump flag is set. destroy clears that flag, so after
        // destroy a later init does not restart logging unless setLogDumpFlag(true) is called.
        if (DEBUG) Log.i(TAG, "init context:" + context + ", listener:" + listener);
        mContext = context;
        if (shouldDumpLog && context != null) {
            LogcatHelper.getInstance(mContext).start();
        }
        // The monitor and listener are created only on the first init; a repeated init keeps the
        // original listener and only logs a message.
        if (mDeviceMonitor == null) {
            mDeviceMonitor = new PsDeviceMonitor(context, mOnDeviceConnectListener);
            mICameraConnectListener = listener;
            Log.e(TAG, "current SDK version is  " + getSDKVerion());
        } else {
            Log.e(TAG, "DeviceMonitor is already exist");
        }

        // The handler must exist before any connect, because onConnect registers it with the
        // native layer on both the upgrade path and the normal path.
        if (psUpgradeCallback == null) {
            psUpgradeCallback = new PsUpgradeStatusCallback();
        }
        if (DEBUG) Log.i(TAG, "init end");
    }

    /**
     * start
     * @param context
     */
    public void start(Context context) {
        if (DEBUG) Log.i(TAG, "start: context:" + context);
        // register starts delivering USB events to mOnDeviceConnectListener. Without a prior init
        // the monitor is null and this does nothing.
        synchronized (mSync) {
            if (mDeviceMonitor != null) {
                mDeviceMonitor.register();
            }
        }
        if (DEBUG) Log.i(TAG, "start end");
    }

    /**
     * stop
     */
    public void stop() {
        if (DEBUG) Log.i(TAG, "stop:");

        // The monitor is unregistered outside the lock, then preview is stopped under it. The
        // native handle stays open, so only destroy or a detach releases it.
        if (mDeviceMonitor != null) {
            mDeviceMonitor.unregister();
        }
        synchronized (mSync) {
            if (isStartPreview) {
                if (mNativeApi != null && 0 != mDeviceHandle) {
                    mNativeApi.stopPreview(mDeviceHandle, 0);
                }
                isStartPreview = false;
            }
        }
        if (DEBUG) Log.i(TAG, "stop end");
    }

    /**
     * destroy
     */
    public void destroy() {
        if (DEBUG) Log.i(TAG, "destroy start");
        mFrameCallback = null;
        mUpgradeStatusCallback = null;
        mICameraConnectListener = null;
        // Callback references are cleared first, so any event arriving during the teardown finds
        // null listeners.
        synchronized (mSync) {
            if (mDeviceMonitor != null) {
                mDeviceMonitor.destroy();
                mDeviceMonitor = null;
            }

            // Closes with close(..., true), whereas onConnect and onDettach use false. Resetting
            // the handle and the API turns the forwarding methods into no-ops.
            if (mNativeApi != null && 0 != mDeviceHandle) {
                mNativeApi.close(mDeviceHandle, true);
                mNativeApi.shutDown();
                mDeviceHandle = 0;
                mNativeApi = null;
            }
            // Logging is stopped and the flag cleared, so logging stays off for this object until
            // setLogDumpFlag(true) is called.
            if (mContext != null) {
                if (shouldDumpLog) {
                    LogcatHelper.getInstance(mContext).stop();
                    shouldDumpLog = false;
                }
                mContext = null;
            }
        }
        isStartPreview = false;
        if (DEBUG) Log.i(TAG, "destroy end");
    }

    /**
     * start upgrade firmware
     * @param imagePath The full path of the upgrade file,such as"/sdcard/Firmware.img"
     * @return if success return 0, otherwise return fault
     */
    public int StartUpgradeFirmWare(String imagePath) {
        if (DEBUG) Log.i(TAG, "StartUpgradeFirmWare imagePath:" + imagePath);
        // Return codes: -3 when the running build is below 28 or the device rejects MSC upgrade,
        // -2 when the image check fails, -1 when no normal connection is open, -4 when the option
        // call fails, and 0 on success.
        if (subFwVerion < 28) {
            Log.e(TAG, "subFwVerion:" + subFwVerion +" is too low to support upgrading.");
            return -3;
        }
        // Stored before the check so that startUpgradeProcess, which runs on the later
        // upgrade-mode connect, copies this same file.
        ImagePathStr = imagePath;
        // CheckFirmwareVersion also records the expected length and checksum. A result of 1 (same
        // build) passes this test just like 0 (newer build).
        int ret = CheckFirmwareVersion(ImagePathStr);
        if (ret < 0) {
            Log.e(TAG, "check firmware file failed");
            return -2;
        }
        if (CONNECT_NORMAL == mDeviceStatus && null != mNativeApi && 0 != mDeviceHandle) {
            // An IsSupportMSCUpgrade result of 0 means supported. Preview is stopped before the
            // option-1 call that switches the device.
            ret = mNativeApi.IsSupportMSCUpgrade(mDeviceHandle, 0);
            if (0 == ret) {
                mNativeApi.stopPreview(mDeviceHandle, 0);
                ret = mNativeApi.SetUpgradeMSCOption(mDeviceHandle, 0, 1, 0, 0);
                // The status becomes CONNECT_UPGRADE whatever the option call returns, so from
                // here on the gated setters and getters return their defaults.
                mDeviceStatus = CONNECT_UPGRADE;
                // Any nonzero result from SetUpgradeMSCOption is reported as -4.
                ret = (0 != ret ? -4 : 0);
            } else {
                Log.e(TAG, "SupportMSCUpgrade is failed");
                ret = -3;
            }
            if (DEBUG) Log.i(TAG, "StartUpgradeFirmWare end");
            return ret;
        }else {
            if (DEBUG) Log.i(TAG, "2 StartUpgradeFirmWare end");
            return -1;
        }
    }

    /**
     * set pulse count of tof sensor, this will control the exposure time.<br>
     * default: 200, bigger number will let more light in.<br>
     * @param pulseCount pulse count
     * @return if success return 0, otherwise return fault
     */
    public int setPulseCount(int pulseCount) {
        if (DEBUG) Log.i(TAG, "setPulseCount: pulseCount:" + pulseCount + ",mDeviceStatus:" + mDeviceStatus);
        int ret = 0;
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        // With preview off the value is only cached. With preview on it is sent to the device and
        // cached only when the device returns 0. A null API or a zero handle during preview leaves
        // both unchanged and returns 0.
        if (!isStartPreview) {
            mPulseCount = pulseCount;
        }
        else {
            if (mNativeApi != null && 0 != mDeviceHandle) {
                ret = mNativeApi.setPulseCount(mDeviceHandle, 0, pulseCount);
                if (0 == ret) {
                    mPulseCount = pulseCount;
                }

            }
        }

        if (DEBUG) Log.i(TAG, "setPulseCount end");
        return ret;
    }

    /**
     * set depth range, this will affect the post filter.<br>
     * default: 0. <br>
     * @param depthRange
     * @return if success return 0, otherwise return fault
     */
    public int setDepthRange(int depthRange) {
        if (DEBUG) Log.i(TAG, "setDepthRange: depthRange:" + depthRange + ",mDeviceStatus:" + mDeviceStatus);
        int ret = 0;
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        // Standard cache-or-push rule: with preview off the value is stored and 0 returned, and
        // the next full connect sends it through camera.setDepthRange. With preview on the device
        // must accept it before the cache changes.
        if (!isStartPreview) {
            mDepthRange = depthRange;
        }
        else {
            if (mNativeApi != null && 0 != mDeviceHandle) {
                ret = mNativeApi.setDepthRange(mDeviceHandle, 0, depthRange);
                if (0 == ret) {
                    mDepthRange = depthRange;
                }
            }
        }

        if (DEBUG) Log.i(TAG, "setDepthRange end");
        return ret;
    }

    /**
     * set the gmm gain,this will affect the exposure time.<br>
     * default: 256, bigger number brings more exposure time.<br>
     * @param gmmGain
     * @return if success return 0, otherwise return fault
     */
    public int setGmmGain(int gmmGain) {
        if (DEBUG) Log.i(TAG, "setGmmGain: gmmGain:" + gmmGain + ",mDeviceStatus:" + mDeviceStatus);
        int ret = 0;
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        if (!isStartPreview) {
            mGmmGain = gmmGain;
        }
        else {
            // Same rule as setDepthRange; onConnect replays mGmmGain during a full connect.
            if (mDeviceHandle != 0 && mNativeApi != null) {
                ret = mNativeApi.setGmmGain(mDeviceHandle, 0, gmmGain);
                if (0 == ret) {
                    mGmmGain = gmmGain;
                }
            }
        }

        if (DEBUG) Log.i(TAG, "setGmmGain end");
        return ret;
    }

    /**
     * set frame callback which will return frames
     * @param callback IFrameCallback
     */
    public void setFrameCallback(IFrameCallback callback) {
        if (DEBUG) Log.i(TAG, "setFrameCallback: callback:" + callback + ",mDeviceStatus:" + mDeviceStatus);
        // Only the field changes here. The native layer receives the callback during the next full
        // connect in onConnect, so a callback set while already connected does not reach the
        // device until then.
        if (CONNECT_NORMAL != mDeviceStatus) {
            return;
        }
        mFrameCallback = callback;
    }

    /**
     * set upgrade status callback to get upgrade status
     * @param callback IUpgradeStatusCallback
     */
    public void setUpgradeStatusCallback(IUpgradeStatusCallback callback) {
        if (DEBUG) Log.i(TAG, "setUpgradeStatusCallback: callback:" + callback + ",mDeviceStatus:" + mDeviceStatus);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return;
        }
        mUpgradeStatusCallback = callback;
    }

    /**
     * set whether to dump the logcat log.
     * @param shouldDump boolean, true or false
     */
    public void setLogDumpFlag(boolean shouldDump) {
        if (DEBUG) Log.i(TAG, "setLogDumpFlag: shouldDump:" + shouldDump + ",mDeviceStatus:" + mDeviceStatus);
        // Acts only when the flag actually changes. Without a Context only the flag is updated,
        // and init starts logging later if the flag is true.
        if (shouldDumpLog != shouldDump) {
            if (shouldDump && mContext != null) {
                LogcatHelper.getInstance(mContext).start();
            } else if (!shouldDump && mContext != null) {
                LogcatHelper.getInstance(mContext).stop();
            }
            shouldDumpLog = shouldDump;
        }
    }

    /**
     * Receives USB lifecycle events from PsDeviceMonitor: attach requests permission, connect
     * opens or resumes the device, disconnect stops preview, detach releases the native session,
     * and cancel reports to the app and, during an upgrade, to the stage handler.
     */
    private final PsDeviceMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new PsDeviceMonitor.OnDeviceConnectListener() {
        @Override
        public int onAttach(final UsbDevice device) {
            if (DEBUG) Log.i(TAG, "onAttach:");
            // Returns 0 only when the permission request reports true; it returns -1 when the
            // monitor is gone or permission is not granted.
            int ret = -1;

            synchronized (mSync) {
                if (mICameraConnectListener != null) {
                    mICameraConnectListener.onAttach();
                }

                if (mDeviceMonitor != null) {
                    if (true == mDeviceMonitor.requestPermission(device)) {
                        ret = 0;
                    }
                }
            }
            return ret;
        }

        @Override
        public int onConnect(final UsbDevice device, final PsDeviceMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            if (DEBUG) Log.i(TAG, "onConnect:" + createNew + ", mNativeApi:" + mNativeApi);
            int ret = -1;

            // Resume path: an existing handle with createNew false restarts preview with the
            // cached data mode. isStartPreview is set before the TOF flag is re-applied, so that
            // call goes to the device instead of only being cached.
            if (!createNew && mNativeApi != null && mDeviceHandle != 0) {
                mNativeApi.startPreview(mDeviceHandle, 0);
                mNativeApi.setDataType(mDeviceHandle, 0, mDataType);
                isStartPreview = true;
                setTofFrameEnabled(bTofFrameEnabled);
                return 0;
            }

            String interfaceName = null;
            int infCount = device.getInterfaceCount();
            // Records the name of the video-class interface; if there are several, the last one in
            // index order wins. mDeviceName keeps its old value when no interface matches.
            for (int interfaceIndex = 0; interfaceIndex < infCount; interfaceIndex++) {

                if (device.getInterface(interfaceIndex)!=null){
                    interfaceName = device.getInterface(interfaceIndex).getName();
                }

                if (interfaceName != null && device.getInterface(interfaceIndex).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                    mDeviceName = interfaceName;
                }
            }

            synchronized (mSync) {
                // Any previous session is closed and shut down before a new one is created, with a
                // 100 ms pause after shutdown.
                if (mNativeApi != null) {
                    mNativeApi.close(mDeviceHandle, false);
                    mNativeApi.shutDown();
                    mNativeApi = null;
                    mDeviceHandle = 0;
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {

                    }
                }
            }

            PsNativeApi camera = new PsNativeApi();

            // connect's result picks the branch: 1 takes the upgrade path, 0 the normal path, and
            // any other value the error path.
            int result = camera.connect(ctrlBlock);
            if (DEBUG) Log.i(TAG, "connect: result:" + result);
            switch (result) {
                // Upgrade path: no device is opened. The stage handler is registered, the app is
                // told CONNECT_UPGRADE, and startUpgradeProcess copies the image and reports the
                // first stage.
                case 1:
                    mNativeApi = camera;
                    if (psUpgradeCallback != null) {
                        camera.setUpgradeStatusCallback(mDeviceHandle, 0, psUpgradeCallback);
                    }
                    if (mICameraConnectListener != null) {
                        mICameraConnectListener.onConnect(CONNECT_UPGRADE);
                    }
                    // startUpgradeProcess always returns 0; a copy failure is reported through the
                    // stage handler instead.
                    ret = startUpgradeProcess();
                    break;
                case 0:
                    // This is the only place that returns mDeviceStatus to normal, which
                    // re-enables the gated setters and getters.
                    mDeviceStatus = CONNECT_NORMAL;
                    // A count of 0 goes to the else branch, which logs that the camera may be
                    // occupied, shuts down the new API and reports -1 to the app.
                    int count = camera.getDeviceCount();
                    if (count > 0) {
                        camera.getDeviceInfo(deviceInfo,0);
                        // Only device index 0 is opened. A zero handle means the open failed, and
                        // the new API is shut down without being kept.
                        mDeviceHandle = camera.open(deviceInfo.uri);
                        if (0 == mDeviceHandle) {
                            Log.e(TAG, " camera open failed.");
                            camera.shutDown();
                            if (mICameraConnectListener != null) {
                                mICameraConnectListener.onConnect(-1);
                            }
                            ret = -1;
                            break;
                        } else {
                            mNativeApi = camera;
                        }

                        // The device is held in DATA_MODE_SCANFACE while the cached settings are
                        // replayed; the cached mDataType is applied only afterwards, at the
                        // data-type call further down.
                        camera.setDataType(mDeviceHandle, 0, PsFrame.DATA_MODE_SCANFACE);
                        camera.setTofFrameEnabled(mDeviceHandle, 0, bTofFrameEnabled);
                        camera.setBGThreshold(mDeviceHandle, 0, mThreshold);
                        camera.setDepthRange(mDeviceHandle, 0, mDepthRange);
                        camera.setGmmGain(mDeviceHandle, 0, mGmmGain);
                        camera.setImageMirror(mDeviceHandle, 0, mMirrorValue);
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
                        camera.setFramePixelFormat(mDeviceHandle, 0,
                                PsFrame.FrameType.IRFrame.ordinal(), mIRPixelFormat);
                        camera.setFramePixelFormat(mDeviceHandle, 0,
                                PsFrame.FrameType.RGBFrame.ordinal(), mRGBPixelFormat);
                        camera.setRgbAecEnabled(mDeviceHandle, 0, bRgbAecEnabled);
                        camera.setTofAecEnabled(mDeviceHandle, 0, bTofAecEnabled);

                        // Parses the firmware version string. For example, "AB_00011205_x30" has
                        // its last underscore at index 11, so subFwVerion = parse("30") = 30 (the
                        // character right after the underscore is skipped), versionTime =
                        // characters 3..10 = "00011205", and deviceType = "AB".
                        fwVerion = mNativeApi.getFWVer(mDeviceHandle, 0);
                        if (fwVerion != null) {
                            int index_last_ = fwVerion.lastIndexOf("_");
                            if (-1 != index_last_) {
                                try {
                                    // If the parse or the substring throws, subFwVerion falls back
                                    // to 0, which later blocks StartUpgradeFirmWare. versionTime
                                    // keeps its previous value when parseInt is what throws.
                                    subFwVerion = Integer.parseInt(fwVerion.substring(index_last_ + 2, fwVerion.length()));
                                    versionTime = fwVerion.substring(index_last_ - 8, index_last_);

                                    // Either way, mLastVersion ends up holding the most recently
                                    // parsed build number.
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
                                if (DEBUG)
                                    Log.i(TAG, "subfwVerion " + subFwVerion);
                            }
                            int index_first_ = fwVerion.indexOf("_");
                            if (-1 != index_first_) {
                                deviceType = fwVerion.substring(0, index_first_);
                                if (DEBUG) Log.i(TAG, "deviceType " + deviceType);
                            }
                        } else {
                            Log.e(TAG, "get fwVersion failed");
                        }
                        // deviceName and flashType are read once here; the public getFlashType()
                        // queries the device again on every call.
                        deviceName = mNativeApi.getDeviceName();
                        flashType = mNativeApi.getFlashType(mDeviceHandle, 0);
                        camera.setDataType(mDeviceHandle, 0, mDataType);

                        // The frame callback is registered only if the app set one before this
                        // connect.
                        if (mFrameCallback != null && mDeviceHandle != 0) {
                            camera.setFrameCallback(mDeviceHandle, 0, mFrameCallback, 0);
                        } else {
                            Log.e(TAG, "onConnect: psUpgradeCallback:" + psUpgradeCallback);
                        }
                        if (psUpgradeCallback != null && mDeviceHandle != 0) {
                            camera.setUpgradeStatusCallback(mDeviceHandle, 0, psUpgradeCallback);
                        } else {
                            Log.e(TAG, "onConnect: psUpgradeCallback:" + psUpgradeCallback);
                        }
                        // Preview starts last, after the data mode and the callbacks. Setting
                        // isStartPreview makes the setters push to the device instead of caching.
                        camera.startPreview(mDeviceHandle, 0);
                        isStartPreview = true;

                        if (mICameraConnectListener != null) {
                            mICameraConnectListener.onConnect(CONNECT_NORMAL);
                        }
                        ret = 0;

                    } else {
                        Log.e(TAG, "Camera may be occupied by other applications.");
                        camera.shutDown();
                        if (mICameraConnectListener != null) {
                            mICameraConnectListener.onConnect(-1);
                        }
                        ret = -1;
                        break;
                    }
                    break;
                // Error path: the app receives onError. If an upgrade is under way, the stage
                // handler gets DEVICE_UPGRADE_BEGIN with -1, which deletes copied images and
                // reboots the camera.
                default:
                    if (mICameraConnectListener != null) {
                        mICameraConnectListener.onError();
                    }
                    if (CONNECT_NORMAL != mDeviceStatus) {
                        psUpgradeCallback.onUpgradeStatus(PsParameter.DeviceStatus.DEVICE_UPGRADE_BEGIN, -1);
                    }

                    ret = -1;
                    break;
            }
            return ret;
        }

        @Override
        public void onDisconnect(final UsbDevice device, final PsDeviceMonitor.UsbControlBlock ctrlBlock) {
            if (DEBUG) Log.i(TAG, "onDisconnect: mDeviceStatus:" + mDeviceStatus);
            // A null device is ignored entirely. Outside normal mode preview is left alone and
            // only the app listener is notified.
            if (device != null) {
                if (mDeviceStatus == CONNECT_NORMAL) {
                    if (mDeviceHandle != 0 && mNativeApi != null) {
                        mNativeApi.stopPreview(mDeviceHandle, 0);
                    }
                }
                if (mICameraConnectListener != null) {
                    mICameraConnectListener.onDisconnect();
                }
            }
        }

        @Override
        public void onDettach(final UsbDevice device) {
            Log.e(TAG, "onDettach:");
            // Detach closes the session with close(..., false) and clears the handle, so the next
            // connect finds no API and takes the full path with a fresh PsNativeApi.
            if (device != null) {
                if (mDeviceHandle != 0 && mNativeApi != null) {
                    mNativeApi.close(mDeviceHandle, false);
                    mNativeApi.shutDown();
                    mNativeApi = null;
                    mDeviceHandle = 0;
                }
                if (mICameraConnectListener != null) {
                    mICameraConnectListener.onDettach();
                }
            }
        }

        @Override
        public void onCancel(final UsbDevice device) {
            if (mICameraConnectListener != null) {
                mICameraConnectListener.onCancel();
            }
            // During an upgrade, a cancel is passed to the stage handler as stage 9 with -1.
            if (CONNECT_NORMAL != mDeviceStatus) {
                psUpgradeCallback.onUpgradeStatus(9, -1);
            }
        }
    };

    /**
     * convert Y16 data to rgb or rgba data.
     * @param buf Y16 data
     * @param out array of rgb or rgba
     * @param width
     * @param height
     */
    public void Y16ToRgba(byte[] buf, ByteBuffer out, int width, int height) {
        // Converters forward to the native layer. Without an open device they leave the output
        // untouched, and the int variants return 0, the same value that means success.
        if (mDeviceHandle != 0 && mNativeApi != null) {
            mNativeApi.Y16ToRgba(mDeviceHandle, 0, buf, out, width, height);
        }
    }

    /**
     * convert Y16 to bitmap
     * @param bf
     * @param bitmap
     * @param width
     * @param height
     * @param maxValue 
     * @return 0: success 
     */
    public int Y16ToRgba_bf(ByteBuffer bf,
                          Bitmap bitmap,
                          int width,
                          int height,
                          int maxValue) {
        int ret = 0;
        if (mDeviceHandle != 0 && mNativeApi != null) {
            // Same guard as the other converters; maxValue is passed unchanged to the native Y16
            // conversion.
            ret = mNativeApi.Y16ToRgba_bf(mDeviceHandle,
                    0,
                    bf,
                    bitmap,
                    width,
                    height,
                    maxValue);
        }

        return ret;
    }

    /**
     * convert Y8 to bitmap
     * @param bf
     * @param bitmap
     * @param width
     * @param height
     * @return 0: success
     */
    public int Y8ToRgba_bf(ByteBuffer bf,
                        Bitmap bitmap,
                        int width,
                        int height) {
        int ret = 0;
        // Y8 input takes no maximum value, unlike the Y16 variants.
        if (mDeviceHandle != 0 && mNativeApi != null) {
            ret = mNativeApi.Y8ToRgba_bf(mDeviceHandle,0, bf, bitmap, width, height);
        }
        return ret;
    }

    /**
     * convert to RGBA
     * @param buf
     * @param bitmap
     * @param width
     * @param height
     * @param maxValue
     * @return 0: success
     */
    public int Y16ToRgba(byte[] buf,
                         Bitmap bitmap,
                         int width,
                         int height,
                         int maxValue){
        int ret = 0;
        // Byte-array variant of the Y16 conversion; same guard, and the same 0 return when no
        // device is open.
        if (mDeviceHandle != 0 && mNativeApi != null) {
            ret = mNativeApi.Y16ToRgba(mDeviceHandle,
                    0,
                    buf,
                    bitmap,
                    width,
                    height,
                    maxValue);
        }

        return ret;
    }

    /**
     * convert RGB to RGBA
     * @param buf
     * @param bitmap
     * @param width
     * @param height
     * @param srcPixelFormat  pixel format of the source
     * @return 0: success
     */
    public int RgbToRgba(byte[] buf,
                         Bitmap bitmap,
                         int width,
                         int height,
                         int srcPixelFormat) {
        int ret = 0;
        // srcPixelFormat is passed through as given, so it must match the format the RGB frames
        // were produced in, for example the cached mRGBPixelFormat ordinal.
        if (mDeviceHandle != 0 && mNativeApi != null) {
            ret = mNativeApi.RgbToRgba(mDeviceHandle,
                    0,
                    buf,
                    bitmap,
                    width,
                    height,
                    srcPixelFormat);
        }

        return ret;
    }

    /**
     * convert RGB to RGBA
     * @param bf
     * @param bitmap
     * @param width
     * @param height
     * @param srcPixelFormat frame format
     * @return 0: success
     */
    public int RgbToRgba_bf(ByteBuffer bf,
                        Bitmap bitmap,
                        int width,
                        int height,
                        int srcPixelFormat) {
        int ret = 0;
        // ByteBuffer variant of RgbToRgba, with the same guard and the same pass-through of
        // srcPixelFormat.
        if (mDeviceHandle != 0 && mNativeApi != null) {
            ret = mNativeApi.RgbToRgba_bf(mDeviceHandle,
                    0,
                    bf,
                    bitmap,
                    width,
                    height,
                    srcPixelFormat);
        }

        return ret;
    }

    /**
     * set the pixel format of frame type ir/rgb
     * @param type ir/rgb
     * @param format
     * @return 0: success 
     */
    public int setFramePixelFormat(PsFrame.FrameType type, PsFrame.PixelFormat format) {
        if (DEBUG) Log.i(TAG, "type:" + type + ", format:" + format);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = -1;
        // Pixel formats are stored and sent as enum ordinals. Frame types other than IRFrame and
        // RGBFrame return -1.
        switch (type) {
            case IRFrame:
                if (!isStartPreview) {
                    mIRPixelFormat = format.ordinal();
                    ret = 0;
                } else {
                    // During preview only mNativeApi is checked. The format is cached only when
                    // the device returns 0, and a null API leaves ret at -1.
                    if (mNativeApi != null) {
                        ret = mNativeApi.setFramePixelFormat(mDeviceHandle, 0, type.ordinal(), format.ordinal());
                        if (0 == ret) {
                            mIRPixelFormat = format.ordinal();
                        }
                    }
                }
                break;
            case RGBFrame:
                if (!isStartPreview) {
                    mRGBPixelFormat = format.ordinal();
                    ret = 0;
                } else {
                    if (mNativeApi != null) {
                        ret = mNativeApi.setFramePixelFormat(mDeviceHandle, 0, type.ordinal(), format.ordinal());
                        if (0 == ret) {
                            mRGBPixelFormat = format.ordinal();
                        }
                    }
                }
                break;
            default:
                Log.e(TAG, "setFramePixelFormat: type:" + type + "is invalid.");
                break;
        }

        if (DEBUG) Log.i(TAG, "setFramePixelFormat end");
        return ret;
    }

    /**
     * set work mode
     * this parameter could be : Depth15_IR15_RGB30, RGB30, STANDBY_MODE.
     * @param workMode
     * @return 0: sucess
     */
    public int setWorkMode(int workMode) {
        if (DEBUG) Log.i(TAG, "setWorkMode  workMode " + workMode);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = -1;
        int datatype = 0;
        // Mapping: Depth15_IR15_RGB30 gives DATA_MODE_SCANFACE with TOF frames on, RGB30 gives
        // DATA_MODE_SCANCODE with TOF frames off, and STANDBY_MODE gives DATA_MODE_STANDBY with
        // the TOF flag unchanged; any other value gives data type 0.
        switch (workMode) {
            case Depth15_IR15_RGB30:
                datatype = PsFrame.DATA_MODE_SCANFACE;
                bTofFrameEnabled = true;
                break;
            case RGB30:
                datatype = PsFrame.DATA_MODE_SCANCODE;
                bTofFrameEnabled = false;
                break;
            case STANDBY_MODE:
                datatype = PsFrame.DATA_MODE_STANDBY;
                break;
            default:
                break;
        }
        // Unlike the other setters, this one pushes whenever a handle exists, with or without
        // preview, and returns -1 when there is no device. The TOF flag changed above is only
        // cached here; it reaches the device at the next connect or resume.
        if (mDeviceHandle != 0 && mNativeApi != null) {
            ret = mNativeApi.setDataType(mDeviceHandle, 0, datatype);
        }
        // Cached even when the native call fails or no device is open, so the next connect uses
        // this mode.
        mDataType = datatype;
        if (DEBUG) Log.i(TAG, "setWorkMode  end ");
        return ret;
    }

    /**
     * set background threshhold
     * @param threshold background threshold
     * @return 0: success
     */
    public int setBGThreshold(int threshold) {
        if (DEBUG) Log.i(TAG, "setBGThreshold: threshold:" + threshold);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = 0;

        // Same cache-or-push rule; onConnect replays mThreshold through setBGThreshold.
        if (!isStartPreview) {
            mThreshold = threshold;
        }
        else {
            if (mDeviceHandle != 0 && mNativeApi != null) {
                ret = mNativeApi.setBGThreshold(mDeviceHandle, 0, threshold);
                if (0 == ret) {
                    mThreshold = threshold;
                }
            }
        }

        if (DEBUG) Log.i(TAG, "setBGThreshold end");
        return ret;
    }


    /**
     * get the depth camera's parameters.<br>
     * @param cameraParameter get the depth camera's paramters.
     */
    public void getDepthCameraParameter(PsParameter.CameraParameter cameraParameter) {
        if (mDeviceHandle != 0 && mNativeApi != null) {
            mNativeApi.getDepthCameraParameter(mDeviceHandle, 0, cameraParameter);
        }
    }

    /**
     * get RGB camera's parameters.<br>
     * @param cameraParameter get RGB camera's parameters.
     */
    public void getRgbCameraParameter(PsParameter.CameraParameter cameraParameter) {
        if (mDeviceHandle != 0 && mNativeApi != null) {
            mNativeApi.getRgbCameraParameter(mDeviceHandle, 0, cameraParameter);
        }
    }

    /**
     * get camera's extrinsic parameters.<br>
     * @param cameraExtrinsicParameter get camera extrinsic parameters.
     */
    public void getCameraExtrinsicParameter(PsParameter.CameraExtrinsicParameter cameraExtrinsicParameter) {
        if (mDeviceHandle != 0 && mNativeApi != null) {
            mNativeApi.getCameraExtrinsicParameter(mDeviceHandle, 0, cameraExtrinsicParameter);
        }
    }

    /**
     * set resolution
     * @param resolutionIndex resolution index.<br>
     * @return 0: success
     */
    public int setRgbResolution(int resolutionIndex) {
        if (DEBUG) Log.i(TAG, "setRgbResolution: resolutionIndex:" + resolutionIndex);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int ret = 0;
        // The cached index starts at 2 and is replayed by onConnect through setRgbResolution.
        if (!isStartPreview) {
            mRgbResolutionIndex = resolutionIndex;
        }
        else {
            if (mDeviceHandle != 0 && mNativeApi != null) {
                ret = mNativeApi.setRgbResolution(mDeviceHandle, 0, resolutionIndex);
                if (0 == ret) {
                    mRgbResolutionIndex = resolutionIndex;
                }
            }
        }

        if (DEBUG) Log.i(TAG, "setRgbResolution end");
        return ret;
    }

    /**
     * set the RGB image's undistortion enabled.
     * @param bEnabled true or false
     * @return 0: success
     */
    public int  setRgbUndistortionEnabled(boolean bEnabled) {
        if (DEBUG) Log.i(TAG, "setRgbUndistortionEnabled: bEnabled" + bEnabled);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = 0;

        // Boolean setters of this kind cache the flag whenever the device call is made, without
        // looking at its return code, and pass that code back to the caller.
        if (!isStartPreview) {
            bRgbUndistortionEnabled = bEnabled;
        }
        else {
            if (mDeviceHandle != 0 && mNativeApi != null) {
                ret = mNativeApi.setRgbUndistortionEnabled(mDeviceHandle, 0, bEnabled);
                bRgbUndistortionEnabled = bEnabled;
            }
        }

        if (DEBUG) Log.i(TAG, "setRgbUndistortionEnabled end");
        return ret;
    }

    /**
     * set the depth image's undistrotion enabled
     * @param bEnabled true or false
     * @return 0: success
     */
    public int  setDepthUndistortionEnabled(boolean bEnabled) {
        if (DEBUG) Log.i(TAG, "setDepthUndistortionEnabled: bEnabled:" + bEnabled);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = 0;

        if (!isStartPreview) {
            bDepthUndistortionEnabled = bEnabled;
        }
        else {
            if (mDeviceHandle != 0 && mNativeApi != null) {
                ret = mNativeApi.setDepthUndistortionEnabled(mDeviceHandle, 0, bEnabled);
                bDepthUndistortionEnabled = bEnabled;
            }
        }

        if (DEBUG) Log.i(TAG, "setDepthUndistortionEnabled end");
        return ret;
    }

    /**
     * set the IR image's undistortion enabled
     * @param bEnabled true or false
     * @return 0: success
     */
    public int  setIrUndistortionEnabled(boolean bEnabled) {
        if (DEBUG) Log.i(TAG, "setIrUndistortionEnabled: bEnabled" + bEnabled);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = 0;

        if (!isStartPreview) {
            bIrUndistortionEnabled = bEnabled;
        }
        else {
            if (mDeviceHandle != 0 && mNativeApi != null) {
                ret = mNativeApi.setIrUndistortionEnabled(mDeviceHandle, 0, bEnabled);
                bIrUndistortionEnabled = bEnabled;
            }
        }

        if (DEBUG) Log.i(TAG, "setIrUndistortionEnabled end");
        return ret;
    }

    /**
     * set the TOF Filter enabled
     * @param bEnabled boolean
     * @return 0: success.
     */
    public int  setFilterEnabled(boolean bEnabled) {
        if (DEBUG) Log.i(TAG, "setFilterEnabled: bEnabled:" + bEnabled);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = 0;

        // The cached flag is replayed at connect through setFilterEnabled; setSpatialFilterEnabled
        // is replayed there too, from a flag that no shown setter changes.
        if (!isStartPreview) {
            bDepthFilterEnabled = bEnabled;
        }
        else {
            if (mDeviceHandle != 0 && mNativeApi != null) {
                ret = mNativeApi.setFilterEnabled(mDeviceHandle, 0, bEnabled);
                bDepthFilterEnabled = bEnabled;
            }
        }

        if (DEBUG) Log.i(TAG, "setFilterEnabled end");
        return ret;
    }

    /**
     * set RGB distortion correction
     * @param bEnabled
     * @return 0: sucess
     */
    public int setRgbCorrectionEnabled(boolean bEnabled) {
        if (DEBUG) Log.i(TAG, "setRgbCorrectionEnabled: bEnabled:" + bEnabled);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = 0;

        if (!isStartPreview) {
            bRgbCorrectionEnabled = bEnabled;
        }
        else {
            if (mDeviceHandle != 0 && mNativeApi != null) {
                ret = mNativeApi.setRgbCorrectionEnabled(mDeviceHandle, 0, bEnabled);
                bRgbCorrectionEnabled = bEnabled;
            }
        }

        return ret;
    }

    /**
     * 时域滤镜
     * @param bEnabled 滤镜开关
     * @return int 0: 成功
     */
    public int setTimeFilterEnabled(boolean bEnabled) {
        if (DEBUG) Log.i(TAG, "setTimeFilterEnabled: bEnabled:" + bEnabled);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = 0;
        // Same rule as the other boolean setters; onConnect replays the flag through
        // setTimeFilterEnabled.
        if (!isStartPreview) {
            bDepthTimeFilterEnabled = bEnabled;
        }
        else {
            if (mDeviceHandle != 0 && mNativeApi != null) {
                ret = mNativeApi.setTimeFilterEnabled(mDeviceHandle, 0, bEnabled);
                bDepthTimeFilterEnabled = bEnabled;
            }
        }

        return ret;
    }

    /**
     * set  MapperEnabledDepthToRGB
     * @param bEnabled boolean, true or false
     * @return 0: success
     */
    public int setMapperEnabledDepthToRGB(boolean bEnabled) {
        if (DEBUG) Log.i(TAG, "setMapperEnabledDepthToRGB: bEnabled:" + bEnabled);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = 0;

        // The three mapper flags are replayed at connect in the order depth-to-RGB, RGB-to-depth,
        // RGB-to-IR.
        if (!isStartPreview) {
            bMapDepthToRgbEnabled = bEnabled;
        }
        else {
            if (mDeviceHandle != 0 && mNativeApi != null) {
                ret = mNativeApi.setMapperEnabledDepthToRGB(mDeviceHandle, 0, bEnabled);
                bMapDepthToRgbEnabled = bEnabled;
            }
        }

        return ret;
    }

    /**
     * set  MapperEnabledRGBToDepth
     * @param bEnabled boolean, true or false
     * @return 0: success
     */
    public int setMapperEnabledRGBToDepth(boolean bEnabled) {
        if (DEBUG) Log.i(TAG, "setMapperEnabledRGBToDepth: bEnabled" + bEnabled);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = 0;

        if (!isStartPreview) {
            bMapRgbToDepthEnabled = bEnabled;
        }
        else {
            if (mDeviceHandle != 0 && mNativeApi != null) {
                ret = mNativeApi.setMapperEnabledRGBToDepth(mDeviceHandle, 0, bEnabled);
                bMapRgbToDepthEnabled = bEnabled;
            }
        }

        return ret;
    }

    /**
     * set MapperEnabledRGBToIR
     * @param bEnabled boolean,true or false
     * @return 0: success
     */
    public int setMapperEnabledRGBToIR(boolean bEnabled) {
        if (DEBUG) Log.i(TAG, "setMapperEnabledRGBToIR: bEnabled:" + bEnabled);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = 0;

        if (!isStartPreview) {
            bMapRgbToIrEnabled = bEnabled;
        }
        else {
            if (mDeviceHandle != 0 && mNativeApi != null) {
                ret = mNativeApi.setMapperEnabledRGBToIR(mDeviceHandle, 0, bEnabled);
                bMapRgbToIrEnabled = bEnabled;
            }
        }

        return ret;
    }



    /**
     * get the pulse count setted befor
     * @return pulse count
     */
    public int getPulseCount() {
        // These getters read the live value from the device, not the cached field. They return 0
        // when not in normal mode or not connected, so that 0 cannot be told apart from a real 0.
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        if (mDeviceHandle != 0 && mNativeApi != null) {
            return mNativeApi.getPulseCount(mDeviceHandle,0);
        }
        return 0;
    }

    /**
     * get background threshold setted before
     * @return int
     */
    public int getBGThresdhold() {
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        if (mDeviceHandle != 0 && mNativeApi != null) {
            return mNativeApi.getBGThresdhold(mDeviceHandle,0);
        }
        return 0;
    }

    /**
     * this will return the gmm gain setted before
     * @return int
     */
    public int getGmmGain() {
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        if (mDeviceHandle != 0 && mNativeApi != null) {
            return mNativeApi.getGmmGain(mDeviceHandle,0);
        }
        return 0;
    }

    /**
     * this will return the depth range setted before
     * @return depth range
     */
    public int getDepthRange() {
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        if (mDeviceHandle != 0 && mNativeApi != null) {
            return mNativeApi.getDepthRange(mDeviceHandle,0);
        }
        return 0;
    }

    /**
     * get PCBA
     * @return String
     */
    public String getPCBA() {
        // Empty string when not connected in normal mode; otherwise whatever the native call
        // returns.
        String pcba = "";
        if (CONNECT_NORMAL != mDeviceStatus) {
            return pcba;
        }
        if (mDeviceHandle != 0 && mNativeApi != null) {
            pcba = mNativeApi.getPCBA(mDeviceHandle, 0);
        }
        return pcba;
    }

    /**
     * get Sn
     * @return String
     */
    public String getSn() {
        String sn = "";
        if (CONNECT_NORMAL != mDeviceStatus) {
            return sn;
        }
        if (mDeviceHandle != 0 && mNativeApi != null) {
            sn = mNativeApi.getSn(mDeviceHandle, 0);
        }
        return sn;
    }

    /**
     * get firmware version
     * @return String
     */
    public String getFWVerion() {
        String fwver = "";
        if (CONNECT_NORMAL != mDeviceStatus) {
            return fwver;
        }
        if (mDeviceHandle != 0 && mNativeApi != null) {
            fwver = mNativeApi.getFWVer(mDeviceHandle, 0);

            if (fwver == null) {
                return "";
            } else {
                // Reformats the raw version around its last underscore. For example,
                // "AB_00011205_x30" (last underscore at 11) gives month "12" and day "05", dateInt
                // = (12<<8) + 5 = 3077, and the result "0001.3077.30". If the last underscore is
                // at index 8 or lower, or the substrings fail to parse, the raw string is
                // returned.
                int lastIndex = fwver.lastIndexOf('_');
                Log.i(TAG, "getFWVerion: fwver:" + fwver + "," + lastIndex);
                if (lastIndex > 8) {
                    try {
                        String month = fwver.substring(lastIndex - 4, lastIndex - 2);
                        String day = fwver.substring(lastIndex - 2, lastIndex);

                        int monthInt = Integer.parseInt(month);
                        int dayInt = Integer.parseInt(day);
                        // The month goes into the high byte and the day into the low byte, each
                        // masked to 8 bits.
                        int dateInt = ((monthInt<<8)&0xFF00)+(dayInt&0xFF);
                        fwver = fwver.substring(lastIndex - 8, lastIndex - 4)
                                + "."
                                + dateInt
                                + "."
                                + fwver.substring(lastIndex + 2);

                    } catch (Exception e) {
                        Log.e(TAG, "getFWVerion: fwver failed:" + e.toString());
                    }

                } else {
                    Log.e(TAG, "getFWVerion: fwver:" + fwver);
                }
            }
        }
        return fwver;
    }

    /**
     * get hardware version
     * @return String
     */
    public String getHWVerion() {
        String hwver = "";
        if (CONNECT_NORMAL != mDeviceStatus) {
            return hwver;
        }
        if (mDeviceHandle != 0 && mNativeApi != null) {
            hwver = mNativeApi.getHWVer(mDeviceHandle, 0);
        }
        return hwver;
    }

    /**
     * get flash type
     * @return String
     */
    public String getFlashType() {
        String flashType = "";
        if (CONNECT_NORMAL != mDeviceStatus) {
            return flashType;
        }
        if (mDeviceHandle != 0 && mNativeApi != null) {
            flashType = mNativeApi.getFlashType(mDeviceHandle, 0);
        }
        return flashType;
    }

    /**
     * get SDK version
     * @return String
     */
    public String getSDKVerion() {
        // Constant string; init also logs it.
        return "2.0.20";
    }

    /**
     * get deviceName
     * @return String
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * Drives the firmware upgrade. Each stage, whether reported by the native layer or by
     * startUpgradeProcess, sets mDeviceStatus and then triggers either the next
     * SetUpgradeMSCOption step or a cleanup-and-reboot on failure before reaching the app
     * callback.
     */
    private class PsUpgradeStatusCallback implements IUpgradeStatusCallback{
        @Override
        public void onUpgradeStatus(int stage, int params) {
            // mDeviceStatus takes the raw stage number, so unless a stage equals CONNECT_NORMAL
            // the gated setters and getters stay inert until a normal connect resets it.
            mDeviceStatus = stage;
            switch (stage) {
                case PsParameter.DeviceStatus.DEVICE_UPGRADE_BEGIN:
                    if (params == -1) {
                        Log.e(TAG, "stage:" + stage + ",params:" + params);
                        deleteUDiskUpgradeFile();
                        rebootCamera();
                    }
                    break;
                // Copy stage: -1 aborts. Any other value sends option 2 with the checksum and
                // length that copyFile2Udisk computed from the copied image.
                case PsParameter.DeviceStatus.DEVICE_PRE_UPGRADE_IMG_COPY:
                    if (params == -1) {
                        Log.e(TAG, "stage:" + stage + ",params:" + params);
                        deleteUDiskUpgradeFile();
                        rebootCamera();
                    } else {
                        mNativeApi.SetUpgradeMSCOption(mDeviceHandle, 0, 2,
                                UpgradeFileCheckSum, UpgradeFileLen);
                    }
                    break;
                case PsParameter.DeviceStatus.DEVICE_UPGRADE_IMG_CHECK_DOING:
                    if (DEBUG) Log.i(TAG, "StatusCallback: DEVICE_UPGRADE_IMG_CHECK_DOING ");
                    break;
                case PsParameter.DeviceStatus.DEVICE_UPGRADE_IMG_CHECK_DONE:
                    // Only a params value of 1 moves on to option 3; any other value aborts and is
                    // reported to the app as -1.
                    if (params == 1) {
                        mNativeApi.SetUpgradeMSCOption(mDeviceHandle, 0, 3,
                                0, 0);
                    } else {
                        deleteUDiskUpgradeFile();
                        Log.e(TAG, "stage:" + stage + ",params:" + params);
                        params = -1;
                        rebootCamera();
                    }
                    break;
                case PsParameter.DeviceStatus.DEVICE_UPGRADE_UPGRAD_DOING:
                    if (DEBUG) Log.i(TAG, "StatusCallback: DEVICE_UPGRADE_UPGRAD_DOING percent:" + params + "%");
                    break;
                // For both recheck stages, any params value other than 1 aborts and reaches the
                // app as -1.
                case PsParameter.DeviceStatus.DEVICE_UPGRADE_RECHECK_DOING:
                    if (params != 1) {
                        deleteUDiskUpgradeFile();
                        Log.e(TAG, "stage:" + stage + ",params:" + params);
                        params = -1;
                        rebootCamera();
                    }
                    break;
                case PsParameter.DeviceStatus.DEVICE_UPGRADE_RECHECK_DONE:
                    if (params != 1) {
                        deleteUDiskUpgradeFile();
                        rebootCamera();
                        Log.e(TAG, "stage:" + stage + ",params:" + params);
                        params = -1;
                    }
                    break;
                // A finished upgrade deletes the copied image and reboots the camera; the default
                // branch does the same for any stage not listed here.
                case PsParameter.DeviceStatus.DEVICE_UPGRADE_UPGRAD_DONE:
                    Log.i(TAG, "StatusCallback: DEVICE_UPGRADE_UPGRAD_DONE:" + params);
                    deleteUDiskUpgradeFile();
                    rebootCamera();
                    break;
                default:
                    Log.e(TAG, "StatusCallback: other stage:" + stage);
                    deleteUDiskUpgradeFile();
                    rebootCamera();
                    break;
            }
            if (DEBUG) Log.i(TAG, "onUpgradeStatus stage:" + stage + " params:" + params);

            // The app callback sees the stage after local handling, with params possibly rewritten
            // to -1 above.
            if (mUpgradeStatusCallback != null) {
                mUpgradeStatusCallback.onUpgradeStatus(stage, params);
            }
        }
    }

    /**
     * restart camera
     * @return 0: success
     */
    public int restartCamera() {
        if (DEBUG) Log.i(TAG, "restartCamera: mDeviceStatus:" + mDeviceStatus);
        int ret = -1;
        // Gated on normal mode, unlike rebootCamera, which the upgrade path calls while
        // mDeviceStatus holds a stage number.
        if (CONNECT_NORMAL != mDeviceStatus) {
            return ret;
        }
        if (mNativeApi != null) {
            ret = mNativeApi.restartCamera(mDeviceHandle, 0);
        }
        return ret;
    }

    /**
     * set the state of depth image.<br>
     * true: enabled the return of depth image
     * false: disabled the return of depth image
     * @param bEnabled true or false
     * @return  0: success
     */
    public int setDepthFrameEnabled(boolean bEnabled) {
        // The frame-enable, mirror, rotation, exposure and AEC setters skip the mDeviceStatus
        // check, so they cache or push even during an upgrade.
        int ret = 0;
        if (!isStartPreview) {
            bDepthFrameEnabled = bEnabled;
        }
        else {
            if (mDeviceHandle != 0 && mNativeApi != null) {
                ret = mNativeApi.setDepthFrameEnabled(mDeviceHandle, 0, bEnabled);
                bDepthFrameEnabled = bEnabled;
            }
        }
        return ret;
    }

    /**
     * set the state of IR image.<br>
     * true: enabled the return of IR image
     * false: disabled the return of IR image
     * @param bEnabled true or false
     * @return 0: success
     */
    public int setIrFrameEnabled(boolean bEnabled) {
        int ret = 0;
        if (!isStartPreview) {
            bIrFrameEnabled = bEnabled;
        }
        else {
            if (mDeviceHandle != 0 && mNativeApi != null) {
                ret = mNativeApi.setIrFrameEnabled(mDeviceHandle, 0, bEnabled);
                bIrFrameEnabled = bEnabled;
            }

        }
        return ret;
    }

    /**
     * reboot camera
     * @return int 0: success
     */
    public int rebootCamera() {
        // No status gate, so it works during an upgrade. It returns -1 only when no native API
        // exists, and it passes the handle even if that handle is 0.
        int ret = -1;

        if (mNativeApi != null) {
            ret = mNativeApi.rebootCamera(mDeviceHandle, 0);
        }
        return ret;
    }


    /**
     * set the state of RGB image, true: enable the return of RGB image;<br>
     * false: disable the return of RGB image.<br>
     * @param bEnabled true or false
     * @return 0: success
     */
    public int  setRgbFrameEnabled(boolean bEnabled) {
        if (DEBUG) Log.i(TAG, "setRgbFrameEnabled: bEnabled:" + bEnabled);
        int ret = 0;
        if (!isStartPreview){
            bRgbFrameEnabled = bEnabled;
        }
        else {
            if (mDeviceHandle != 0 && mNativeApi != null) {
                ret = mNativeApi.setRgbFrameEnabled(mDeviceHandle, 0, bEnabled) ;
                bRgbFrameEnabled = bEnabled;
            }
        }

        return ret;
    }

    /**
     * set tof frame callback enable or disable
     * @param bEnabled true to enable; false to disable
     * @return int 0: success
     */
    public int  setTofFrameEnabled(boolean bEnabled) {
        if (DEBUG) Log.i(TAG, "setTofFrameEnabled: bEnabled:" + bEnabled);
        int ret = 0;

        if (!isStartPreview) {
            bTofFrameEnabled = bEnabled;
        }
        else {
            if (mDeviceHandle != 0 && mNativeApi != null) {
                ret = mNativeApi.setTofFrameEnabled(mDeviceHandle, 0, bEnabled);
                // In DATA_MODE_SCANCODE, enabling TOF frames also sends a pulse count of -1 to the
                // device; mPulseCount is left unchanged.
                if (PsFrame.DATA_MODE_SCANCODE == mDataType
                        && bEnabled){
                    mNativeApi.setPulseCount(mDeviceHandle, 0, -1);
                }
                bTofFrameEnabled = bEnabled;
            }
        }

        return ret;
    }

    /**
     * set the image mirror state
     * @param mirrorValue mirror value, 0: no mirror
     *
     * @return 0: success
     */
    public int  setImageMirror(int mirrorValue) {
        if (DEBUG) Log.i(TAG, "setImageMirror: mirrorValue:" + mirrorValue);
        int ret = 0;
        // Like the int setters, the mirror value is cached only when the device accepts it;
        // onConnect replays it at connect.
        if (!isStartPreview) {
            mMirrorValue = mirrorValue;
        }
        else {
            if (mDeviceHandle != 0 && mNativeApi != null) {
                ret = mNativeApi.setImageMirror(mDeviceHandle, 0, mirrorValue);
                if (0 == ret) {
                    mMirrorValue = mirrorValue;
                }
            }
        }

        return ret;
    }

    /**
     * set the image rotate state.<br>
     * @param rotation rotation value, 0: no rotation
     */
    public void  setImageRotation(int rotation) {
        // The native result is ignored, and the rotation is cached whenever the call is made;
        // onConnect replays it at connect.
        if (!isStartPreview){
            mImageRotation = rotation;
        } else {
            if (mDeviceHandle != 0 && mNativeApi != null) {
                mNativeApi.setImageRotation(mDeviceHandle, 0, rotation);
                mImageRotation = rotation;
            }
        }
    }

    /**
     * set the RGB camera exposure time  & gain.<br>
     * @param exposureTime exposure time
     * @param gain gain
     * @return 0: success
     */
    public int setRgbExposureTimeAndGain(float exposureTime, float gain) {
        // Both values are cached together, and during preview only when the device accepts them.
        int ret = 0;

        if (!isStartPreview) {
            mExposureTime = exposureTime;
            mGain = gain;
        }
        else {
            if (mDeviceHandle != 0 && mNativeApi != null) {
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
     * set RGB AEC enable or diable.
     * @param bEnabled  boolean,true: enable the RGB Automatic camera exposure time;<br>
     * false: disable Automatic camera exposure<br>.
     * @return 0: success
     */
    public int  setRgbAecEnabled(boolean bEnabled) {

        int ret = 0;

        if (!isStartPreview) {
            bRgbAecEnabled = bEnabled;
        }
        else {
            if (mDeviceHandle != 0 && mNativeApi != null) {
                ret = mNativeApi.setRgbAecEnabled(mDeviceHandle, 0, bEnabled) ;
                bRgbAecEnabled = bEnabled;
            }
        }

        return ret;
    }

    /**
     * set TOF AEC enable or diable.
     * @param bEnabled  boolean,true: enable the TOF Automatic camera exposure time;<br>
     * false: disable Automatic camera exposure<br>.
     * @return 0: success
     */
    public int  setTofAecEnabled(boolean bEnabled) {

        int ret = 0;

        if (!isStartPreview) {
            bTofAecEnabled = bEnabled;
        }
        else {
            if (mDeviceHandle != 0 && mNativeApi != null) {
                ret = mNativeApi.setTofAecEnabled(mDeviceHandle, 0, bEnabled) ;
                bTofAecEnabled = bEnabled;
            }
        }

        return ret;
    }

    /**
     * set DSP enabled or disable.
     * @param bEnabled
     *               <br>true: enabled the DSP;
     * false: disable the DSP.
     * @return 0: success
     */
    public int setDSPEnable(boolean bEnabled){
        int ret = 0;
        // The DSP and P-sensor calls act only during preview and cache nothing. Without preview
        // they return their default (0, false or -1) and do not touch the device.
        if (isStartPreview && mDeviceHandle != 0 && mNativeApi != null) {
            ret = mNativeApi.setDSPEnable(mDeviceHandle, 0, bEnabled);
        }
        return ret;
    }

    /**
     * get the DSP state.
     * @return DSP state
     */
    public int isDSPEnable(){
        int ret = 0;
        if (isStartPreview && mDeviceHandle != 0 && mNativeApi != null) {
            ret = mNativeApi.isDSPEnable(mDeviceHandle, 0);
        }
        return ret;

    }

    /**
     * enable the P-sensor.
     * @param isWrite2Cam Whether to Write to Camera
     * @param enable
     * <br>true: enabled the P-sensor;
     * false: disable the P-sensor.
     * @return 0: success
     */
    public int setPsensorEnable(boolean isWrite2Cam, boolean enable){
        int ret = 0;
        if (isStartPreview && mDeviceHandle != 0 && mNativeApi != null) {
            ret = mNativeApi.setPsensorEnable(mDeviceHandle, 0, isWrite2Cam, enable);
        }
        return ret;
    }

    /**
     * get the state of P-sensor.
     * @return  true: enable; false: disable
     */
    public boolean isPsensorEnable(){
        boolean ret = false;
        if (isStartPreview && mDeviceHandle != 0 && mNativeApi != null) {
            ret = mNativeApi.isPsensorEnable(mDeviceHandle, 0);
        }
        return ret;
    }

    /**
     * get the P-sensor data
     * @return P-sensor data, -1 if not available
     */
    public int getPsensorData(){
        int ret = -1;
        if (isStartPreview && mDeviceHandle != 0 && mNativeApi != null) {
            ret = mNativeApi.getPsensorData(mDeviceHandle, 0);
        }
        return ret;
    }

    /**
     * set the threshold to turn on / off TOF.
     * @param max
     * @param min
     * @return 0: success
     */
    public int setPsensorCalib(int max,int min){
        int ret = -1;
        if (isStartPreview && mDeviceHandle != 0 && mNativeApi != null) {
            ret = mNativeApi.setPsensorCalib(mDeviceHandle, 0,max,min);
        }
        return ret;
    }

    /**
     * get the to threshold to turn on / off TOF.
     * @param threshold
     * @return int  0: success
     */
    public int getPsensorCalib(PsParameter.PsPsensorThreshold threshold){
        int ret = -1;
        if (isStartPreview && mDeviceHandle != 0 && mNativeApi != null) {
            ret = mNativeApi.getPsensorCalib(mDeviceHandle, 0, threshold );
        }
        return ret;
    }

    /**
     * set device into factory mode.
     * @param enable  true:switch to factory mode;
     *                <br>false: keep current mode
     * @return int  0: success
     */
    public int setFactoryModeEnable(boolean enable){
        int ret = -1;
        // Works whenever a device is open, regardless of preview or status; otherwise it returns
        // -1.
        if (mDeviceHandle != 0 && mNativeApi != null) {
            ret =  mNativeApi.setFactoryModeEnable(mDeviceHandle, 0, enable);
        }
        return ret;
    }

    /**
     * Copies the firmware image onto a mounted USB volume and reports DEVICE_PRE_UPGRADE_IMG_COPY
     * to the stage handler with 1 or -1; the handler then advances or aborts the upgrade. It
     * always returns 0 and needs the mContext set by init.
     */
    private int startUpgradeProcess() {
        Log.e(TAG, "startUpgradeProcess");
        List<String> paths = null;

        int trycount = 0;

        // Polls up to 20 times, 200 ms apart (about 4 s in total), until getUSBPaths finds a
        // mounted non-emulated volume. If none appears, paths stays empty and the copy is reported
        // as failed.
        while (trycount < 20) {
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
            paths = PsCamera.getUSBPaths(mContext);
            if (paths.size() > 0) {
                Log.e(TAG, "sleep count:" + trycount);
                break;
            }
            trycount++;
        }

        boolean bCopySuccess = false;
        // On Android 6 and later the target is the app's own external files directory on that
        // volume, found by matching each volume path against the start of each
        // getExternalFilesDirs entry.
        if (ANDROID_MAJOR_VERSION >= 6) {
            File [] fileUdiskPaths = mContext.getExternalFilesDirs(null);
            Log.i(TAG, "paths.size():" + paths.size());
            for (int pathIndex = 0; pathIndex <paths.size(); pathIndex++) {
                for (int j = 0; j < fileUdiskPaths.length; j++) {
                    if (fileUdiskPaths[j] != null) {
                        // Prefix test: for volume "/mnt/usb", the entry
                        // "/mnt/usb/Android/data/x/files" matches because its first 8 characters
                        // equal the volume path.
                        if (paths.get(pathIndex).equals(fileUdiskPaths[j].getAbsolutePath().substring(0, paths.get(pathIndex).length()))) {
                            bCopySuccess = copyFile2Udisk(fileUdiskPaths[j].getAbsolutePath(), ImagePathStr);
                        }
                    }
                }
                // The outer loop stops at the first volume whose result is a failure; a volume
                // with no matching directory leaves the previous result in place.
                if (!bCopySuccess) {
                    break;
                }
            }
        }
        else {
            // On older releases, every top-level subdirectory of each volume gets a fixed
            // Android/data/com.quarevio/files directory (created if missing) and its own copy; the
            // first failure stops both loops.
            for (int i = 0; i < paths.size(); i++) {
                List<String> uDiskpaths = getUDiskPath(paths.get(i));
                for (int j = 0; j < uDiskpaths.size(); j++) {
                    try {
                        // If mkdirs fails, this volume's inner loop ends with bCopySuccess false,
                        // which then stops the outer loop.
                        File destPath = new File(paths.get(i) + "/" + uDiskpaths.get(j) + "/Android/data/com.quarevio/files");
                        if (!destPath.exists()) {
                            boolean ret = destPath.mkdirs();
                            if (false == ret) {
                                bCopySuccess = false;
                                Log.e(TAG, "create path failed destFile:" + destPath.getAbsolutePath());
                                break;
                            }
                        }
                        bCopySuccess = copyFile2Udisk(destPath.getAbsolutePath(), ImagePathStr);
                    } catch (Exception e) {
                        Log.e(TAG, "create file failed destFile:" + ", error:" + e.toString());
                        break;
                    }

                    if (!bCopySuccess) {
                        break;
                    }
                }
                if (!bCopySuccess) {
                    break;
                }
            }
        }

        // Both results go through the stage handler: success leads to option 2, and -1 leads to
        // deleting copies and rebooting.
        if (bCopySuccess) {
            if (psUpgradeCallback != null) {
                psUpgradeCallback.onUpgradeStatus(PsParameter.DeviceStatus.DEVICE_PRE_UPGRADE_IMG_COPY, 1);
            }
        } else {
            Log.e(TAG, "copy file 2 u disk failed");
            psUpgradeCallback.onUpgradeStatus(PsParameter.DeviceStatus.DEVICE_PRE_UPGRADE_IMG_COPY, -1);
        }
        return 0;
    }

    /**
     * Deletes the file named by firmwareFileName from each recorded directory, skipping missing
     * directories and files; it always returns 0.
     */
    private int deleteUDiskUpgradeFile() {
        for (int i = 0; i < mFirmewareFileNeed2DeletePaths.size(); i++) {
            File destDir = new File(mFirmewareFileNeed2DeletePaths.get(i));
            if (destDir.exists()) {
                // firmwareFileName is the name of the last image copied, so only that file is
                // removed from each directory.
                File deleteFile = new File(destDir, firmwareFileName);
                if (deleteFile.exists()) {
                    deleteFile.delete();
                }
            }
        }
        return 0;
    }

    /**
     * Copies sourceFilename into destPath and checks the copy against the header values from
     * CheckFirmwareVersion, with up to three attempts. It returns true only for a verified copy,
     * which also leaves UpgradeFileLen and UpgradeFileCheckSum set for the option-2 step.
     */
    private boolean copyFile2Udisk(String destPath, String sourceFilename) {
        boolean result = false;
        File destDir = new File(destPath);
        if (!destDir.exists()) {
            Log.e(TAG, "path not exist");
            return result;
        }

        File sourceFile = new File(sourceFilename);
        if (!sourceFile.exists()) {
            Log.e(TAG, "sourceFile not exist");
            return result;
        } else if (sourceFile.length() != mNewFirmwareFileLength) {
            Log.e(TAG, "sourceFile size wrong");
            return result;
        }

        // Recorded before the copy so that deleteUDiskUpgradeFile can find the same name later.
        firmwareFileName = sourceFile.getName();
        // Old images are cleared first: any plain file whose name starts with "Firmware", or
        // equals the source's name, is deleted. Names shorter than 8 characters are skipped
        // entirely, even when they equal the source name.
        File[] subFile = destDir.listFiles();
        for (int fileIndex = 0; fileIndex < subFile.length; fileIndex++) {
            if (!subFile[fileIndex].isDirectory()) {
                String diskfile = subFile[fileIndex].getName();
                if (diskfile.length() >= 8) {
                    String subName = diskfile.substring(0, 8);
                    if ("Firmware".equals(subName) || diskfile.equals(firmwareFileName)) {
                        File deleteFile = new File(destDir, diskfile);
                        deleteFile.delete();
                    }
                }
            }
        }

        File destFile = new File(destDir, sourceFile.getName());

        Log.e(TAG, "begin to copy:" + destFile.getAbsolutePath());
        FileOutputStream out = null;
        InputStream input = null;
        try {
            for (int i = 0; i < 3; i++) {
                try {
                    // createNewFile returns false when the file already exists, which ends the
                    // copy as failed. The directory is recorded for cleanup as soon as the file is
                    // created, even if the copy later fails.
                    boolean ret = destFile.createNewFile();
                    if (false == ret) {
                        Log.e(TAG, "create file failed destFile:" + destFile.getAbsolutePath());
                        return result;
                    }
                    mFirmewareFileNeed2DeletePaths.add(destPath);
                } catch (Exception e) {
                    Log.e(TAG, "create file failed destFile:" + destFile.getAbsolutePath() + ", error:" + e.toString());
                    return result;
                }

                input = new FileInputStream(sourceFile);
                out = new FileOutputStream(destFile);
                byte[] buffer = new byte[4096];
                byte[] bufferHeader = new byte[512];
                int len = 0;
                // the 512-byte header is copied but not counted in the checksum
                if ((len = input.read(bufferHeader)) == 512) {
                    // Reached only when the first read returned a full 512 bytes; a shorter first
                    // read goes to the else branch, which deletes the file and retries.
                    out.write(bufferHeader, 0, len);
                    out.flush();
                    // The totals restart on every attempt, and only the bytes after the header are
                    // summed.
                    UpgradeFileCheckSum = 0;
                    UpgradeFileLen = 0;
                    while ((len = input.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        out.flush();

                        for (int j = 0; j < len; j++) {
                            // Java bytes are signed, so each byte adds a value from -128 to 127;
                            // for example, bytes 0x01, 0xFF, 0x10 add 1 - 1 + 16 = 16. The int
                            // total wraps on overflow and must equal the header checksum.
                            UpgradeFileCheckSum += buffer[j];
                        }
                    }
                    // sync forces the data onto the volume before the copied file's length is read
                    // back.
                    out.getFD().sync();
                    input.close();
                    out.close();
                    // The copy counts only when the destination length matches the header's file
                    // length and the running sum matches the header checksum; otherwise the copy
                    // is deleted and the next attempt begins.
                    if (mNewFirmwareFileLength == destFile.length() && mNewFirmwareCheckSum == UpgradeFileCheckSum) {
                        // UpgradeFileLen is the full file length including the 512-byte header,
                        // while the checksum excludes that header.
                        UpgradeFileLen = (int) sourceFile.length();
                        result = true;
                        return result;
                    } else {
                        Log.e(TAG, "mNewFirmwareFileLength:" + mNewFirmwareFileLength + " destFile.length():" + destFile.length() + " mNewFirmwareCheckSum:" + mNewFirmwareCheckSum + " UpgradeFileCheckSum:" + UpgradeFileCheckSum);
                        destFile.delete();
                    }
                } else {
                    // The header read was short, so the partial copy is deleted and both streams
                    // are closed before the next attempt.
                    destFile.delete();
                    try {
                        if (input != null) {
                            input.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException ex) {
                        Log.e(TAG, "copy error" + ex.toString());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "copy error:" + e.toString() + ", " + e.getCause());
            try {
                if (input != null) {
                    input.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                Log.e(TAG, "copy error" + ex.toString());
            }
        }
        return result;
    }

    /**
     * Lists mounted storage volumes whose path does not contain "emulated", using reflection on
     * StorageManager's getVolumePaths and getVolumeState. Any exception is printed, and whatever
     * was collected up to that point is returned.
     */
    private static List<String> getUSBPaths(Context con) {
        String[] paths = null;
        List<String> data = new ArrayList<String>();
        StorageManager storageManager = (StorageManager) con.getSystemService(Context.STORAGE_SERVICE);
        try {
            paths = (String[]) StorageManager.class.getMethod("getVolumePaths", (Class[]) null).invoke(storageManager, (Object[]) null);
            for (String path : paths) {
                String state = (String) StorageManager.class.getMethod("getVolumeState", String.class).invoke(storageManager, path);
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    if (!path.contains("emulated")) {
                        data.add(path);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Returns the names, not the full paths, of the immediate subdirectories of the given path;
     * plain files are skipped.
     */
    private static List<String> getUDiskPath(String fileAbsolutePath) {
        List<String> vecFile = new ArrayList<String>();
        File file = new File(fileAbsolutePath);
        File[] subFile = file.listFiles();
        for (int fileIndex = 0; fileIndex < subFile.length; fileIndex++) {
            if (subFile[fileIndex].isDirectory()) {
                String filename = subFile[fileIndex].getName();
                vecFile.add(filename);
            }
        }
        return vecFile;
    }

    /**
     * Checks an image file's header against the running firmware. It returns 0 for a newer build,
     * 1 for the same build, and -1 otherwise or on any read or parse error. On 0 or 1 it stores
     * the header's file length and checksum for the copy step.
     */
    private int CheckFirmwareVersion(String newImageNameStr) {
        int ret = -1;
        File newFile = new File(newImageNameStr);
        if (!newFile.exists()) {
            Log.e(TAG, "upgrade Image not exist");
            return ret;
        }
        try {
            InputStream input = new FileInputStream(newFile);
            byte[] buffer = new byte[1024];
            // A single read of up to 1024 bytes. The header fields lie in bytes 4..58, and any
            // bytes a short read leaves unfilled stay 0.
            int len = input.read(buffer);
            input.close();
            if (len != -1) {
                // Multi-byte fields are little-endian: bytes 4 and 5 holding 0x01 and 0x02 give
                // 0x0201 = 513.
                short year = (short) ((buffer[5] & 0x000000FF) << 8 | (buffer[4] & 0x000000FF));
                int month = buffer[6] & 0x000000FF;
                int day = buffer[7] & 0x000000FF;
                // The fields are zero-padded to 4, 2 and 2 digits; for example 513, 3 and 4 give
                // "05130304", which parses to 5130304 and is compared numerically with
                // versionTime.
                String newVersionTime = String.format("%04d", year) + String.format("%02d", month) + String.format("%02d", day);

                int newVersionTimeInt = Integer.parseInt(newVersionTime);
                int oldVersionTimeInt = Integer.parseInt(versionTime);

                // Four-byte little-endian build number from bytes 45..48, compared with
                // subFwVerion below.
                int newBuildVersion = (buffer[48] & 0x000000FF) << 24 |
                        (buffer[47] & 0x000000FF) << 16 |
                        (buffer[46] & 0x000000FF) << 8 |
                        (buffer[45] & 0x000000FF);
                // Single signed bytes; the check below accepts only 0 for newFlashTypeNum and 2
                // for newProductTypeNum.
                int newFlashTypeNum = buffer[49];
                int newProductTypeNum = buffer[50];
                int newFileLength = (buffer[54] & 0x000000FF) << 24 |
                        (buffer[53] & 0x000000FF) << 16 |
                        (buffer[52] & 0x000000FF) << 8 |
                        (buffer[51] & 0x000000FF);
                int newCheckSum = (buffer[58] & 0x000000FF) << 24 |
                        (buffer[57] & 0x000000FF) << 16 |
                        (buffer[56] & 0x000000FF) << 8 |
                        (buffer[55] & 0x000000FF);

                // All three header conditions must hold; the build comparison then chooses between
                // 0 and 1.
                if (newVersionTimeInt >= oldVersionTimeInt && newFlashTypeNum == 0 && newProductTypeNum == 2) {
                    if (newBuildVersion > subFwVerion) {
                        ret = 0;
                    } else if (newBuildVersion == subFwVerion) {
                        ret = 1;
                    } else {
                        Log.e(TAG, "newBuildVersion:" + newBuildVersion + ", subFwVerion:" + subFwVerion);
                        ret = -1;
                    }
                } else {
                    Log.e(TAG, "newVersionTimeInt:" + newVersionTimeInt + ", oldVersionTimeInt:" + oldVersionTimeInt);
                    Log.e(TAG, "newFlashTypeNum:" + newFlashTypeNum + ", newProductTypeNum:" + newProductTypeNum);
                    ret = -1;
                }

                // A size mismatch overrides any earlier result with -1. The expected length and
                // checksum are stored only when the result is still 0 or 1.
                if (newFile.length() != newFileLength) {
                    ret = -1;
                    Log.e(TAG, "error file length should be " + newFileLength + "file length is " + newFile.length());
                } else if (ret >= 0) {
                    mNewFirmwareFileLength = newFileLength;
                    mNewFirmwareCheckSum = newCheckSum;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "check firmware error" + e.toString());
            return -1;
        }
        return ret;
    }
}
