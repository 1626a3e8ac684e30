/*
 * Routes incoming device messages to publishers in two stages. putToQueue drops each message into
 * a static bounded queue. One sender thread, started in init, takes messages off, looks up the
 * device owner, sorts each one into vehicle or person GPS, builds a topic and gathers the params
 * into a dataContent list. It then hands the message to one of two publish services, each fetched
 * from the bean factory by a configured name and run on its own thread. init relies on Spring
 * having set the bean factory and injected configs first, and destroy interrupts both stages.
 */
package com.valdanix.util.msg.pub;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.common.util.StringUtils;
import com.valdanix.das.common.BusinessDataEnum;
import com.valdanix.das.msg.IMsg;
import com.valdanix.dms.IDeviceManageService;
import com.valdanix.util.msg.pub.ons.OnsConfig;
import com.valdanix.util.msg.pub.util.MyThreadFactory;
import com.valdanix.util.msg.pub.util.NameUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(MsgProvider.BEAN_NAME)
public class MsgProvider implements BeanFactoryAware {

	public static final String BEAN_NAME = "MsgProvider";

	private static Logger logger = LoggerFactory.getLogger(MsgProvider.class);

	private static final int QUEUE_SIZE = 100000;

	/**
	 * Static, so this queue is shared by every MsgProvider instance; once its 100000 slots are
	 * full, putToQueue rejects new messages instead of waiting.
	 */
	private static BlockingQueue<IMsg> queue = new ArrayBlockingQueue<IMsg>(
			QUEUE_SIZE);

	/**
	 * One thread only, so queued messages are processed one at a time in arrival order.
	 */
	private static ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	@Autowired
	private OnsConfig onsConfig;

	/**
	 * Filled in init in creation order; the sender picks an entry by index, so its size stays
	 * PUBLISH_SERVICE_NUMBER.
	 */
	private List<IPublishService> publishServiceList = new ArrayList<IPublishService>();

	/**
	 * Kept so destroy can interrupt each publish thread.
	 */
	private List<Thread> publishThreads = new ArrayList<Thread>();

	private BeanFactory beanFactory;

	// 线程数量
	private static final int PUBLISH_SERVICE_NUMBER = 2;

	@Autowired
	private MsgPubConfig msgPubConfig;

