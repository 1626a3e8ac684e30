/*
 * Checks ClientService against a one-connection local TCP server that echoes each read prefixed
 * with "ack:". A first send to dev-1 opens a connection and caches its channel under "dev-1". A
 * second send reuses that channel, and the server still sees one socket. A send to a refused port
 * fails without disturbing dev-1. A server-initiated message still reaches dev-1's receiver.
 * Closing the socket from the server side removes dev-1 from ChannelCache.
 */
package com.valdanix.netty;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import com.valdanix.netty.bean.ChannelCache;
import com.valdanix.netty.client.ClientService;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ClientServiceTest {
    @Autowired
    private ClientService clientService;
    @Autowired
    private ChannelCache channelCache;

    @Test
    void sendOpensReusesAndForgetsTheConnection() throws Exception {
        // Copy-on-write lists, because the server task, Netty threads and the test thread all
        // touch them.
        List<Socket> connections = new CopyOnWriteArrayList<>();
        List<String> serverGot = new CopyOnWriteArrayList<>();
        List<String> clientGot = new CopyOnWriteArrayList<>();
        // Port 0 lets the OS pick a free port, read back through getLocalPort.
        try (ServerSocket server = new ServerSocket(0)) {
            // a server that answers each read with "ack:" and what it read
            CompletableFuture.runAsync(() -> {
                try (Socket socket = server.accept()) {
                    connections.add(socket);
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[256];
                    // The loop ends when read returns -1, which happens once the client closes or
                    // connections.get(0) is closed.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        String text = new String(buffer, 0, n, StandardCharsets.UTF_8);
                        serverGot.add(text);
                        socket.getOutputStream().write(("ack:" + text).getBytes(StandardCharsets.UTF_8));
                    }
                } catch (Exception ignored) {
                }
            });
            // The first send runs off the test thread. first.get() later waits for it and rethrows
            // any failure wrapped by the helper.
            CompletableFuture<Void> first = CompletableFuture.runAsync(() -> send("hello", clientGot, server.getLocalPort()));
            // The receiver gets the source id with the reply bytes, so the echo of "hello" shows
            // up as "dev-1:ack:hello".
            await().until(() -> clientGot.contains("dev-1:ack:hello"));
            assertThat(channelCache.containsKey("dev-1")).isTrue();

            send("again", clientGot, server.getLocalPort());
            await().until(() -> clientGot.contains("dev-1:ack:again"));
            // A single accepted socket proves the second send reused the cached channel. The
            // server accepts only once, so a new connection would never be answered.
            assertThat(connections).hasSize(1);
            // Each send awaits its reply first, so the two payloads arrive as separate reads with
            // no framing added.
            assertThat(serverGot).containsExactly("hello", "again");

            // a refused connection fails its send, and dev-1's replies still reach dev-1's receiver
            assertThatThrownBy(() -> clientService.send("dev-2", "127.0.0.1", 1, new byte[1], (id, msg) -> { }))
                    .isInstanceOf(ConnectException.class);
            connections.get(0).getOutputStream().write("bye".getBytes(StandardCharsets.UTF_8));
            // "bye" was never requested, yet it is delivered under dev-1, so replies go to the
            // receiver bound to the channel.
            await().until(() -> clientGot.contains("dev-1:bye"));

            connections.get(0).close();
            first.get();
            // Removal happens on a Netty thread after the close, hence the await rather than an
            // immediate check.
            await().until(() -> !channelCache.containsKey("dev-1"));
        }
    }

    private void send(String text, List<String> received, int port) {
        try {
            clientService.send("dev-1", "127.0.0.1", port, text.getBytes(StandardCharsets.UTF_8),
                    (sourceId, msg) -> received.add(sourceId + ":" + new String(msg, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
