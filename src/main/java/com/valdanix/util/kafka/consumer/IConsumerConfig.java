/*
 * Connection settings that a Kafka consumer is built from.
 */
package com.valdanix.util.kafka.consumer;

public interface IConsumerConfig {

    String getBootstrapServers();

    String getGroupId();

    String getClientId();
}
