package com.valdanix.netty.bean;

/**
 * 连接管理器
 */
public class ConnectionManagerImpl {
}
