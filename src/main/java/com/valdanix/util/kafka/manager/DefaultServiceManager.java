/*
 * A manager whose rebuild only restarts services and leaves their config unchanged.
 */
package com.valdanix.util.kafka.manager;

import com.valdanix.util.kafka.IServiceConfig;

public class DefaultServiceManager extends AbstractServiceManager {

    @Override
    public void rebuildConfig(IServiceConfig config) {
    }
}
