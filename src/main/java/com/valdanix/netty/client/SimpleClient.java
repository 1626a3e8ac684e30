/*
 * Opens one TCP connection per start call and blocks the caller until that connection closes. Each
 * call builds its own NIO event loop group and connects to the address the ConnectionManager
 * supplies. It installs a SimpleClientHandler carrying the manager and the payload, and the
 * handler sends the bytes once the channel is active. The group is shut down in finally, whether
 * the connect fails or the channel closes.
 */
package com.valdanix.netty.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 客户端
 */
@Service
public class SimpleClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleClient.class);

    public void start(ConnectionManager connectionManager, byte[] bytes) throws Exception {
        // The group belongs to this call, so its threads live only as long as this one connection.
        EventLoopGroup group = new NioEventLoopGroup();
        try {
            Bootstrap b = new Bootstrap();
            b.group(group)
                    .channel(NioSocketChannel.class)
                    .option(ChannelOption.SO_KEEPALIVE, true)
                    .remoteAddress(connectionManager.getTargetServiceAddr())
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            LOGGER.info("client channel was registered, configure the ChannelPipeline");
                            ch.pipeline().addLast(new SimpleClientHandler(connectionManager, bytes));
                        }
                    });

            LOGGER.info("client start...");

            // Connect failures surface here; the catch logs and rethrows them to the caller.
            ChannelFuture cf = b.connect().sync();

            LOGGER.info("client connect completed");

            // Blocks here until the channel closes, for example when the handler closes it after
            // an exception.
            cf.channel().closeFuture().sync();

            LOGGER.info("client closed");
        } catch (Exception e) {
            LOGGER.error("create client error: {}", e.getMessage());
            throw e;
        } finally {
            group.shutdownGracefully();
        }
    }
}
