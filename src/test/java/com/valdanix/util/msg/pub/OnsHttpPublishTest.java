/*
 * Publishes routed device messages over ONS HTTP to an OnsHttpServer started inside the test. The
 * static property-source method starts ZooKeeper with device owners and the HTTP server, and
 * selects the HTTP publish service bean by name, before the Spring context starts. Messages go in
 * through MsgProvider's queue. The test waits until the server holds the five messages that should
 * pass routing, then checks each one's topic, tag, key and body, and that both publishing threads
 * logged.
 */
package com.valdanix.util.msg.pub;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.valdanix.stubs.ons.OnsHttpServer;
import com.valdanix.util.msg.pub.ons.http.OnsHttpPublishServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class OnsHttpPublishTest extends PublishTestSupport {
    static OnsHttpServer ons;

    @DynamicPropertySource
    static void hosts(DynamicPropertyRegistry registry) throws Exception {
        // Makes the context use the HTTP publish service.
        startZooKeeper(registry, OnsHttpPublishServiceImpl.BEAN_NAME);
        ons = new OnsHttpServer(0);
        ons.start();
        registry.add("ons.http.addr", () -> "http://127.0.0.1:" + ons.getPort());
    }

    @AfterAll
    static void stop() throws Exception {
        ons.stop();
        stopZooKeeper();
    }

    @Test
    void routedMessagesArePublishedOverHttp(CapturedOutput output) {
        // dropped: no owner; an owner but no business type
        msgProvider.putToQueue(new DeviceMsg("vehic", "9999", "33", null));
        // Three messages should be dropped: device 9999 has no owner znode, while vehic1001 with
        // code 34 and badge3003 with tag 1 have owners.
        msgProvider.putToQueue(new DeviceMsg("vehic", "1001", "34", null));
        msgProvider.putToQueue(new DeviceMsg("badge", "3003", "1", 1));
        // vehicleGps (any case) and personGps (tag = STAFF_GPS's ordinal)
        msgProvider.putToQueue(new DeviceMsg("et100", "1002", "22", null));
        DeviceMsg person = new DeviceMsg("badge", "3003", "1", 0);
        // Only the person message gets its own dataContent. The other messages keep DeviceMsg's
        // default lng 120.1, which the body checks below tell apart.
        person.getParams().put("dataContent", List.of(Map.of("lat", 30.2)));
        msgProvider.putToQueue(person);
        putTwoVehicles();
        msgProvider.putToQueue(new DeviceMsg("vehic", "车辆一号", "33", null)); // UTF-8 bytes sum to -307

        // Five of the eight messages should pass routing.
        await().until(() -> ons.getReceived().size() >= 5);
        await().untilAsserted(() -> assertBothPublishServicesSent(output));
        List<String> keys = new ArrayList<>();
        for (OnsHttpServer.Received received : ons.getReceived()) {
            assertThat(received.topic).isEqualTo("device_gps");
            assertThat(received.tag).isEqualTo("tags");
            // Strips the KEYS:…| wrapper. The result equals the bare key only if the properties
            // string contains nothing else, so any extra property fails the key comparison below.
            keys.add(received.properties.replaceAll("KEYS:([^|]*)\\|", "$1"));
            if (received.body.contains("\"sourceDeviceType\":\"badge\"")) {
                assertThat(received.body).contains("\"dataContent\":[{\"lat\":30.2}]");
            } else {
                assertThat(received.body).contains("\"dataContent\":[{\"lng\":120.1}]");
            }
        }
        // Each key is device type plus device id, including the multi-byte UTF-8 id.
        assertThat(keys).containsExactlyInAnyOrder("et1001002", "badge3003", "vehic1001", "vehic1002", "vehic车辆一号");
    }
}
