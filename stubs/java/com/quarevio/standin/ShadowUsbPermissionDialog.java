/*
 * Stand-in for Android's USB permission dialog, which Robolectric's UsbManager does not show: a
 * request is answered as SimulatedCamera.setUserGrantsPermission says, by granting the permission
 * (or not) and sending the app's PendingIntent with the device and the answer, as Android does.
 */
package com.quarevio.standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUsbPermissionDialog extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) throws PendingIntent.CanceledException {
        boolean granted = SimulatedCamera.userGrantsPermission();
        if (granted) {
            grantPermission(device);
        }
        Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        pi.send(RuntimeEnvironment.getApplication(), 0, answer);
    }
}
