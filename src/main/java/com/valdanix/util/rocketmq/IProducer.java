package com.valdanix.util.rocketmq;

import com.valdanix.util.rocketmq.msg.RocketMsg;

/**
 * There is a single method, so the factories return lambdas as producers.
 */
public interface IProducer {

    /**
     * Returns once the broker has the message; throws when it has not taken it.
     */
    void syncSend(RocketMsg msg) throws Exception;
}
