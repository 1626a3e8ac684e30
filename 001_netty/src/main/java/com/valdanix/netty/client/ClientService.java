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
     * Stores the target in shared fields before connecting, so a new client reads sourceId,
     * address and receiver from this bean; concurrent calls overwrite each other's values.
     */
    public void send(String sourceId, String hostname, int port, byte[] bytes, MsgReceivedService msgReceivedService) throws Exception {
        this.sourceId = sourceId;
        this.hostname = hostname;
        this.port = port;
        this.msgReceivedService = msgReceivedService;
        if(!getChannelCache().containsKey(sourceId)) {
            // Blocks until the new connection closes; the bytes go out from the handler's
            // channelActive, not here.
            simpleClient.start(this,bytes);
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
        // Built fresh on each call from the last values passed to send.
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
