/*
 * Spring MVC configuration that hands Spring Boot's message converters to MVC and picks the
 * response type from a request parameter instead of the Accept header, so an unmatched Accept
 * value no longer produces HTTP 406.
 */
package com.valdanix.util.web.http406.fix;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 修复http406
 */
@EnableWebMvc
@Configuration
public class Http406Fix implements WebMvcConfigurer {

    /**
     * Converter set assembled by Spring Boot, which the converter callback below reads.
     */
    @Autowired
    private HttpMessageConverters messageConverters;

    /**
     * With @EnableWebMvc Boot's converters are left out: hand them in, with the application's ObjectMapper
     * (the admin server's JSON needs its modules).
     */
    @Override
    public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
        // Once this list is non-empty, Spring MVC adds none of its own default converters, so
        // these are the only ones used.
        converters.addAll(messageConverters.getConverters());
    }

    /**
     * With Accept ignored, the media type comes from the format request parameter or the
     * configured defaults.
     */
    @Override
    public void configureContentNegotiation(final ContentNegotiationConfigurer configurer) {
        // 正常流程下，不受AcceptableMediaType控制
        configurer.favorParameter(true).ignoreAcceptHeader(true);
    }

}
