/*
 * Stand-in for the USB depth camera (dcam305 or dcam710) that the SDK drives through its native
 * driver; ShadowPsNativeApi is the driver side. One simulated camera whose state outlives driver
 * instances (reset between tests): identity, calibration, settings, normal or upgrade mode. It
 * plugs into Robolectric's UsbManager with the attach and detach broadcasts that Android sends,
 * streams frames of a simple scene while previewing, and in upgrade mode shows up as a USB
 * mass-storage device whose U-disk folder is mounted as a removable storage volume.
 */
package com.quarevio.standin;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.quarevio.sdk.IFrameCallback;
import com.quarevio.sdk.IUpgradeStatusCallback;
import com.quarevio.sdk.PsDeviceMonitor;
import com.quarevio.sdk.PsFrame;
import com.quarevio.sdk.PsFrame.FrameType;
import com.quarevio.sdk.PsFrame.PixelFormat;
import com.quarevio.sdk.PsParameter.DeviceStatus;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

public final class SimulatedCamera {
    public static final String DCAM305 = "DCAM305";
    public static final String DCAM710 = "DCAM710";
    /** RGB sizes by resolution index. */
    static final int[][] RGB_SIZES = {{1920, 1080}, {1280, 720}, {640, 480}, {640, 360}};
    static final int TOF_WIDTH = 640;
    static final int TOF_HEIGHT = 480;
    private static final int VENDOR_ID = 0x2e6a;
    private static final int HEADER_SIZE = 512;

    private static SimulatedCamera sCamera = new SimulatedCamera(DCAM710);
    private static int sPlugCount = 0;
    private static long sHandleCount = 0;
    private static boolean sUserGrantsPermission = true;

    // identity
    public final String model;
    public String serial;
    public String pcba;
    public String hardwareVersion;
    public String flashType;
    /** Firmware text, {@code <MODEL>_<yyyymmdd>_v<build>}. */
    public volatile String firmware;
    final double[] depthIntrinsics;
    final double[] rgbIntrinsics;
    /** Rotation (row-major 3x3) and translation (mm) from the depth to the RGB camera. */
    final double[] rotation = {0.99998, -0.00436, 0.00412, 0.00437, 0.99999, -0.00175, -0.00411, 0.00177, 0.99999};
    final double[] translation;

    /** Another application holds the camera: the driver connects but finds no device to open. */
    public boolean openedElsewhere = false;
    private boolean upgradeMode = false;
    private UsbDevice usbDevice = null;
    private int plugId = -1;
    private long openHandle = 0;
    private final Map<String, Object> settings = new HashMap<String, Object>();
    private IFrameCallback frameCallback = null;
    private IUpgradeStatusCallback upgradeCallback = null;
    private Thread previewThread = null;
    private int depthIndex, irIndex, rgbIndex;
    private File uDisk = null;
    private File checkedImage = null;
    private int expectedChecksum, expectedLength;
    private final ExecutorService driverThread = Executors.newSingleThreadExecutor();

    private SimulatedCamera(String model) {
        this.model = model;
        boolean is305 = DCAM305.equals(model);
        serial = (is305 ? "QV305" : "QV710") + "A19120" + (is305 ? "0417" : "0832");
        pcba = is305 ? "P305-MB-A03" : "P710-MB-B02";
        hardwareVersion = is305 ? "H1.2" : "H2.0";
        flashType = is305 ? "W25Q64" : "W25Q128";
        firmware = model + (is305 ? "_20200410_v29" : "_20191010_v30");
        depthIntrinsics = is305
                ? new double[]{458.2, 458.6, 321.7, 238.9, -0.312, 0.118, -0.021, 0.0006, -0.0003}
                : new double[]{462.9, 463.1, 318.4, 242.6, -0.297, 0.104, -0.017, 0.0004, 0.0002};
        rgbIntrinsics = is305
                ? new double[]{605.3, 605.9, 322.1, 239.4, 0.082, -0.151, 0.061, 0.0011, -0.0007}
                : new double[]{598.8, 599.2, 316.5, 181.2, 0.091, -0.163, 0.072, 0.0009, 0.0005};
        translation = new double[]{is305 ? -24.8 : -45.3, 0.12, 0.35};
        factorySettings();
    }

