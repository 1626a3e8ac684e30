/*
 * Binds the ons.tcp.addr property, which the TCP publisher passes to RocketMQUtil to build its
 * factory.
 */
package com.valdanix.util.msg.pub.ons.tcp;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TcpConfig {

    @Value("${ons.tcp.addr}")
    private String tcpAddr;

    public String getTcpAddr() {
        return tcpAddr;
    }
}
