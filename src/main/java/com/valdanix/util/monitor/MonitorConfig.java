/*
 * Enables the Spring Boot Admin server through an otherwise empty Spring configuration class.
 */
package com.valdanix.util.monitor;

import de.codecentric.boot.admin.server.config.EnableAdminServer;

import org.springframework.context.annotation.Configuration;

@EnableAdminServer
@Configuration
public class MonitorConfig {
}
