/*
 * Publishes over the RocketMQ TCP protocol to a name server and a broker started inside the test.
 * Both use free ports and a fresh temporary store. The device_gps topic route is registered with
 * the name server by hand before the Spring context gets ons.tcp.addr. The test then reads the
 * published messages back with a lite pull consumer and checks their keys, body and the publishing
 * threads' log lines. The broker and the name server shut down after all tests.
 */
package com.valdanix.util.msg.pub;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdanix.util.msg.pub.ons.tcp.OnsTcpPublishServiceImpl;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.client.consumer.DefaultLitePullConsumer;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Publishing over the RocketMQ TCP protocol to a name server and a broker run in the test.
 */
@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class OnsTcpPublishTest extends PublishTestSupport {
    static NamesrvController nameServer;
    static BrokerController broker;
    static String nameServerAddress;

    @DynamicPropertySource
    static void hosts(DynamicPropertyRegistry registry) throws Exception {
        startZooKeeper(registry, OnsTcpPublishServiceImpl.BEAN_NAME);
        // Set before any controller is created, so the name server and broker accept plain,
        // non-TLS connections.
        System.setProperty("tls.server.mode", "disabled");
        // A fresh temporary store per run, so reading from the first offset sees only this run's
        // messages.
        String store = Files.createTempDirectory("rocketmq").toString();
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(store + "/kvConfig.json");
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(freePort(0));
        nameServer = new NamesrvController(namesrvConfig, namesrvNetty);
        // initialize must come before start.
        nameServer.initialize();
        nameServer.start();
        // The name server's port was fixed above, so its address is known without asking the
        // server.
        nameServerAddress = "127.0.0.1:" + namesrvNetty.getListenPort();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("broker-test");
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr(nameServerAddress);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        // the broker listens on its port and on that port - 2
        brokerNetty.setListenPort(freePort(2));
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(store);
        storeConfig.setStorePathCommitLog(store + "/commitlog");
        // Each commit log file is 8 * 1024 * 1024 = 8,388,608 bytes.
        storeConfig.setMappedFileSizeCommitLog(8 * 1024 * 1024);
        // The HA listen port needs its own free port as well.
        storeConfig.setHaListenPort(freePort(0));
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        // initialize returns false when the broker cannot be set up, and the test stops here.
        assertThat(broker.initialize()).isTrue();
        broker.start();
        // the topic's route goes to the name server from here (the broker's own registration leaves it out)
        broker.getTopicConfigManager().updateTopicConfig(new TopicConfig("device_gps", 4, 4, 6));
        // Registered as broker id 0, the master, with the topic table that now includes
        // device_gps.
        nameServer.getRouteInfoManager().registerBroker(brokerConfig.getBrokerClusterName(), broker.getBrokerAddr(),
                brokerConfig.getBrokerName(), 0, broker.getHAServerAddr(), broker.getTopicConfigManager().buildTopicConfigSerializeWrapper(), null, null);
        // The route must exist before the context starts publishing to device_gps.
        assertThat(nameServer.getRouteInfoManager().pickupTopicRouteData("device_gps")).isNotNull();
        registry.add("ons.tcp.addr", () -> nameServerAddress);
    }

    /**
     * Asks the OS for a port by binding port 0 and closing the socket. When alsoFreeBelow is
     * non-zero, the port is returned only if port minus alsoFreeBelow can be bound too. Otherwise
     * it loops with a new port. A result below the valid range also fails to bind and is retried.
     */
    private static int freePort(int alsoFreeBelow) throws Exception {
        while (true) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            if (alsoFreeBelow == 0) {
                return port;
            }
            // The probe socket is closed by try-with-resources before the port is returned,
            // leaving both ports free.
            try (ServerSocket below = new ServerSocket(port - alsoFreeBelow)) {
                return port;
            } catch (Exception taken) {
                // try another
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // The broker is shut down before the name server it registers with.
        broker.shutdown();
        nameServer.shutdown();
        stopZooKeeper();
    }

    @Test
    void messagesReachTheBroker(CapturedOutput output) throws Exception {
        DefaultLitePullConsumer consumer = new DefaultLitePullConsumer("readers");
        consumer.setNamesrvAddr(nameServerAddress);
        // A new group reads from the first offset, so messages published before the consumer gets
        // its queues are still read.
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        // The tag expression "tags" must match the tag the publisher sets.
        consumer.subscribe("device_gps", "tags");
        consumer.start();
        try {
            putTwoVehicles();
            List<MessageExt> received = new ArrayList<>();
            // Up to 60 polls of 500 ms, about 30 seconds, stopping once both messages are in.
            for (int i = 0; i < 60 && received.size() < 2; i++) {
                received.addAll(consumer.poll(500));
            }
            assertThat(received).extracting(MessageExt::getKeys).containsExactlyInAnyOrder("vehic1001", "vehic1002");
            // Either message works here, since both vehicles were sent with msgCode 33.
            assertThat(new String(received.get(0).getBody(), StandardCharsets.UTF_8)).contains("\"msgCode\":\"33\"");
            assertBothPublishServicesSent(output);
        } finally {
            consumer.shutdown();
        }
    }
}
