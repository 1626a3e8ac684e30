package com.valdanix.netty.util;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

/**
 * Keeps the client id as an attribute of its channel.
 */
public class NettyUtil {
    /**
     * valueOf returns the same key for the same name, so any code that uses "clientId" reads and
     * writes this attribute.
     */
    private static final AttributeKey<String> CLIENT_ID = AttributeKey.valueOf("clientId");

    public static void setClientId(Channel channel, String clientId) {
        channel.attr(CLIENT_ID).set(clientId);
    }

    public static String getClientId(Channel channel) {
        return channel.attr(CLIENT_ID).get();
    }
}
