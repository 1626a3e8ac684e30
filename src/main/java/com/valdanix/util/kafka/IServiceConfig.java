package com.valdanix.util.kafka;

/**
 * The configuration of a service, rebuilt by its manager.
 */
public interface IServiceConfig {
}
