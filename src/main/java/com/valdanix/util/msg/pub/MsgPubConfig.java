/*
 * Builds the device management service once at startup from the ZooKeeper connect string property
 * and exposes it; getDms returns null until init has run.
 */
package com.valdanix.util.msg.pub;

import com.valdanix.dms.DMS;
import com.valdanix.dms.IDeviceManageService;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MsgPubConfig {

	@Value("${zookeeper.connectString}")
	private String zkConnectString;

	private IDeviceManageService dms;

	@PostConstruct
	public void init() {
		dms = DMS.getService(zkConnectString);
	}

	public IDeviceManageService getDms() {
		return dms;
	}
}
