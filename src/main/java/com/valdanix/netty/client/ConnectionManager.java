/*
 * Supplies a client connection's source id, target address, message receiver and shared channel
 * cache.
 */
package com.valdanix.netty.client;

import com.valdanix.netty.bean.ChannelCache;

import java.net.InetSocketAddress;

/**
 * 连接管理器
 */
public interface ConnectionManager {

    String getSourceId();

    InetSocketAddress getTargetServiceAddr();

    MsgReceivedService getMsgReceivedService();

    ChannelCache getChannelCache();

}
