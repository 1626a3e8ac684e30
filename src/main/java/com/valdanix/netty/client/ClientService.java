package com.valdanix.netty.client;

import com.valdanix.netty.bean.ChannelCache;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 客户端发送服务: 无缓存连接时新建客户端, 否则复用已有通道发送
 */
@Service
public class ClientService implements ConnectionManager {
    private static Logger LOG = LoggerFactory.getLogger(ClientService.class);

    private String sourceId;
    private String hostname;
    private int port;
    private MsgReceivedService msgReceivedService;
    @Autowired
    private SimpleClient simpleClient;
    @Autowired
    private ChannelCache channelCache;

    /**
     * Stores the target in a manager of this call's own, so a new client and its handler read
     * this call's sourceId, address and receiver while other calls run.
     */
    public void send(String sourceId, String hostname, int port, byte[] bytes, MsgReceivedService msgReceivedService) throws Exception {
        ClientService call = new ClientService();
        call.sourceId = sourceId;
        call.hostname = hostname;
        call.port = port;
        call.msgReceivedService = msgReceivedService;
        call.channelCache = channelCache;
        if(!getChannelCache().containsKey(sourceId)) {
            // Blocks until the new connection closes; the bytes go out from the handler's
            // channelActive, not here. A failed connect throws to the caller.
            simpleClient.start(call,bytes);
            return;
        }
        Channel channel = getChannelCache().get(sourceId);
        // A cached but inactive or null channel drops the bytes silently, with no reconnect.
        if(channel != null && channel.isActive()) {
            System.out.println("channel:" + channel.toString());
            ByteBuf byteBuf = Unpooled.wrappedBuffer(bytes);
            channel.writeAndFlush(byteBuf);
        }
    }

    @Override
    public String getSourceId() {
        return sourceId;
    }

    @Override
    public InetSocketAddress getTargetServiceAddr() {
        // Built fresh on each call from the values passed to send.
        return new InetSocketAddress(hostname, port);
    }


    @Override
    public MsgReceivedService getMsgReceivedService() {
        return msgReceivedService;
    }


    @Override
    public ChannelCache getChannelCache() {
        return channelCache;
    }
}
