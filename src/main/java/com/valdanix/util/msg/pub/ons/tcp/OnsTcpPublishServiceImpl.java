/*
 * Publishes messages over ONS TCP by overriding the factory and message hooks of
 * OnsAbstractPublishServiceImpl. The factory combines the ONS access and secret keys with the
 * TcpConfig address. Each RocketMsg carries the given topic, tag and key plus the serialized IMsg,
 * and no target client ID is set. Prototype scope gives each lookup its own instance.
 */
package com.valdanix.util.msg.pub.ons.tcp;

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
 * @description: 通过ONS TCP发布消息
 */
@Service(OnsTcpPublishServiceImpl.BEAN_NAME)
@Scope("prototype")
public class OnsTcpPublishServiceImpl extends OnsAbstractPublishServiceImpl {

    private static Logger logger = LoggerFactory.getLogger(OnsTcpPublishServiceImpl.class);

    public final static String BEAN_NAME = "OnsTcpPublishServiceImpl";

    @Autowired
    private OnsConfig onsConfig;

    @Autowired
    private TcpConfig tcpConfig;

    @Override
    protected IFactory getFactory() {
        return RocketMQUtil.createOnsTcpFactory(onsConfig.getAccessKey(), onsConfig.getSecretKey(), tcpConfig.getTcpAddr());
    }

    @Override
    protected RocketMsg getRocketMsg(IMsg iMsg, String topic, String tag, String key) {
        RocketMsg rocketMsg = new RocketMsg(topic);
        rocketMsg.setTags(tag);
        rocketMsg.setKeys(key);
        // The IMsg is turned into a string by Util.pojo2String and sent as the message body.
        rocketMsg.setContent(Util.pojo2String(iMsg));
        return rocketMsg;
    }
}
