/*
 * Spring MVC configuration that picks response formats without reading the client's Accept header,
 * so an unmatched Accept value no longer yields a 406.
 */
package com.valdanix.util.web.http406.fix;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;

//内容协商时忽略请求的accept标头

@Configuration
public class Http406FixWebMvcConfiguration extends WebMvcConfigurationSupport {

	@Override
	public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
		// The media type then comes from the other configured strategies or the defaults.
		configurer.ignoreAcceptHeader(true);
	}
	
}