    private void factorySettings() {
        settings.clear();
        Object[] defaults = {"pulseCount", 200, "depthRange", 0, "gmmGain", 256, "bgThreshold", 20,
                "dataType", 0, "rgbResolution", 2,
                "irFormat", PixelFormat.PixelFormatGray16.ordinal(), "rgbFormat", PixelFormat.PixelFormatRGB888.ordinal(),
                "mirror", 0, "rotation", 0, "depthFrame", true, "irFrame", true, "rgbFrame", true, "tofFrame", true,
                "dsp", 0, "psensor", false, "psensorMin", 0, "psensorMax", 0, "wdrStyle", 0, "slaveMode", false,
                "wdrMode", new int[]{2, 1, 0, 1, 2, 0, 0}, "wdrThreshold", new int[]{0, 0}};
        for (int i = 0; i < defaults.length; i += 2) {
            settings.put((String) defaults[i], defaults[i + 1]);
        }
    }

    /** The camera on the USB bus (or last on it). */
    public static synchronized SimulatedCamera current() {
        return sCamera;
    }

    /** Unplugs the camera and puts a new one of the given model in its place, not yet plugged. */
    public static synchronized SimulatedCamera reset(String model) {
        SimulatedCamera old = sCamera;
        synchronized (old) {
            old.stopPreview();
            old.driverThread.shutdownNow();
        }
        sUserGrantsPermission = true;
        sCamera = new SimulatedCamera(model);
        return sCamera;
    }

    /** What the user answers when the app asks for the USB permission. */
    public static synchronized void setUserGrantsPermission(boolean grants) {
        sUserGrantsPermission = grants;
    }

    static synchronized boolean userGrantsPermission() {
        return sUserGrantsPermission;
    }

    /** Puts a camera of the given model on the USB bus, as a user plugging it in. */
    public static SimulatedCamera plug(String model) {
        SimulatedCamera camera = reset(model);
        camera.plug();
        return camera;
    }

