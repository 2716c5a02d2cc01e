/*
 * Callback that reports an upgrade status code together with a percentage.
 */
package com.quarevio.sdk;

public interface IUpgradeStatusCallback {
    void onUpgradeStatus(int status, int percent);
}
