/*
 * Maps a source id to its open Netty channel in one shared ConcurrentHashMap, so client threads
 * and event loops can add, look up and drop channels without extra locking.
 */
package com.valdanix.netty.bean;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 通道缓存: sourceId -> Channel, shared by the client threads and the event loops
 */
@Component
public class ChannelCache {
    /**
     * Neither keys nor channels may be null, because ConcurrentHashMap rejects both. A put
     * replaces any channel already cached under that source id.
     */
    private final Map<String, Channel> channels = new ConcurrentHashMap<>();

    public boolean containsKey(String sourceId) {
        return channels.containsKey(sourceId);
    }

    public Channel get(String sourceId) {
        return channels.get(sourceId);
    }

    public void put(String sourceId, Channel channel) {
        channels.put(sourceId, channel);
    }

    public void remove(String sourceId) {
        channels.remove(sourceId);
    }
}
