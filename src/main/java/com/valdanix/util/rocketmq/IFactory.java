package com.valdanix.util.rocketmq;

/**
 * Makes producers of one transport.
 */
public interface IFactory {

    /**
     * Each call returns a separate producer. The TCP transport also starts it here.
     */
    IProducer createProducer(IProducerConfig config);
}
