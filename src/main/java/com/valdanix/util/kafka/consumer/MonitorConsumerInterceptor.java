/*
 * A Kafka consumer interceptor that, at most once per configured interval, logs how far behind the
 * oldest record of a polled batch is. Its constructor loads the config from a fixed classpath
 * resource. If that yields null, onConsume hands every batch back unchanged. Batches that arrive
 * inside the interval are also returned without being inspected. configure, onCommit and close do
 * nothing.
 */
package com.valdanix.util.kafka.consumer;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerInterceptor;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorConsumerInterceptor implements ConsumerInterceptor {

	private Logger log= LoggerFactory.getLogger(MonitorConsumerInterceptor.class);

	/**
	 * A classpath resource name, so its separator is "/" on every platform.
	 */
	private static final  String DEFAULT_CONFIG_FILE_NAME="_monitor/consumer_monitor.properties";

	/**
	 * Start of the current interval in milliseconds, set at construction, so the first lag log
	 * waits a full interval.
	 */
	private volatile long timestamp;

	protected ConsumerMonitorConfig monitorConfig;

	public MonitorConsumerInterceptor() throws IOException {
		this.timestamp=System.currentTimeMillis();
		monitorConfig = ConsumerMonitorConfig.create(DEFAULT_CONFIG_FILE_NAME);

	}

	@Override
	public void configure(Map<String, ?> configs) {

	}


	@Override
	public ConsumerRecords onConsume(ConsumerRecords records) {
			if(monitorConfig==null)
			return records;
			long current=System.currentTimeMillis();
			long diff=current-timestamp;
			// The interval restarts here even for an empty batch, so an empty poll uses up the
			// window without logging.
			if(diff>monitorConfig.getStaticIntervalSec()*1000){
				timestamp=current;
				Iterator<ConsumerRecord> iterator = records.iterator();
				// Holds the smallest record timestamp; it stays null only when the batch has no
				// records.
				Long minTime=null;
				while (iterator.hasNext()){
					ConsumerRecord record = iterator.next();
					if(minTime==null){
						minTime=record.timestamp();
						continue;
					}
					minTime=minTime>record.timestamp()?record.timestamp():minTime;
				}
				if(minTime!=null){
					// Lag is now minus the oldest record timestamp: a record stamped 1500 ms
					// before the poll logs 1500.
					log.info("vortex_metric_monitor,appName:{},typeId:{},metric:{},value:{},occurTime:{}", monitorConfig.getAppName(), monitorConfig.getTypeId(), "maxLagTime", current - minTime, System.currentTimeMillis());
				}
			}
			return  records;
	}

	@Override
	public void onCommit(Map offsets) {
	}

	@Override
	public void close() {
	}


}
