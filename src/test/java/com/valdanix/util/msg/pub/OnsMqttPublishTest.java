/*
 * Publishes device messages over MQTT and receives them with a separate Paho client. The client is
 * subscribed to the point-to-point topic of the configured second client id on the broker named by
 * ons.mqtt.serverEndpoint. Only ZooKeeper is started by the test. After two vehicle messages are
 * queued, both bodies must arrive and both publishing threads must log.
 */
package com.valdanix.util.msg.pub;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.valdanix.util.msg.pub.ons.mqtt.OnsMqttPublishServiceImpl;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Publishing over MQTT to the machine's Mosquitto (ons.mqtt.serverEndpoint).
 */
@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class OnsMqttPublishTest extends PublishTestSupport {

    @DynamicPropertySource
    static void hosts(DynamicPropertyRegistry registry) throws Exception {
        // Only ZooKeeper and the bean choice are set here, since the MQTT broker address comes
        // from configuration.
        startZooKeeper(registry, OnsMqttPublishServiceImpl.BEAN_NAME);
    }

    @AfterAll
    static void stop() throws Exception {
        stopZooKeeper();
    }

    @Value("${ons.mqtt.serverEndpoint}")
    private String serverEndpoint;
    /**
     * Built from the same properties, so it names the topic messages are sent to for clientId2.
     */
    @Value("${ons.topic}/p2p/${ons.mqtt.clientId2}")
    private String p2pTopic;

    @Test
    void messagesReachTheTargetClientsTopic(CapturedOutput output) throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // The nanoTime suffix makes the client id unique. MQTT brokers disconnect an existing
        // session when a new one connects with the same client id.
        MqttClient receiver = new MqttClient(serverEndpoint, "test-receiver-" + System.nanoTime(), new MemoryPersistence());
        receiver.connect();
        try {
            // Subscribes at QoS 1 before anything is queued, so neither message is sent before the
            // subscription exists.
            receiver.subscribe(p2pTopic, 1, (topic, message) -> received.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
            putTwoVehicles();
            // Exactly two bodies are expected, one per vehicle.
            await().until(() -> received.size() == 2);
            assertThat(received).anyMatch(body -> body.contains("\"sourceDeviceId\":\"1001\""))
                    .anyMatch(body -> body.contains("\"sourceDeviceId\":\"1002\""));
            await().untilAsserted(() -> assertBothPublishServicesSent(output));
        } finally {
            // Runs in finally so the broker connection is released even when an assertion fails.
            receiver.disconnect();
            receiver.close();
        }
    }
}
