/*
 * Holds one string constant, for implementers or direct static reference to use as a metric key.
 */
package com.valdanix.util.kafka;

public interface MonitorMetric {
	
	/**
	 * 拉取的最大延时时间     
	 */
	public static final String METRIC_MAX_LAG_TIME = "maxLagTime";

}
