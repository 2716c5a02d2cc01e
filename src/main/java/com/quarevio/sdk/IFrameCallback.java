/*
 * Callback that receives a depth, an infrared and a color frame in one call.
 */
package com.quarevio.sdk;

public interface IFrameCallback {
    void onFrame(PsFrame depthFrame, PsFrame irFrame,PsFrame rgbFrame);
}