	/**
	 * Taken from MsgPubConfig in init and used to map a device key to its owner.
	 */
	private IDeviceManageService dms;

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		// Spring calls this before init, which needs the factory to look up publish services.
		this.beanFactory = beanFactory;
	}

	@PostConstruct
	public void init() {
		EXECUTOR.execute(new MsgSender()); // 该线程只有1个
		dms = msgPubConfig.getDms();
		String publishServiceBeanName = onsConfig.getPublishServiceBeanName();
		IPublishService publishService = null;
		MyThreadFactory threadFactory = new MyThreadFactory("PubServ");
		// Each pass asks the factory for the named bean; a prototype-scoped bean such as
		// OnsHttpPublishServiceImpl gives a separate service per pass, with its own queue and
		// producer, started on its own thread.
		for (int i = 0; i < PUBLISH_SERVICE_NUMBER; i++) {
			publishService = (IPublishService) beanFactory
					.getBean(publishServiceBeanName);
			publishServiceList.add(publishService);
			Thread t = threadFactory.newThread(publishService);
			t.start();
			publishThreads.add(t);
		}
		logger.info(
				"initPublishService [{}] threads of publish service[{}] ",
				PUBLISH_SERVICE_NUMBER, publishServiceBeanName);
	}

	/**
	 * Stops the sender and publish threads when the program stops.
	 */
	@PreDestroy
	public void destroy() {
		// shutdownNow interrupts the sender, whose poll then throws InterruptedException and ends
		// its loop; interrupting the publish threads ends their run loops the same way.
		EXECUTOR.shutdownNow();
		publishThreads.forEach(Thread::interrupt);
	}

	public void putToQueue(IMsg iMsg) {
		logger.info("put to msg queue start");
		try {
			// add does not block: when all slots are taken it throws IllegalStateException, a null
			// message throws NullPointerException, and either is logged and the message dropped.
			queue.add(iMsg);
		} catch (Exception e) {
			logger.error("put to msg queue error:{}", e.getMessage());
		}
		logger.info("put to msg queue end");
	}

	/**
	 * 该类只实例化一次
	 */
	private class MsgSender implements Runnable {

		private Logger logger = LoggerFactory.getLogger(MsgProvider.class);

		@Override
		public void run() {
			// Loops until interrupted; the 3-second poll timeout only makes it log capacity and
			// check again while idle.
			while (true) {
				logger.info("run start: remaining capacity[{}]",
						queue.remainingCapacity());
				try {
					IMsg iMsg = queue.poll(3, TimeUnit.SECONDS);
					if (null == iMsg) {
						continue;
					}
					// 业务处理（确定主题）
					process(iMsg);
				} catch (InterruptedException e) {
					// Interrupted when the program stops: the thread ends.
					logger.info("run stopped");
					return;
				} catch (Exception e) {
					// Any other failure in process, such as a NullPointerException or
					// ClassCastException from message fields, is logged; that message is skipped
					// and the loop goes on.
					logger.error("run error: " + e.getMessage(), e);
				}
				logger.info("run end: remaining capacity[{}]",
						queue.remainingCapacity());
			}
		}

		// 需要在业务层面确定主题
		private void process(IMsg iMsg) {
			logger.info("process start");

			// deviceType:deviceId:msgCode
			String sourceDeviceType = iMsg.getSourceDeviceType();
			String sourceDeviceId = iMsg.getSourceDeviceId();

			// 根据deviceId获取用户；
			long startTime = System.currentTimeMillis();
			// The owner is looked up by device type and id joined with no separator: type vehic
			// and id 123 give vehic123.
			String ownerId = dms
					.getOwnerIdByDeviceId(sourceDeviceType + sourceDeviceId);
			if (StringUtils.isBlank(ownerId)) {
				// 没有owner的设备数据不能推送
				logger.warn("no owner for device[{}]", sourceDeviceType
						+ sourceDeviceId);
				return;
			}

			String businessType = getBusinessType(iMsg);
			if (StringUtils.isBlank(businessType)) {
				// businessType为空，无法推送该消息；
				logger.warn("msg has no matched businessType will not process");
				return;
			}
			// For example, a vehicleGps message whose owner is 42 gets topic vehicleGps_42.
			String topic = businessType + "_" + ownerId;

			// The logged time spans both the owner lookup and the business-type check.
			long endTime = System.currentTimeMillis();
			logger.info("load owner cost time[{}]", endTime - startTime);

			publish(iMsg, topic);

			logger.info("process end");
		}

		private String getBusinessType(IMsg iMsg) {
			// The vehicle check runs first, so a message that matches both checks is classed as
			// vehicleGps.
			if (isVehicleGps(iMsg.getSourceDeviceType(),
					iMsg.getMsgCode())) {
				return "vehicleGps";
			}
			if (isPersonGps(iMsg)) {
				return "personGps";
			}
			return null;

		}

		private boolean isPersonGps(IMsg iMsg) {
			boolean isGpsData = false;
			// The tag must be an Integer or null; any other type throws ClassCastException, caught
			// in run. It is compared with the enum constant's ordinal, so reordering
			// BusinessDataEnum changes which tag matches.
			Integer tag = (Integer) iMsg.getTag();
			if (tag != null
					&& BusinessDataEnum.STAFF_GPS.ordinal() == tag.intValue()) {
				isGpsData = true;
			}
			return isGpsData;
		}

		private boolean isVehicleGps(String sourceDeviceType, String msgCode) {
			boolean isGpsData = false;
			// Matching ignores case, so ET100 and et100 both match; a null type or code matches
			// nothing. Any other device type logs a warning, even when the message then counts as
			// person GPS.
			if ("vehic".equalsIgnoreCase(sourceDeviceType)) {
				if ("33".equalsIgnoreCase(msgCode)) {
					isGpsData = true;
				}
			} else if ("ET100".equalsIgnoreCase(sourceDeviceType)) {
				if ("22".equalsIgnoreCase(msgCode)) {
					isGpsData = true;
				}
			} else {
				logger.warn(
						"will not process for sourceDeviceType[{}] msgCode[{}]",
						sourceDeviceType, msgCode);
			}
			return isGpsData;
		}

		private void publish(IMsg iMsg, String topic) {
			logger.info("publish start");
			// Runs first so the params the publisher receives already hold dataContent.
			preProcess(iMsg);

			// Same device key as the owner lookup; calcSeed turns it, with the service count, into
			// the index into publishServiceList.
			String deviceId = iMsg.getSourceDeviceType()
					+ iMsg.getSourceDeviceId();
			int seed = NameUtil.calcSeed(deviceId, PUBLISH_SERVICE_NUMBER);
			IPublishService publishService = publishServiceList.get(seed);
			if (null != publishService) {
				publishService.publish(iMsg, topic);
			} else {
				logger.error("no matched thread for target[{}] seed[{}]",
						deviceId, seed);
			}

			logger.info("publish end");
		}

		// 统一将参数整理为dataContent列表
		@SuppressWarnings("unchecked")
		private void preProcess(IMsg iMsg) {
			List<Map<String, Object>> gpsParamMapList = null;

			Map<String, Object> params = iMsg.getParams();
			// An existing dataContent value is taken to be a list of maps and is put back
			// unchanged.
			if (params.containsKey("dataContent")) {
				gpsParamMapList = (List<Map<String, Object>>) params
						.get("dataContent");
			} else {
				gpsParamMapList = Lists.newArrayList();
				// The list holds a copy of params as it was, the single point.
				gpsParamMapList.add(Maps.newLinkedHashMap(params));
			}
			// Writes through getParams(), so params must be non-null and mutable. Example: params
			// {lat=1, lng=2} become {lat=1, lng=2, dataContent=[{lat=1, lng=2}]}; taking the copy
			// before this put keeps the inner map from holding the list that holds it.
			iMsg.getParams().put("dataContent", gpsParamMapList);
		}
	}
}
