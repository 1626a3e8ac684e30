package com.valdanix.util.kafka;

import com.valdanix.util.kafka.msg.KafkaMsg;

import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * Both send variants return a Future for the broker's record metadata; the callback variant also
 * notifies the given Callback when the send completes.
 */
public interface IProducer extends IService {
    /**
     * 发送消息
     * @param msg
     * @return
     */
    Future<RecordMetadata> send(KafkaMsg msg);

    /**
     * 发送消息 异步回调
     * @param msg
     * @param callback
     * @return
     */
    Future<RecordMetadata> send(KafkaMsg msg,Callback callback);
}
