/*
 * Loads appName, typeId and staticIntervalSec from a properties resource on the classpath and
 * holds them for the monitor and the interceptor. create looks the resource up through this
 * class's loader and returns null after logging an error on any failure. Callers treat that null
 * as monitoring turned off. The public constructor rejects each missing value with a
 * RuntimeException, which create's catch also absorbs. The interval is read through its getter on
 * every check, so setStaticIntervalSec takes effect on the next record or poll.
 */
package com.valdanix.util.kafka.consumer;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerMonitorConfig {

	private static Logger log = LoggerFactory.getLogger(ConsumerMonitorConfig.class);


	private  static  final  String APP_NAME="appName";
	private  static  final  String TYPE_ID="typeId";
	private  static  final  String STATIC_INTERVAL_SEC="staticIntervalSec";
	private  int  staticIntervalSec;
	private  String appName;
	private  String typeId;



	/**
	 * Each argument must be non-null; the interval is unboxed into an int field.
	 */
	public ConsumerMonitorConfig(String appName,String typeId,Integer staticIntervalSec){
		if(appName==null){
			throw  new RuntimeException("no appName property in the config file");
		}
		if(typeId==null){
			throw  new RuntimeException("no typeId property in the config file");
		}

		if(staticIntervalSec==null){
			throw  new RuntimeException("no staticIntervalSec property in the config file");
		}

		this.appName=appName;
		this.typeId=typeId;
		this.staticIntervalSec=staticIntervalSec;
	}


	public static ConsumerMonitorConfig create(String configFilePath) {
		ClassLoader classLoader = ConsumerMonitorConfig.class.getClassLoader();
		// getClassLoader can return null for classes loaded by the bootstrap loader, hence the
		// system loader fallback.
		if(classLoader==null){
			classLoader=ClassLoader.getSystemClassLoader();
		}
		try {
			// A missing resource gives a null stream, so load fails and the catch returns null.
			// The try-with-resources closes the stream on success and on failure.
			try (InputStream inputStream = classLoader.getResourceAsStream(configFilePath);) {
				Properties properties = new Properties();
				properties.load(inputStream);
				String appName = properties.getProperty(APP_NAME);
				String typeId =properties.getProperty(TYPE_ID);
				// A missing or non-numeric value throws NumberFormatException here, which the
				// catch also turns into a null result.
				Integer staticIntervalSec =Integer.valueOf(properties.getProperty(STATIC_INTERVAL_SEC));
				return new ConsumerMonitorConfig(appName, typeId, staticIntervalSec);
			}
		}catch (Exception e){
			log.error("if you want use the monitor interceptor,please put the "+configFilePath+" in the class path,and config it correctly",e);
		}
		return  null;
	}


	/**
	 * Unlike the public constructor, this one performs no null checks.
	 */
	private ConsumerMonitorConfig(int staticIntervalSec, String appName, String typeId) {
		this.staticIntervalSec = staticIntervalSec;
		this.appName = appName;
		this.typeId = typeId;
	}


	public int getStaticIntervalSec() {
		return staticIntervalSec;
	}

	public void setStaticIntervalSec(int staticIntervalSec) {
		this.staticIntervalSec = staticIntervalSec;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

}
