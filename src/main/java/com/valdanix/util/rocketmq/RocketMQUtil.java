/*
 * Builds IFactory lambdas for three transports. Each factory captures its credentials and
 * endpoint, and each createProducer call turns an IProducerConfig into an IProducer. The TCP
 * factory builds and starts one RocketMQ producer per call and checks the send status. The HTTP
 * factory makes one MQClient per call and keeps one MQProducer per topic. The MQTT factory shares
 * one Paho client per endpoint and client id across calls, connecting lazily before each publish.
 * Every send encodes the message content as UTF-8, so content must be set first.
 */
package com.valdanix.util.rocketmq;

import com.aliyun.mq.http.MQClient;
import com.aliyun.mq.http.MQProducer;
import com.aliyun.mq.http.model.TopicMessage;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.acl.common.SessionCredentials;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Factories of producers over the three ONS transports: RocketMQ TCP, ONS HTTP and MQTT.
 */
public class RocketMQUtil {

    /** RocketMQ wants a distinct instance name for each producer of one group in a JVM */
    private static final AtomicInteger INSTANCE_COUNT = new AtomicInteger();

    /** An MQTT client id may hold one connection only, so producers of one client id share it */
    private static final Map<String, MqttClient> MQTT_CLIENTS = new ConcurrentHashMap<>();

    /**
     * Each created producer starts at once and stays running. A start failure surfaces as
     * IllegalStateException from createProducer rather than from a later send.
     */
    public static IFactory createOnsTcpFactory(String accessKey, String secretKey, String addr) {
        return config -> {
            DefaultMQProducer producer = new DefaultMQProducer(config.getProducerId(),
                    new AclClientRPCHook(new SessionCredentials(accessKey, secretKey)));
            producer.setNamesrvAddr(addr);
            // Two producers for group "PID_A" are named "PID_A-1" and "PID_A-2". The counter is
            // global, so numbers also keep rising across groups.
            producer.setInstanceName(config.getProducerId() + "-" + INSTANCE_COUNT.incrementAndGet());
            try {
                producer.start();
            } catch (MQClientException e) {
                throw new IllegalStateException("start producer " + config.getProducerId() + " failed", e);
            }
            return msg -> {
                Message message = new Message(msg.getTopic(), msg.getTags(), msg.getKeys(),
                        msg.getContent().getBytes(StandardCharsets.UTF_8));
                // send blocks until the broker answers. Any status other than SEND_OK, such as a
                // flush timeout, becomes an exception, so syncSend returns only on full success.
                SendResult result = producer.send(message);
                if (result.getSendStatus() != SendStatus.SEND_OK) {
                    throw new IllegalStateException("send " + msg.getKeys() + " failed: " + result.getSendStatus());
                }
            };
        };
    }

    public static IFactory createOnsHttpFactory(String accessKey, String secretKey, String httpAddr) {
        return config -> {
            // The client is created when the producer is made, but the per-topic producers are
            // created only on first use.
            MQClient client = new MQClient(httpAddr, accessKey, secretKey);
            Map<String, MQProducer> producers = new ConcurrentHashMap<>();
            return msg -> {
                TopicMessage message = new TopicMessage(msg.getContent().getBytes(StandardCharsets.UTF_8), msg.getTags());
                message.setMessageKey(msg.getKeys());
                // computeIfAbsent gives one cached MQProducer per topic, so sends to "T1" and "T2"
                // through one IProducer use two producers from the same client.
                producers.computeIfAbsent(msg.getTopic(), client::getProducer).publishMessage(message);
            };
        };
    }

    public static IFactory createOnsMqttFactory(String accessKey, String secretKey, String serverEndpoint, String clientId) {
        return config -> {
            // The key joins endpoint and client id, so two factories with the same client id but
            // different endpoints get separate clients.
            MqttClient client = MQTT_CLIENTS.computeIfAbsent(serverEndpoint + "|" + clientId, key -> {
                try {
                    return new MqttClient(serverEndpoint, clientId, new MemoryPersistence());
                } catch (MqttException e) {
                    throw new IllegalStateException("create mqtt client " + clientId + " failed", e);
                }
            });
            // Connect options and the signed password are built per created producer, even though
            // the client underneath may be shared.
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(accessKey);
            options.setPassword(sign(clientId, secretKey).toCharArray());
            return msg -> {
                // With topic "T1" and target "dev7", the message goes to "T1/p2p/dev7". Without a
                // target it goes to "T1" itself.
                String topic = msg.getTargetClientId() == null ? msg.getTopic()
                        : msg.getTopic() + "/p2p/" + msg.getTargetClientId();
                // Locking on the shared client stops two threads from both seeing it disconnected
                // and connecting twice. The publish stays outside the lock.
                synchronized (client) {
                    if (!client.isConnected()) {
                        client.connect(options);
                    }
                }
                // QoS 1: returns once the broker has acknowledged the message
                client.publish(topic, msg.getContent().getBytes(StandardCharsets.UTF_8), 1, false);
            };
        };
    }

    /**
     * The MQTT password: the client id signed with the secret key (HmacSHA1, Base64).
     */
    private static String sign(String text, String secretKey) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Checked failures, such as a missing algorithm or an invalid key, become unchecked,
            // so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
