/*
 * Registers RequestMethodFilter with Spring Boot so it applies to every request path.
 */
package com.valdanix.util.servlet.config;

import com.valdanix.util.servlet.RequestMethodFilter;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class VortexFilterConfig {
	/**
	 * 限制http请求方法
	 * @return FilterRegistrationBean
	 */
	@Bean
	public FilterRegistrationBean<RequestMethodFilter> requestMethodFilter() {
		FilterRegistrationBean<RequestMethodFilter> bean = new FilterRegistrationBean<>();
		bean.setFilter(new RequestMethodFilter());
		bean.addUrlPatterns("/*");
		// Lower order values run earlier, so this filter runs before filters with higher order.
		bean.setOrder(1);
		return bean;
	}
}
