/*
 * Publishes messages over ONS MQTT by overriding the factory and message hooks of
 * OnsAbstractPublishServiceImpl. Its credentials come from the shared OnsConfig, and its endpoint
 * and both client IDs come from MqttConfig. Prototype scope makes Spring create a separate
 * instance for each lookup or injection.
 */
package com.valdanix.util.msg.pub.ons.mqtt;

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
 * @description: 通过ONS MQTT发布消息
 */
@Service(OnsMqttPublishServiceImpl.BEAN_NAME)
@Scope("prototype")
public class OnsMqttPublishServiceImpl extends OnsAbstractPublishServiceImpl {

    private static Logger logger = LoggerFactory.getLogger(OnsMqttPublishServiceImpl.class);

    public final static String BEAN_NAME = "OnsMqttPublishServiceImpl";

    @Autowired
    private OnsConfig onsConfig;

    @Autowired
    private MqttConfig mqttConfig;

    @Override
    protected IFactory getFactory() {
        // The access and secret keys are shared with the TCP publisher, and clientId1 is the
        // producer's own connection ID.
        return RocketMQUtil.createOnsMqttFactory(onsConfig.getAccessKey(), onsConfig.getSecretKey(),
				mqttConfig.getServerEndpoint(), mqttConfig.getClientId1());
    }

    @Override
    protected RocketMsg getRocketMsg(IMsg iMsg, String topic, String tag, String key) {
        RocketMsg rocketMsg = new RocketMsg(topic);
        rocketMsg.setTags(tag);
        rocketMsg.setKeys(key);
        rocketMsg.setContent(Util.pojo2String(iMsg));
        // Unlike the TCP variant, MQTT delivery names a receiving client, so clientId2 is set as
        // the target.
        rocketMsg.setTargetClientId(mqttConfig.getClientId2());
        return rocketMsg;
    }
}
