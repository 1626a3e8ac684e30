/*
 * Holds the ONS MQTT settings that Spring binds from the ons.mqtt properties; the MQTT publisher
 * builds its factory from the endpoint and clientId1, and addresses each message to clientId2.
 */
package com.valdanix.util.msg.pub.ons.mqtt;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MqttConfig {

    @Value("${ons.mqtt.serverEndpoint}")
    private String serverEndpoint;

    /** 生产者建连使用的ClientID。 */
    @Value("${ons.mqtt.clientId1}")
    private String clientId1;

    /** 消息投递的目标ClientID。 */
    @Value("${ons.mqtt.clientId2}")
    private String clientId2;

    public String getServerEndpoint() {
        return serverEndpoint;
    }

    public String getClientId1() {
        return clientId1;
    }

    public String getClientId2() {
        return clientId2;
    }
}
