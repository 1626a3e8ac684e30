package com.valdanix.util.kafka;

import java.util.List;

public interface IServiceManager {

    /**
     * Adds a service to those that rebuild stops, reconfigures and restarts.
     */
    void register(IService service);

    /**
     * Stops, rebuilds the config of and restarts every registered service.
     */
    void rebuild();

    List<IService> getAllService();
}
