/*
 * Shared base for the three publish tests. A subclass's static property-source method calls
 * startZooKeeper. That starts a TestingServer, registers its connect string and the publish
 * service bean name, and seeds an owner znode for each of five device keys, which is how routing
 * finds device owners. DeviceMsg builds IMsg messages to hand to MsgProvider. putTwoVehicles and
 * assertBothPublishServicesSent give every subclass the same two-vehicle check against the log
 * lines of threads PubServ-1 and PubServ-2.
 */
package com.valdanix.util.msg.pub;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdanix.das.msg.IMsg;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.test.context.DynamicPropertyRegistry;

/**
 * ZooKeeper with device owners for the DMS stand-in, and device messages as MsgProvider's callers hand them in.
 */
abstract class PublishTestSupport {
    static TestingServer zooKeeper;

    @Autowired
    MsgProvider msgProvider;

    static void startZooKeeper(DynamicPropertyRegistry registry, String publishServiceBeanName) throws Exception {
        // true starts the server right away, so its connect string is usable immediately.
        zooKeeper = new TestingServer(true);
        registry.add("zookeeper.connectString", zooKeeper::getConnectString);
        registry.add("ons.publishServiceBeanName", () -> publishServiceBeanName);
        // A throwaway client with a no-op watcher, only for seeding, closed when the block ends.
        try (ZooKeeper client = new ZooKeeper(zooKeeper.getConnectString(), 30000, event -> {
        })) {
            // Each key is device type plus device id, the same five keys the HTTP test expects to
            // see published.
            for (String device : new String[] {"vehic1001", "et1001002", "badge3003", "vehic1002", "vehic车辆一号"}) {
                String path = "/dms/device/" + device + "/owner";
                // ZooKeeper's create makes no parent nodes, so each missing ancestor is created
                // first. From the second device on, only the device node is new.
                for (String node : new String[] {"/dms", "/dms/device", "/dms/device/" + device}) {
                    if (client.exists(node, false) == null) {
                        client.create(node, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                    }
                }
                // The owner value is "owner-" plus the key, in UTF-8.
                client.create(path, ("owner-" + device).getBytes(StandardCharsets.UTF_8), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }
        }
    }

    static void stopZooKeeper() throws Exception {
        zooKeeper.close();
    }

    public static class DeviceMsg implements IMsg {
        private final String sourceDeviceType;
        private final String sourceDeviceId;
        private final String msgCode;
        /**
         * May be null. The HTTP test uses 0 and 1 to pick or drop badge messages.
         */
        private final Integer tag;
        /**
         * A mutable copy, so a test can add dataContent. Every message starts with lng 120.1.
         */
        private final Map<String, Object> params = new HashMap<>(Map.of("lng", 120.1));

        public DeviceMsg(String sourceDeviceType, String sourceDeviceId, String msgCode, Integer tag) {
            this.sourceDeviceType = sourceDeviceType;
            this.sourceDeviceId = sourceDeviceId;
            this.msgCode = msgCode;
            this.tag = tag;
        }

        public String getSourceDeviceType() {
            return sourceDeviceType;
        }

        public String getSourceDeviceId() {
            return sourceDeviceId;
        }

        public String getMsgCode() {
            return msgCode;
        }

        public Object getTag() {
            return tag;
        }

        public Map<String, Object> getParams() {
            return params;
        }
    }

    /**
     * Two devices whose seeds differ (vehic1001: 1, vehic1002: 0), so both publish services send.
     */
    void putTwoVehicles() {
        // Both use msgCode 33, which the TCP test checks in the body.
        msgProvider.putToQueue(new DeviceMsg("vehic", "1001", "33", null));
        msgProvider.putToQueue(new DeviceMsg("vehic", "1002", "33", null));
    }

    static void assertBothPublishServicesSent(CapturedOutput output) {
        // Each of PubServ-1 and PubServ-2 must have logged "publish end" for one of the two
        // vehicle keys.
        assertThat(output.getOut()).containsPattern("PubServ-1\\].*publish end: key\\[vehic100[12]\\]")
                .containsPattern("PubServ-2\\].*publish end: key\\[vehic100[12]\\]");
    }
}
