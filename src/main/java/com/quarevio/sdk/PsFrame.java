/*
 * Describes one image frame as public fields plus a buffer of its bytes, and gathers the codes and
 * enums naming frame types, pixel formats, depth ranges and data or work modes. The DATA_MODE
 * integers carry fixed numeric values, while the enums rely on declaration order, so the two sets
 * do not line up by number.
 */
package com.quarevio.sdk;

import java.nio.ByteBuffer;

public class PsFrame {
    private final static String TAG = "PsFrame";
    //Data modes
    public final static int DATA_MODE_DEPTH30_RGB30         = 0;   //深度30fps与彩色30fps混合流MODE
    public final static int DATA_MODE_IR30_RGB30            = 1;   //红外30fps与彩色30fps混合流MODE
    public final static int DATA_MODE_DEPTH30_IR30          = 2;   //深度30fps与红外30fps混合流MODE
    public final static int DATA_MODE_DEPTH60               = 5;   //深度60fps输出
    public final static int DATA_MODE_IR60                  = 6;   //红外60fps输出
    public final static int DATA_MODE_DEPTH30_IR30_RGB30    = 7;   //深度30fps，红外30fps与彩色30fps混合流MODE
    public final static int DATA_MODE_DEPTH15_IR15_RGB30    = 10;  //深度15fps，红外15fps与彩色30fps混合流MODE
    public final static int DATA_MODE_WDRDEPTH30_RGB30      = 11;  //多模式输出的深度30fps+彩色30fps
    public final static int DATA_MODE_SCANFACE              = 100; //人脸扫描模式
    public final static int DATA_MODE_SCANCODE              = 101; //扫码模式
    public final static int DATA_MODE_STANDBY               = 102; //待机模式
    public final static int DATA_MODE_DEPTH30               = 200; //深度30fps
    public final static int DATA_MODE_IR30                  = 201; //红外30fps

    public int frameType;
    public int pixelFormat;
    public int fps;
    public int width;
    public int height;
    public int bytesPerPixel;
    public int frameIndex;
    public int dataLength;
    public ByteBuffer frameData;
    public long timeStamp;


    /**
     * Inserting or reordering constants in these enums changes every later ordinal(); appending at
     * the end keeps existing ones.
     */
    public enum FrameType{
        DepthFrame,
        IRFrame,
        GrayFrame,
        RGBFrame,
        MappedRGBFrame,
        MappedDepthFrame,
        MappedIRFrame,
        RawDepthFrame,
        ConfidenceFrame,
        WDRDepthFrame,

    }
    public enum PixelFormat{
        PixelFormatDepthMM16,
        PixelFormatGray16,
        PixelFormatGray8,
        PixelFormatRGB888,

        PixelFormatBGR888,
        PixelFormatRGBA8888,

    }
    public enum DepthRange{
        NearRange,
        MidRange,
        FarRange,
        XNearRange,
        XMidRange,
        XFarRange,
        XXNearRange,
        XXMidRange,
        XXFarRange
    }

    /**
     * WorkModes
     *
     */
    public enum WorkMode{
        /**
         * Ordinals here differ from the DATA_MODE codes: WORK_MODE_DEPTH30_IR30_RGB30.ordinal() is
         * 3 while DATA_MODE_DEPTH30_IR30_RGB30 is 7, and WORK_MODE_RGB30 has no DATA_MODE
         * counterpart.
         */
        WORK_MODE_DEPTH30_RGB30,
        WORK_MODE_IR30_RGB30,
        WORK_MODE_DEPTH30_IR30,
        WORK_MODE_DEPTH30_IR30_RGB30,
        WORK_MODE_DEPTH15_IR15_RGB30,
        WORK_MODE_WDRDEPTH30_RGB30,
        WORK_MODE_SCANFACE,
        WORK_MODE_SCANCODE,
        WORK_MODE_STANDBY,
        WORK_MODE_DEPTH30,
        WORK_MODE_IR30,
        WORK_MODE_RGB30,
        WORK_MODE_DEPTH60,
        WORK_MODE_IR60
    }
}
