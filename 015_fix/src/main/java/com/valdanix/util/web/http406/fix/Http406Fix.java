package com.valdanix.util.web.http406.fix;

import org.springframework.context.annotation.Configuration;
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
     * Ignoring the Accept header means a client's Accept value can no longer trigger 406; the
     * response type then comes from the request parameter or the default.
     */
    @Override
    public void configureContentNegotiation(final ContentNegotiationConfigurer configurer) {
        // 正常流程下，不受AcceptableMediaType控制
        configurer.favorParameter(true).ignoreAcceptHeader(true);
    }

}
