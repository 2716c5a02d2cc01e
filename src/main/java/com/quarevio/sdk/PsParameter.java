/*
 * Groups plain mutable holders for camera calibration, depth points, vectors, WDR settings,
 * thresholds and device details, plus integer device status codes. The classes have no
 * constructors or logic, so every numeric field starts at zero and every String at null until
 * something assigns it.
 */
package com.quarevio.sdk;

public class PsParameter {
    private final static String TAG = "PsParameter";

    /**
     * Intrinsics laid out like the common pinhole model: focal lengths fx and fy, principal point
     * cx and cy, radial terms k1 to k3 and tangential terms p1 and p2.
     */
    public static class CameraParameter{
        public double fx;
        public double fy;
        public double cx;
        public double cy;
        public double k1;
        public double k2;
        public double k3;
        public double p1;
        public double p2;
    }

    /**
     * Nine rotation values and three translation values are stored as separate doubles rather than
     * arrays; e1 to e9 and f1 to f9 are two further groups of nine values each.
     */
    public static class CameraExtrinsicParameter{
        public double rotation1;
        public double rotation2;
        public double rotation3;
        public double rotation4;
        public double rotation5;
        public double rotation6;
        public double rotation7;
        public double rotation8;
        public double rotation9;
        public double translation1;
        public double translation2;
        public double translation3;
        public double e1;
        public double e2;
        public double e3;
        public double e4;
        public double e5;
        public double e6;
        public double e7;
        public double e8;
        public double e9;
        public double f1;
        public double f2;
        public double f3;
        public double f4;
        public double f5;
        public double f6;
        public double f7;
        public double f8;
        public double f9;
    }

    public static class PsDepthVector3{
        public int depthX;
        public int depthY;
        /**
         * depthZ is a signed short, so it holds only -32768 to 32767; an unsigned 16-bit depth
         * above 32767 narrowed into it turns negative.
         */
        public short depthZ;
    }
    public static class PsVector3f{
        public float x;
        public float y;
        public float z;
    }

    public static class PsWDRMode{
        public int totalRange;
        public int range1Count;
        public int range1;
        public int range2Count;
        public int range2;
        public int range3Count;
        public int range3;
    }

    public static class PsThreshold{
        public int Threshold1;
        public int Threshold2;
    }

    public static class PsPsensorThreshold{
        public int min;
        public int max;
    }

    public static class PsDeviceInfo {

        /**
         * Only uri is public. The other fields are package-private, so code outside com.quarevio.sdk
         * can read just uri.
         */
        int SessionCount;
        int devicetype;
        public String uri;
        String fw;
        int status;
    }

    /**
     * Interface fields are implicitly public static final; the codes run contiguously from 0 for
     * normal operation through 8 for the last upgrade stage.
     */
    public interface DeviceStatus {
        int DEVICE_NORMAL      =     0;
        int DEVICE_UPGRADE_BEGIN      =     1;
        int DEVICE_PRE_UPGRADE_IMG_COPY     =      2;
        int DEVICE_UPGRADE_IMG_CHECK_DOING      =     3;
        int DEVICE_UPGRADE_IMG_CHECK_DONE     =     4;
        int DEVICE_UPGRADE_UPGRAD_DOING    =      5;
        int DEVICE_UPGRADE_RECHECK_DOING      =     6;
        int DEVICE_UPGRADE_RECHECK_DONE    =      7;
        int DEVICE_UPGRADE_UPGRAD_DONE      =     8;
    }
}
