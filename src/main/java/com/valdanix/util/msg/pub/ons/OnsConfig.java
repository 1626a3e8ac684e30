/*
 * Binds the ons.* properties that pick and configure the publish service. Every field is an @Value
 * placeholder with no default, so a missing property stops the application context from starting.
 * The getters only hand back the bound values.
 */
package com.valdanix.util.msg.pub.ons;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * ONS settings shared by the three publish services, from ons.* properties.
 */
@Configuration
public class OnsConfig {

    /** 发布服务的Bean名称: OnsHttpPublishServiceImpl, OnsTcpPublishServiceImpl or OnsMqttPublishServiceImpl */
    @Value("${ons.publishServiceBeanName}")
    private String publishServiceBeanName;

    /**
     * The producer id doubles as the producer group handed to IProducerConfig.
     */
    @Value("${ons.producerId}")
    private String producerId;

    @Value("${ons.topic}")
    private String topic;

    @Value("${ons.accessKey}")
    private String accessKey;

    @Value("${ons.secretKey}")
    private String secretKey;

    public String getPublishServiceBeanName() {
        return publishServiceBeanName;
    }

    public String getProducerId() {
        return producerId;
    }

    public String getTopic() {
        return topic;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
