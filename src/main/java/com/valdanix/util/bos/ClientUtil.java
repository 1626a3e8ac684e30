/*
 * Builds a new BosClient on each call, from a configuration such as the one KeyUtil.getConfig
 * returns.
 */
package com.valdanix.util.bos;

import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;

public class ClientUtil {

    /**
     * auth bos
     */
    public static BosClient getBosClient(BosClientConfiguration config) {
        return new BosClient(config);
    }

}