    public synchronized void plug() {
        if (usbDevice != null) {
            return;
        }
        plugId = ++sPlugCount;
        UsbInterface usbInterface = upgradeMode
                ? new UsbInterface(0, 0, model + " U-Disk", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80)
                : new UsbInterface(0, 0, model, UsbConstants.USB_CLASS_VIDEO, 1, 0);
        UsbConfiguration configuration = new UsbConfiguration(1, model, 0x80, 250);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        usbDevice = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", plugId), VENDOR_ID,
                productId(), UsbConstants.USB_CLASS_MISC, 2, 1, "Quarevio", model, "1.00", new UsbConfiguration[]{configuration},
                serial, false, false, false, false, !upgradeMode).build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        if (upgradeMode) {
            mountUDisk();
        }
        shadowUsbManager().addOrUpdateUsbDevice(usbDevice, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, usbDevice);
    }

    /** Takes the camera off the USB bus, as a user pulling the cable. */
    public synchronized void unplug() {
        if (usbDevice == null) {
            return;
        }
        stopPreview();
        openHandle = 0;
        // the driver's registration ends with its connection
        upgradeCallback = null;
        UsbDevice device = usbDevice;
        usbDevice = null;
        shadowUsbManager().removeUsbDevice(device);
        if (upgradeMode) {
            // Unplugging in upgrade mode resets the whole storage volume list held by the
            // StorageManager shadow, not just the U-disk volume that mountUDisk added. Android, by
            // contrast, drops only the volume of the device that was removed, so any other volume
            // a test has added is lost here too.
            shadowOf(application().getSystemService(StorageManager.class)).resetStorageVolumeList();
            ShadowEnvironment.setExternalStoragePublicDirectory(null);
        }
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
    }

    public synchronized boolean isUpgradeMode() {
        return upgradeMode;
    }

    /** The camera's U-disk folder, made when it first goes into upgrade mode. */
    public synchronized File uDisk() {
        return uDisk;
    }

    /** A setting as the camera holds it (an Integer, Boolean, Float or int[]). */
    public synchronized Object setting(String name) {
        return settings.get(name);
    }

    public synchronized boolean isPreviewing() {
        return previewThread != null;
    }

    private int productId() {
        return (DCAM305.equals(model) ? 0x0305 : DCAM710.equals(model) ? 0x0710 : 0x0001) | (upgradeMode ? 0x8000 : 0);
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowUsbManager shadowUsbManager() {
        return shadowOf((UsbManager) application().getSystemService(Context.USB_SERVICE));
    }

    private static void broadcast(String action, UsbDevice device) {
        application().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private void mountUDisk() {
        if (uDisk == null) {
            uDisk = RuntimeEnvironment.getTempDirectory().create("udisk-" + plugId).toFile();
        }
        // the app's external files folder lies on the mounted U-disk
        ShadowEnvironment.setExternalStoragePublicDirectory(uDisk.toPath());
        shadowOf(application().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("udisk", uDisk, model + " U-Disk", Process.myUserHandle(),
                        Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
    }

    // ---- driver side, called by ShadowPsNativeApi ----

    /** @return the plug the driver is connected to, or -1 */
    synchronized int connect(PsDeviceMonitor.UsbControlBlock ctrlBlock) {
        boolean known = DCAM305.equals(model) || DCAM710.equals(model);
        if (!known || ctrlBlock == null || usbDevice == null || ctrlBlock.getFileDescriptor() < 0
                || !usbDevice.getDeviceName().equals(ctrlBlock.getDevice().getDeviceName())) {
            return -1;
        }
        return plugId;
    }

    synchronized boolean isConnected(int plug) {
        return usbDevice != null && plug == plugId;
    }

    synchronized String uri() {
        return "usb://" + model + "@" + usbDevice.getDeviceName();
    }

    synchronized long open(int plug, String uri) {
        if (!isConnected(plug) || upgradeMode || openedElsewhere || !uri().equals(uri)) {
            return 0;
        }
        openHandle = ++sHandleCount;
        return openHandle;
    }

    synchronized boolean isOpen(long handle) {
        return handle != 0 && handle == openHandle && usbDevice != null && !upgradeMode;
    }

    synchronized void close(long handle) {
        if (isOpen(handle)) {
            stopPreview();
            openHandle = 0;
        }
    }

    synchronized int set(long handle, String name, Object value) {
        if (!isOpen(handle)) {
            return -1;
        }
        settings.put(name, value);
        return 0;
    }

    synchronized int getInt(long handle, String name) {
        return isOpen(handle) ? (Integer) settings.get(name) : -1;
    }

    synchronized int setDataType(long handle, int dataType) {
        return streamsOf(dataType) == null ? -1 : set(handle, "dataType", dataType);
    }

    synchronized int setFramePixelFormat(long handle, int frameType, int pixelFormat) {
        boolean ir = frameType == FrameType.IRFrame.ordinal() && (pixelFormat == PixelFormat.PixelFormatGray16.ordinal()
                || pixelFormat == PixelFormat.PixelFormatGray8.ordinal());
        boolean rgb = frameType == FrameType.RGBFrame.ordinal() && pixelFormat >= PixelFormat.PixelFormatRGB888.ordinal()
                && pixelFormat <= PixelFormat.PixelFormatRGBA8888.ordinal();
        return ir || rgb ? set(handle, ir ? "irFormat" : "rgbFormat", pixelFormat) : -1;
    }

    synchronized int setInRange(long handle, String name, int value, int max) {
        return value >= 0 && value <= max ? set(handle, name, value) : -1;
    }

    synchronized int setFrameCallback(long handle, IFrameCallback callback) {
        if (!isOpen(handle)) {
            return -1;
        }
        frameCallback = callback;
        return 0;
    }

    /** In upgrade mode there is no device to open: the connected driver registers with handle 0. */
    synchronized int setUpgradeStatusCallback(int plug, long handle, IUpgradeStatusCallback callback) {
        if (!isOpen(handle) && !(upgradeMode && isConnected(plug))) {
            return -1;
        }
        upgradeCallback = callback;
        return 0;
    }

    synchronized int startPreview(long handle) {
        if (!isOpen(handle)) {
            return -1;
        }
        if (previewThread == null) {
            depthIndex = irIndex = rgbIndex = 0;
            previewThread = new Thread(this::previewLoop, "SimulatedCamera preview");
            previewThread.setDaemon(true);
            previewThread.start();
        }
        return 0;
    }

    synchronized int stopPreview(long handle) {
        if (!isOpen(handle)) {
            return -1;
        }
        stopPreview();
        return 0;
    }

    private synchronized void stopPreview() {
        if (previewThread != null) {
            previewThread.interrupt();
            previewThread = null;
        }
    }

    synchronized int restart(long handle) {
        if (!isOpen(handle)) {
            return -1;
        }
        depthIndex = irIndex = rgbIndex = 0;
        return 0;
    }

    /** Reboots: off the bus and back on, in normal mode, running what was flashed. */
    synchronized int reboot(int plug) {
        if (!isConnected(plug)) {
            return -1;
        }
        driverThread.execute(() -> {
            synchronized (this) {
                unplug();
                upgradeMode = false;
                plug();
            }
        });
        return 0;
    }

    // ---- firmware upgrade over USB mass storage ----

    synchronized int isSupportMSCUpgrade(long handle) {
        return isOpen(handle) && DCAM305.equals(model) ? 0 : -1;
    }

    synchronized int setUpgradeOption(int plug, long handle, int option, int checkSum, int length) {
        if (option == 1 && isOpen(handle)) {
            driverThread.execute(() -> {
                synchronized (this) {
                    unplug();
                    upgradeMode = true;
                    plug();
                }
            });
            return 0;
        }
        if (!isConnected(plug) || !upgradeMode) {
            return -1;
        }
        if (option == 2) {
            expectedChecksum = checkSum;
            expectedLength = length;
            driverThread.execute(() -> {
                report(DeviceStatus.DEVICE_UPGRADE_IMG_CHECK_DOING, 0);
                File image = findImage(uDisk);
                synchronized (this) {
                    checkedImage = image;
                }
                report(DeviceStatus.DEVICE_UPGRADE_IMG_CHECK_DONE, image != null ? 1 : 0);
            });
            return 0;
        }
        if (option == 3 && checkedImage != null) {
            final String flashed;
            try {
                flashed = firmwareOf(checkedImage);
            } catch (IOException e) {
                return -1;
            }
            driverThread.execute(() -> {
                for (int percent = 0; percent <= 100; percent += 25) {
                    report(DeviceStatus.DEVICE_UPGRADE_UPGRAD_DOING, percent);
                }
                synchronized (this) {
                    firmware = flashed;
                }
                report(DeviceStatus.DEVICE_UPGRADE_RECHECK_DOING, 1);
                report(DeviceStatus.DEVICE_UPGRADE_RECHECK_DONE, 1);
                report(DeviceStatus.DEVICE_UPGRADE_UPGRAD_DONE, 1);
            });
            return 0;
        }
        return -1;
    }

    private void report(int stage, int params) {
        IUpgradeStatusCallback callback;
        synchronized (this) {
            callback = upgradeCallback;
        }
        if (callback != null) {
            callback.onUpgradeStatus(stage, params);
        }
    }

    /** An image on the U-disk with the length and checksum that the host gave. */
    private File findImage(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            File found = file.isDirectory() ? findImage(file) : file;
            try {
                if (found != null && found.length() == expectedLength && checksum(found) == expectedChecksum) {
                    return found;
                }
            } catch (IOException ignored) {
                // not readable: not the image
            }
        }
        return null;
    }

    /** Sum of the signed bytes after the header. */
    static int checksum(File image) throws IOException {
        int sum = 0;
        try (InputStream in = new FileInputStream(image)) {
            in.skipNBytes(HEADER_SIZE);
            byte[] buffer = new byte[4096];
            for (int len; (len = in.read(buffer)) > 0; ) {
                for (int i = 0; i < len; i++) {
                    sum += buffer[i];
                }
            }
        }
        return sum;
    }

    /** The firmware text of an image: date at bytes 4 to 7, build at 45 to 48. */
    private String firmwareOf(File image) throws IOException {
        ByteBuffer header;
        try (InputStream in = new FileInputStream(image)) {
            header = ByteBuffer.wrap(in.readNBytes(HEADER_SIZE)).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        }
        return String.format("%s_%04d%02d%02d_v%d", model, header.getShort(4), header.get(6), header.get(7), header.getInt(45));
    }

    // ---- streaming ----

    /** Streams of a data type as {depth fps, IR fps, RGB fps}, 0 for none; null for an unknown type. */
    static int[] streamsOf(int dataType) {
        switch (dataType) {
            case PsFrame.DATA_MODE_DEPTH30_RGB30:
            case PsFrame.DATA_MODE_WDRDEPTH30_RGB30:
                return new int[]{30, 0, 30};
            case PsFrame.DATA_MODE_IR30_RGB30:
                return new int[]{0, 30, 30};
            case PsFrame.DATA_MODE_DEPTH30_IR30:
                return new int[]{30, 30, 0};
            case PsFrame.DATA_MODE_DEPTH60:
                return new int[]{60, 0, 0};
            case PsFrame.DATA_MODE_IR60:
                return new int[]{0, 60, 0};
            case PsFrame.DATA_MODE_DEPTH30_IR30_RGB30:
                return new int[]{30, 30, 30};
            case PsFrame.DATA_MODE_DEPTH15_IR15_RGB30:
            case PsFrame.DATA_MODE_SCANFACE:
                return new int[]{15, 15, 30};
            case PsFrame.DATA_MODE_SCANCODE:
                return new int[]{0, 0, 30};
            case PsFrame.DATA_MODE_STANDBY:
                return new int[]{0, 0, 0};
            case PsFrame.DATA_MODE_DEPTH30:
                return new int[]{30, 0, 0};
            case PsFrame.DATA_MODE_IR30:
                return new int[]{0, 30, 0};
            default:
                return null;
        }
    }

    private void previewLoop() {
        Thread self = Thread.currentThread();
        for (long tick = 0; ; tick++) {
            int depthAt = -1, irAt = -1, rgbAt = -1;
            int[] fps;
            Map<String, Object> held;
            IFrameCallback callback;
            synchronized (this) {
                if (previewThread != self) {
                    return;
                }
                held = new HashMap<String, Object>(settings);
                fps = streamsOf((Integer) held.get("dataType"));
                boolean tof = (Boolean) held.get("tofFrame");
                if (due(tick, fps, 0) && tof && (Boolean) held.get("depthFrame")) {
                    depthAt = depthIndex++;
                }
                if (due(tick, fps, 1) && tof && (Boolean) held.get("irFrame")) {
                    irAt = irIndex++;
                }
                if (due(tick, fps, 2) && (Boolean) held.get("rgbFrame")) {
                    rgbAt = rgbIndex++;
                }
                callback = frameCallback;
            }
            // the pixels are made outside the lock, and only for a listener
            if (callback != null && (depthAt >= 0 || irAt >= 0 || rgbAt >= 0)) {
                callback.onFrame(depthAt < 0 ? null : frame(held, FrameType.DepthFrame, fps[0], depthAt),
                        irAt < 0 ? null : frame(held, FrameType.IRFrame, fps[1], irAt),
                        rgbAt < 0 ? null : frame(held, FrameType.RGBFrame, fps[2], rgbAt));
            }
            try {
                // The loop sleeps a whole number of milliseconds after each tick, and building the
                // frames adds to that time. At 60 fps, for example, 1000 / 60 gives a 16 ms sleep
                // plus the build time. So streams here run somewhat below the nominal rates that
                // streamsOf gives, unlike a camera that delivers frames on its own clock.
                Thread.sleep(1000 / tickFps(fps));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The loop ticks at the fastest stream's rate, at least 30 a second. */
    private static int tickFps(int[] fps) {
        return Math.max(30, Math.max(fps[0], fps[1]));
    }

    /** Whether the stream (0 depth, 1 IR, 2 RGB) has a frame on this tick. */
    private static boolean due(long tick, int[] fps, int stream) {
        return fps[stream] > 0 && tick % (tickFps(fps) / fps[stream]) == 0;
    }

    /** Builds one frame of the scene with the camera's format, size, mirror and rotation. */
    private static PsFrame frame(Map<String, Object> settings, FrameType type, int fps, int index) {
        int pixelFormat;
        int width = TOF_WIDTH, height = TOF_HEIGHT;
        if (type == FrameType.DepthFrame) {
            pixelFormat = PixelFormat.PixelFormatDepthMM16.ordinal();
            if ((Integer) settings.get("dataType") == PsFrame.DATA_MODE_WDRDEPTH30_RGB30) {
                type = FrameType.WDRDepthFrame;
            }
        } else if (type == FrameType.IRFrame) {
            pixelFormat = (Integer) settings.get("irFormat");
        } else {
            pixelFormat = (Integer) settings.get("rgbFormat");
            int[] size = RGB_SIZES[(Integer) settings.get("rgbResolution")];
            width = size[0];
            height = size[1];
        }
        int rotation = (Integer) settings.get("rotation");
        int mirror = (Integer) settings.get("mirror");
        int bytesPerPixel = pixelFormat == PixelFormat.PixelFormatGray8.ordinal() ? 1
                : pixelFormat <= PixelFormat.PixelFormatGray16.ordinal() ? 2
                : pixelFormat == PixelFormat.PixelFormatRGBA8888.ordinal() ? 4 : 3;
        int outWidth = rotation % 2 == 0 ? width : height;
        int outHeight = rotation % 2 == 0 ? height : width;
        double time = index / (double) fps;
        int irScale = Math.max(0, (Integer) settings.get("pulseCount")) * (Integer) settings.get("gmmGain") / 256;
        ByteBuffer data = ByteBuffer.allocate(outWidth * outHeight * bytesPerPixel);
        for (int oy = 0; oy < outHeight; oy++) {
            for (int ox = 0; ox < outWidth; ox++) {
                // back from the rotated, mirrored picture to the sensor's pixel
                int sx = rotation == 0 ? ox : rotation == 1 ? oy : rotation == 2 ? width - 1 - ox : width - 1 - oy;
                int sy = rotation == 0 ? oy : rotation == 1 ? height - 1 - ox : rotation == 2 ? height - 1 - oy : ox;
                sx = (mirror & 1) != 0 ? width - 1 - sx : sx;
                sy = (mirror & 2) != 0 ? height - 1 - sy : sy;
                int mm = depthAt((sx + 0.5) / width, (sy + 0.5) / height, time);
                if (type != FrameType.IRFrame && type != FrameType.RGBFrame) {
                    data.put((byte) mm).put((byte) (mm >> 8));
                } else if (type == FrameType.IRFrame) {
                    int ir = (int) Math.min(65535, irScale * 100_000_000L / ((long) mm * mm));
                    if (bytesPerPixel == 1) {
                        data.put((byte) (ir >> 8));
                    } else {
                        data.put((byte) ir).put((byte) (ir >> 8));
                    }
                } else {
                    double far = Math.min(1, Math.max(0, (mm - 500) / 2500.0));
                    byte r = (byte) (255 * (1 - far)), g = (byte) (64 + 128 * sy / height), b = (byte) (255 * far);
                    if (pixelFormat == PixelFormat.PixelFormatBGR888.ordinal()) {
                        data.put(b).put(g).put(r);
                    } else {
                        data.put(r).put(g).put(b);
                        if (bytesPerPixel == 4) {
                            data.put((byte) 255);
                        }
                    }
                }
            }
        }
        data.flip();
        PsFrame frame = new PsFrame();
        frame.frameType = type.ordinal();
        frame.pixelFormat = pixelFormat;
        frame.fps = fps;
        frame.width = outWidth;
        frame.height = outHeight;
        frame.bytesPerPixel = bytesPerPixel;
        frame.frameIndex = index;
        frame.dataLength = data.remaining();
        frame.frameData = data;
        frame.timeStamp = System.currentTimeMillis();
        return frame;
    }

    /**
     * The scene, in millimetres: a floor that runs away from the camera, and a ball swinging left
     * and right and to and fro in front of it. u and v run from 0 to 1 across the picture.
     */
    static int depthAt(double u, double v, double seconds) {
        int floor = (int) (2800 - 1400 * v);
        double ballX = 0.5 + 0.25 * Math.sin(seconds);
        double ballDepth = 900 + 300 * Math.cos(seconds * 0.7);
        double du = (u - ballX) / 0.15, dv = (v - 0.45) / 0.2;
        double r2 = du * du + dv * dv;
        return r2 < 1 ? (int) Math.min(floor, ballDepth + 120 * r2) : floor;
    }

    /** The proximity sensor's reading: higher the nearer the scene's nearest point. */
    synchronized int proximity(long handle) {
        if (!isOpen(handle)) {
            return -1;
        }
        double time = System.currentTimeMillis() / 1000.0;
        int nearest = Integer.MAX_VALUE;
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                nearest = Math.min(nearest, depthAt((x + 0.5) / 64, (y + 0.5) / 48, time));
            }
        }
        return 200_000 / nearest;
    }
}
