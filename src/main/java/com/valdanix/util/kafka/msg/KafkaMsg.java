package com.valdanix.util.kafka.msg;

/**
 * A message sent or received over Kafka.
 */
public class KafkaMsg {
}
