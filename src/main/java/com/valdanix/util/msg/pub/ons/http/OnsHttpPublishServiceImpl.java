/*
 * Publisher that reaches ONS over HTTP. It builds its factory from the access key, the secret key
 * and the HTTP address, and turns each message into a RocketMsg whose body is the serialized
 * message.
 */
package com.valdanix.util.msg.pub.ons.http;

import com.valdanix.das.msg.IMsg;
import com.valdanix.util.msg.pub.ons.OnsAbstractPublishServiceImpl;
import com.valdanix.util.msg.pub.ons.OnsConfig;
import com.valdanix.util.rocketmq.IFactory;
import com.valdanix.util.rocketmq.RocketMQUtil;
import com.valdanix.util.rocketmq.Util;
import com.valdanix.util.rocketmq.msg.RocketMsg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * 异步发布服务类
 * 
 */
@Scope("prototype")
@Service(OnsHttpPublishServiceImpl.BEAN_NAME)
public class OnsHttpPublishServiceImpl extends OnsAbstractPublishServiceImpl {

	public static final String BEAN_NAME = "OnsHttpPublishServiceImpl";

	private static Logger logger = LoggerFactory
			.getLogger(OnsHttpPublishServiceImpl.class);

	/**
	 * A separate field, since the base class's onsConfig is private.
	 */
	@Autowired
	private OnsConfig onsConfig;

	@Autowired
	private HttpConfig httpConfig;


	@Override
	protected IFactory getFactory() {
		// Called once from the base init, so the credentials and address are read at that moment.
		return RocketMQUtil.createOnsHttpFactory(onsConfig.getAccessKey(),
				onsConfig.getSecretKey(), httpConfig.getHttpAddr());
	}

	@Override
	protected RocketMsg getRocketMsg(IMsg msg, String topic, String tags,
			String key) {
		RocketMsg rocketMsg = new RocketMsg(topic);
		rocketMsg.setTags(tags);
		rocketMsg.setKeys(key);
		// The body is the whole IMsg, including the dataContent list MsgProvider put in its
		// params, turned into a string by Util.pojo2String.
		rocketMsg.setContent(Util.pojo2String(msg));
		return rocketMsg;
	}
}
