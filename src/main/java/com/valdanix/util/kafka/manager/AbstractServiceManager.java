/*
 * Keeps registered services in a list created on first use and rebuilds them one at a time: each
 * is stopped, its config is passed to the subclass's rebuildConfig, then it is started again. If
 * one service fails, the error is logged and the loop moves on to the next.
 */
package com.valdanix.util.kafka.manager;

import com.valdanix.util.kafka.IService;
import com.valdanix.util.kafka.IServiceConfig;
import com.valdanix.util.kafka.IServiceManager;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractServiceManager implements IServiceManager {
    private Logger log= LoggerFactory.getLogger(AbstractServiceManager.class);

    protected static String BOOTSTRAP_SERVERS="bootstrap.servers";

    /**
     * Null until the first register call; readers treat null as empty.
     */
    private List<IService> services;

    @Override
    public synchronized void register(IService service) {
        if (services==null)
            services=new LinkedList<IService>();

        services.add(service);
    }

    @Override
    public void rebuild() {
        if (services==null || services.size()==0)
            return;

        for (IService service:services){
            rebuildService(service);
        }

    }

    @Override
    public List<IService> getAllService() {
        // Returns the live list rather than a copy, so callers see later registrations.
        return services==null? Collections.emptyList():services;
    }

    private void rebuildService(IService service){
        try {
            service.stop();
            rebuildConfig(service.getConfig());
            service.start();
        }catch (Exception e){
            log.error("rebuild service fail",e);
        }
    }

    /**
     * 重构 配置信息
     * @param config
     */
    public abstract void rebuildConfig(IServiceConfig config);

}
