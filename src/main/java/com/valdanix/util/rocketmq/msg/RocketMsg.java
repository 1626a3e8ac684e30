/*
 * A message to publish: the topic is fixed at construction, and the rest is set afterwards. Every
 * RocketMQUtil producer reads the content.
 */
package com.valdanix.util.rocketmq.msg;

public class RocketMsg {
    /**
     * Final and required. The MQTT producer also uses it as the prefix of a point-to-point topic.
     */
    private final String topic;
    private String tags;
    /**
     * The TCP producer sends this as the message keys, and the HTTP producer as the message key.
     */
    private String keys;
    /**
     * Stays null until set. Every producer calls getBytes on it, so it must be set before a send.
     */
    private String content;
    /** MQTT only: the client the message is addressed to */
    private String targetClientId;

    public RocketMsg(String topic) {
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTargetClientId() {
        return targetClientId;
    }

    public void setTargetClientId(String targetClientId) {
        this.targetClientId = targetClientId;
    }
}
