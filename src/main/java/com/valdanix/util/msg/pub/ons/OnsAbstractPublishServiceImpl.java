/*
 * Base for publishers that buffer messages in a bounded queue per instance and send them one at a
 * time on their own thread. publish only enqueues, and blocks while the queue is full. run takes
 * each message, has the subclass build a RocketMsg keyed by device type plus id, and sends it
 * synchronously. init must create the producer through the subclass factory before run can send.
 */
package com.valdanix.util.msg.pub.ons;

import com.valdanix.das.msg.IMsg;
import com.valdanix.util.msg.pub.IPublishService;
import com.valdanix.util.rocketmq.IFactory;
import com.valdanix.util.rocketmq.IProducer;
import com.valdanix.util.rocketmq.IProducerConfig;
import com.valdanix.util.rocketmq.msg.RocketMsg;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 异步发布服务类
 * 
 */
public abstract class OnsAbstractPublishServiceImpl implements IPublishService {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	@Autowired
	private OnsConfig onsConfig;

	private IProducer producer;

	// 队列大小
	private static final int QUEUE_SIZE = 1048576;

	/**
	 * Each instance has its own 1048576-slot queue, unlike the static queue shared in MsgProvider.
	 */
	private BlockingQueue<IMsg> queue = new ArrayBlockingQueue<IMsg>(QUEUE_SIZE);

	@PostConstruct
	public void init() {
		IFactory factory = getFactory();
		// The producer id is read from onsConfig each time the producer asks for it, not stored at
		// init.
		producer = factory.createProducer(new IProducerConfig() {
			@Override
			public String getProducerId() {
				return onsConfig.getProducerId();
			}

		});
		logger.info("init completed");
	}

	protected abstract IFactory getFactory();

	@Override
	public void publish(IMsg msg, String topic) {
		logger.info("put to publish queue start");
		try {
			// put blocks while the queue is full, stalling the caller; if interrupted the message
			// is lost and logged, and the caller's thread keeps its interrupt.
			queue.put(msg);
		} catch (InterruptedException e) {
			logger.error("put to publish queue error:{}", e.getMessage());
			Thread.currentThread().interrupt();
		}
		logger.info("put to publish queue end");
	}

	@Override
	public void run() {
		while (true) {
			logger.info("run start: remaining capacity[{}]",
					queue.remainingCapacity());
			try {
				// The 3-second timeout lets the loop log and repeat while idle; an interrupt
				// during the wait ends the thread.
				IMsg msg = queue.poll(3, TimeUnit.SECONDS);
				if (null == msg) {
					continue;
				}

				// 以设备类型+设备ID作为消息key
				String key = msg.getSourceDeviceType() + msg.getSourceDeviceId();
				// Only the message is queued, so the topic passed to publish is not used here;
				// every message goes to the topic from onsConfig, with the fixed tag string
				// "tags".
				RocketMsg rocketMsg = getRocketMsg(msg, onsConfig.getTopic(),
						"tags", key);
				producer.syncSend(rocketMsg);

				logger.info("publish end: key[{}]", key);
			} catch (InterruptedException e) {
				// Interrupted when the program stops: the thread ends.
				logger.info("run stopped");
				return;
			} catch (Throwable e) {
				// Throwable is caught, so a failed send or even an Error loses only that message
				// and the loop continues.
				logger.error("run error: " + e.getMessage(), e);
			}
			logger.info("run end: remaining capacity[{}]",
					queue.remainingCapacity());

		}
	}

	// 构建ROCKET消息对象
	protected abstract RocketMsg getRocketMsg(IMsg msg, String topic,
			String tags, String key);

}
