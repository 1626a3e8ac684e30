/*
 * Tracks the average time spent per consumed message for each calling thread, and logs it as a
 * metric line at most about once per configured interval. record keeps one MonitorRecorder per
 * thread in a ThreadLocal and adds the count and nanoseconds to it. Once more than
 * staticIntervalSec seconds have passed since that recorder's timestamp, it logs and restarts the
 * window. When the config could not be loaded, record does nothing.
 */
package com.valdanix.util.kafka.consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerMonitor {


	protected  ConsumerMonitorConfig config;

	private ThreadLocal<MonitorRecorder>  monitorRecorderThreadLocal=new ThreadLocal();

	public ConsumerMonitor(String configFilePath){
		config = ConsumerMonitorConfig.create(configFilePath);
	}

	public void record(long count,long timeDiffNanos) {
		if (config == null) {
			return;
		}
		MonitorRecorder recorder=monitorRecorderThreadLocal.get();
		if(recorder==null){
			// A recorder's window starts when it is created, so a thread's first log comes one
			// full interval after its first call.
			recorder=new MonitorRecorder(config);
		}
		long current=System.currentTimeMillis();
		recorder.increase(count,timeDiffNanos);
		// With staticIntervalSec 60, the first call made more than 60000 ms after the window start
		// logs. The window then restarts even if log printed nothing.
		if(current-recorder.timestamp>config.getStaticIntervalSec()*1000){
			recorder.log();
			recorder.timestamp=current;
		}
		// A newly created recorder is kept only by this set, so without it each call would start
		// from zero.
		monitorRecorderThreadLocal.set(recorder);
	}


	/**
	 * 平均消费消息的时间
	 */
	class MonitorRecorder {

		private Logger log = LoggerFactory.getLogger(MonitorRecorder.class);

		private  long timestamp;

		private long timeCost;

		private  long totalCount;

		private ConsumerMonitorConfig config;

		public MonitorRecorder(ConsumerMonitorConfig config) {
			timestamp=System.currentTimeMillis();
			this.config=config;
		}

		public void increase(long count,long timeDiff){
			timeCost+=timeDiff;
			totalCount+=count;
		}

		public void log(){
			if(config!=null){
				// Sums are cleared only after a log, so a window with no time or no messages
				// carries them forward. For example, 3,000,000 ns over 2 messages logs 1.5.
				if(timeCost>0&&totalCount>0){
					// nanoseconds -> milliseconds per message
					double avgConsumeTime=timeCost/((double)totalCount*1000*1000);
					log.info("vortex_metric_monitor,appName:{},typeId:{},metric:{},value:{},occurTime:{}", config.getAppName(), config.getTypeId(), "avgConsumeTime", avgConsumeTime, System.currentTimeMillis());
					timeCost=0;
					totalCount=0;
				}

			}
		}
	}
}
