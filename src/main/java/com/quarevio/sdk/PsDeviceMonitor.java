/*
 * Takes a USB device from attach to an open connection. register() listens for attach, detach and
 * permission broadcasts and also reports devices already present. requestPermission() either
 * connects at once or asks the user, and the receiver turns each broadcast into listener calls.
 * Opening a device creates a UsbControlBlock for its connection, stored by device name in
 * mCtrlBlocks; a later connect of the same name reuses it with createNew false. Detach removes and
 * closes the block, and destroy closes all of them.
 */
package com.quarevio.sdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Watches USB attach and detach, asks for the USB permission and opens the device, then reports
 * each step to its OnDeviceConnectListener. Open devices are kept as UsbControlBlocks by device
 * name, so a device that is still open after unregister() is handed back with createNew false.
 */
public class PsDeviceMonitor {
    private static final String TAG = "PsDeviceMonitor";
    private static final String ACTION_USB_PERMISSION = "com.quarevio.sdk.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        /**
         * The int results of these listener methods are ignored by the monitor.
         */
        int onAttach(UsbDevice device);

        int onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onDettach(UsbDevice device);

        void onCancel(UsbDevice device);
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    private final Map<String, UsbControlBlock> mCtrlBlocks = new HashMap<String, UsbControlBlock>();
    private boolean mRegistered = false;

    public PsDeviceMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mListener = listener;
    }

    /**
     * Listens for attach, detach and the permission answer, then reports the devices that are
     * already attached through onAttach.
     */
    public synchronized void register() {
        if (mRegistered) {
            return;
        }
        // The custom permission action shares one filter with the two system actions, so a single
        // receiver handles all three.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a receiver must declare whether it is exported; it must be exported
            // because attach, detach and the permission answer are sent by the system.
            mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mUsbReceiver, filter);
        }
        mRegistered = true;
        // Devices plugged in before register() get no attach broadcast, so they are reported here,
        // once the receiver is in place.
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            mListener.onAttach(device);
        }
    }

    /**
     * Stops listening; open devices stay open.
     */
    public synchronized void unregister() {
        if (mRegistered) {
            // The flag guards this because unregistering a receiver that is not registered throws.
            mContext.unregisterReceiver(mUsbReceiver);
            mRegistered = false;
        }
    }

    /**
     * Stops listening and closes every open device.
     */
    public synchronized void destroy() {
        unregister();
        // Iterates over a copy of the values and then clears the map, so no closed block stays
        // reachable.
        for (UsbControlBlock ctrlBlock : new ArrayList<UsbControlBlock>(mCtrlBlocks.values())) {
            ctrlBlock.close();
        }
        mCtrlBlocks.clear();
    }

    /**
     * Connects the device when the permission is held, otherwise asks for it.
     * @return true when the connect or the request went out
     */
    public boolean requestPermission(UsbDevice device) {
        if (device == null) {
            return false;
        }
        if (mUsbManager.hasPermission(device)) {
            // With permission already held, the connect happens at once on the caller's thread,
            // and the result tells whether the device opened.
            return processConnect(device);
        }
        try {
            // setPackage makes the permission broadcast explicit, so it reaches only this app's
            // receiver.
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
            // FLAG_MUTABLE lets UsbManager add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the
            // intent, and the receiver reads both.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE);
            mUsbManager.requestPermission(device, permissionIntent);
            // true only means the request was sent; the user's answer arrives later as a
            // broadcast.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "requestPermission failed: " + e);
            return false;
        }
    }

    private boolean processConnect(UsbDevice device) {
        // Keyed by getDeviceName(), so a device that comes back under a different name gets a new
        // block rather than the old one.
        UsbControlBlock ctrlBlock = mCtrlBlocks.get(device.getDeviceName());
        boolean createNew = ctrlBlock == null;
        if (createNew) {
            UsbDeviceConnection connection = mUsbManager.openDevice(device);
            // openDevice gives null when the device cannot be opened; nothing is stored and the
            // listener is not called.
            if (connection == null) {
                Log.e(TAG, "openDevice failed: " + device.getDeviceName());
                return false;
            }
            ctrlBlock = new UsbControlBlock(device, connection);
            mCtrlBlocks.put(device.getDeviceName(), ctrlBlock);
        }
        mListener.onConnect(device, ctrlBlock, createNew);
        return true;
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a device extra are dropped.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // A missing granted extra counts as a refusal.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    processConnect(device);
                } else {
                    mListener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mListener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Removed first, so a reattach opens a fresh connection; onDisconnect runs before
                // close so the listener can still use the descriptor, and onDettach follows
                // whether or not the device was open.
                UsbControlBlock ctrlBlock = mCtrlBlocks.remove(device.getDeviceName());
                if (ctrlBlock != null) {
                    mListener.onDisconnect(device, ctrlBlock);
                    ctrlBlock.close();
                }
                mListener.onDettach(device);
            }
        }
    };

    /**
     * An opened USB device: what the native driver needs to talk to it.
     */
    public static final class UsbControlBlock {
        private final UsbDevice mDevice;
        /**
         * Not final because close() nulls it, after which getFileDescriptor() returns -1.
         */
        private UsbDeviceConnection mConnection;

        UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            mDevice = device;
            mConnection = connection;
        }

        public UsbDevice getDevice() {
            return mDevice;
        }

        public synchronized int getFileDescriptor() {
            return mConnection != null ? mConnection.getFileDescriptor() : -1;
        }

        public synchronized void close() {
            // Calls after the first close do nothing.
            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
            }
        }
    }
}
