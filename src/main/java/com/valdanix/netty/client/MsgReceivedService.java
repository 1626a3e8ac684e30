/*
 * Receives bytes read from a client channel, along with its source id.
 */
package com.valdanix.netty.client;

/**
 * 消息处理服务
 */
public interface MsgReceivedService {
    void msgReceived(String sourceId, byte[] msg);
}
