/*
 * Stand-in for the device management system (DMS), which is outside this program.
 */
package com.valdanix.dms;

public interface IDeviceManageService {

    /**
     * The id of the device's owner, or null when the device has none.
     */
    String getOwnerIdByDeviceId(String deviceId);
}
