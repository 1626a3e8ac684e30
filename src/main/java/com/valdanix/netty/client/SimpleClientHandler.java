/*
 * Drives one client connection from activation to close. On activation it tags the channel with
 * the manager's source id and caches the channel under that id, so later sends can reuse it. It
 * then writes the payload it was built with. Inbound bytes go to the manager's receiver with the
 * tagged id, and on close the cache entry for that id is removed.
 */
package com.valdanix.netty.client;

import com.valdanix.netty.util.NettyUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端消息处理器
 */
public class SimpleClientHandler extends SimpleChannelInboundHandler<ByteBuf> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleClientHandler.class);

    private ConnectionManager connectionManager;
    private byte[] bytes;

    public SimpleClientHandler(ConnectionManager connectionManager, byte[] bytes) {
        this.connectionManager = connectionManager;
        this.bytes = bytes;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.info("client channelActive");
        String sourceId = connectionManager.getSourceId();
        Channel channel = ctx.channel();
        NettyUtil.setClientId(channel, sourceId);
        // With the channel cached, ClientService.send writes to it directly instead of opening
        // another connection.
        connectionManager.getChannelCache().put(sourceId, channel);
        // wrappedBuffer wraps the array without copying it, and Netty releases the buffer once it
        // is written.
        ByteBuf byteBuf = Unpooled.wrappedBuffer(bytes);
        ctx.writeAndFlush(byteBuf);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
        LOGGER.info("client channelRead0: {}", ByteBufUtil.hexDump(msg));
        // Reads the id from the channel, the key it was cached under.
        connectionManager.getMsgReceivedService().msgReceived(NettyUtil.getClientId(ctx.channel()), ByteBufUtil.getBytes(msg));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        LOGGER.info("client exceptionCaught");
        cause.printStackTrace();
        // Closing ends the closeFuture wait in SimpleClient.start and triggers the cleanup in
        // channelInactive.
        ctx.close();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.info("client channelInactive");
        connectionManager.getChannelCache().remove(NettyUtil.getClientId(ctx.channel()));
        super.channelInactive(ctx);
    }
}
