package com.valdanix.util.servlet.config;

import com.valdanix.util.servlet.RequestMethodFilter;

import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Description : Servlet Filter 配置类
 */
@Configuration
@ServletComponentScan(basePackageClasses = {RequestMethodFilter.class})
public class ServletFilterConfig {
}
