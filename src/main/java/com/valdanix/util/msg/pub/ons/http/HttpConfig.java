/*
 * Holds the ONS HTTP address from the ons.http.addr property, used to build the HTTP publisher's
 * factory.
 */
package com.valdanix.util.msg.pub.ons.http;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * HTTP协议接入ONS服务配置
 * 
 */
@Configuration
public class HttpConfig {

	@Value("${ons.http.addr}")
	private String httpAddr;

	public String getHttpAddr() {
		return httpAddr;
	}
}
