/*
 * Names the producer group that each IFactory producer is created for.
 */
package com.valdanix.util.rocketmq;

public interface IProducerConfig {

    String getProducerId();
}
