/*
 * Builds a BOS client configuration from an access key and secret key. It sets a custom endpoint
 * only when one is given, and the result can be passed to ClientUtil.getBosClient.
 */
package com.valdanix.util.bos;

import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.bos.BosClientConfiguration;

import org.apache.commons.lang3.StringUtils;

public class KeyUtil {

    public static BosClientConfiguration getConfig(String accessKey, String secretKey, String endpoint) {
        BosClientConfiguration config = new BosClientConfiguration()
                .withCredentials(new DefaultBceCredentials(accessKey, secretKey));

        // 域名设置, 为空时使用默认域名
        if(StringUtils.isNotBlank(endpoint)){
            config.setEndpoint(endpoint);
        }
        return config;
    }

}
