package com.valdanix.util.kafka;

/**
 * A service that a manager can start, stop and rebuild from its config.
 */
public interface IService {

    /**
     * Start and stop may throw any Exception, so callers must handle their failures.
     */
    void start() throws Exception;

    void stop() throws Exception;

    void register(IServiceManager manager);

    IServiceConfig getConfig();
}
