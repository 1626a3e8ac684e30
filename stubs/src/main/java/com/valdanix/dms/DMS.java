/*
 * Stand-in for the device management system (DMS), which is outside this program: owners are read
 * from ZooKeeper, one znode per device, /dms/device/<deviceId>/owner, holding the owner id (UTF-8).
 */
package com.valdanix.dms;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;

public class DMS implements IDeviceManageService {
    private static final int SESSION_TIMEOUT_MS = 30000;

    private final String connectString;
    private ZooKeeper zooKeeper;

    private DMS(String connectString) {
        this.connectString = connectString;
    }

    public static IDeviceManageService getService(String connectString) {
        return new DMS(connectString);
    }

    @Override
    public String getOwnerIdByDeviceId(String deviceId) {
        try {
            byte[] owner = zooKeeper().getData("/dms/device/" + deviceId + "/owner", false, null);
            return owner == null ? null : new String(owner, StandardCharsets.UTF_8);
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (KeeperException | IOException e) {
            throw new IllegalStateException("read owner of " + deviceId + " failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("read owner of " + deviceId + " interrupted", e);
        }
    }

    /**
     * Connects on first use, so the program starts without ZooKeeper.
     */
    private synchronized ZooKeeper zooKeeper() throws IOException {
        if (zooKeeper == null || !zooKeeper.getState().isAlive()) {
            zooKeeper = new ZooKeeper(connectString, SESSION_TIMEOUT_MS, event -> {
            });
        }
        return zooKeeper;
    }
}
