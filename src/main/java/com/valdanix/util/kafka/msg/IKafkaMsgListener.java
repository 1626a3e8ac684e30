/*
 * Callback contract that receives a batch of KafkaMsg objects, or is told of an error.
 */
package com.valdanix.util.kafka.msg;

import java.util.List;

public interface IKafkaMsgListener {
    public boolean onProcessAndConfirm(List<KafkaMsg> msgs);
    public void onFaild(Throwable error);
}
