/*
 * Base class for BOS-backed repositories that holds one client, supplied through the subclass
 * constructor, and exposes key listing and presigned URLs over it. The logger is created from
 * getClass(), so its entries carry the concrete subclass name.
 */
package com.valdanix.util.bos.repository;

import com.alibaba.fastjson.JSON;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.model.BosObjectSummary;
import com.baidubce.services.bos.model.ListObjectsResponse;
import com.google.common.collect.Lists;
import com.valdanix.util.bos.ObjectUtil;

import java.net.URL;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 百度 BOS 操作基础类
 */
public abstract class AbstractRepository {

    /** 日志记录 */
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private BosClient client;

    public AbstractRepository(BosClient client) {
        this.client = client;
    }

    /**
     * 获取符合条件的对象key列表，无内容时返回null
     */
    public List<String> findListOfObjectKey(String bucketName, String prefix, String delimiter, String marker,
            Integer maxKeys) {
        // maxKeys becomes findList's total cap, so null reads every page. An empty result is
        // logged at error level and returned as null rather than an empty list, so callers must
        // check for null.
        ListObjectsResponse resp = ObjectUtil.findList(client, bucketName, prefix, delimiter, marker, maxKeys);

        if (resp == null || CollectionUtils.isEmpty(resp.getContents())) {
            logger.error("no contents. response is: {}", JSON.toJSONString(resp));
            return null;
        }

        List<String> keyList = Lists.newArrayList();

        for (BosObjectSummary item : resp.getContents()) {
            keyList.add(item.getKey());
        }

        return keyList;
    }

    /**
     * 生成获取url
     */
    public URL generatePresignedUrl(String bucketName, String objectKey, int expirationInSeconds) {
        return client.generatePresignedUrl(bucketName, objectKey, expirationInSeconds);
    }

}
