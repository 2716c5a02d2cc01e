/*
 * Callbacks for camera attach, detach, connect, disconnect, cancel and error events.
 */
package com.quarevio.sdk;

public interface ICameraConnectListener {
    void onAttach();
    void onDettach();
    void onConnect(int cameraNum);
    void onDisconnect();
    void onCancel();
    void onError();
}
