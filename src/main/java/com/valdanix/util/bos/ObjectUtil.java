/*
 * Static helpers that build BOS object-listing requests and wrap metadata and presigned-URL calls
 * on a caller-supplied client. findPage issues one listing request and returns the service
 * response unchanged. findList loops over pages of 500, following the next marker, and merges the
 * summaries into one response, optionally capped at a total count. getStorageClass reuses
 * getObjectMeta, so it costs one metadata request.
 */
package com.valdanix.util.bos;

import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.model.BosObjectSummary;
import com.baidubce.services.bos.model.ListObjectsRequest;
import com.baidubce.services.bos.model.ListObjectsResponse;
import com.baidubce.services.bos.model.ObjectMetadata;
import com.google.common.collect.Lists;

import java.net.URL;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: BOS-JAVA-SDK API封装 简单示例<br/>
 * <pre>
 *              ObjectUtil 获取 meta,presignedUrl 等信息
 * 
 *          </pre>
 */
public class ObjectUtil {
    /**
     * Blank prefix, delimiter or marker strings and a null maxKeys are left off the request, so
     * service defaults apply to them. The response, with its truncation flag and next marker, goes
     * back to the caller for further paging.
     */
    public static ListObjectsResponse findPage(BosClient client, String bucketName, String prefix, String delimiter,
            String marker, Integer maxKeys) {
        ListObjectsRequest req = new ListObjectsRequest(bucketName);

        if (StringUtils.isNotBlank(prefix)) {
            req.withPrefix(prefix);
        }
        if (StringUtils.isNotBlank(delimiter)) {
            req.withDelimiter(delimiter);
        }
        if (StringUtils.isNotBlank(marker)) {
            req.withMarker(marker);
        }

        if (maxKeys != null) {
            req.withMaxKeys(maxKeys);
        }

        return client.listObjects(req);
    }

    /**
     * 分页读取对象列表，keysCount为null时读取全部，否则最多读取keysCount个
     */
    public static ListObjectsResponse findList(BosClient client, String bucketName, String prefix, String delimiter,
            String marker, Integer keysCount) {

        // The merged result is a fresh response in which only the contents list is filled. Common
        // prefixes stay an empty list even when a delimiter is given.
        ListObjectsResponse resultResp = new ListObjectsResponse();
        resultResp.setCommonPrefixes(Lists.newArrayList());

        ListObjectsRequest req = new ListObjectsRequest(bucketName);

        if (StringUtils.isNotBlank(prefix)) {
            req.withPrefix(prefix);
        }
        if (StringUtils.isNotBlank(delimiter)) {
            req.withDelimiter(delimiter);
        }
        if (StringUtils.isNotBlank(marker)) {
            req.withMarker(marker);
        }

        // Page size is fixed here, while keysCount below caps the total across all pages rather
        // than the size of one page.
        req.withMaxKeys(500);
        ListObjectsResponse resp = null;
        boolean isTruncated = true;
        Integer remainKeysCount = keysCount;
        Integer usedKeysCount = 0;

        while (isTruncated) {
            resp = client.listObjects(req);
            for (BosObjectSummary objectSummary : resp.getContents()) {
                System.out.println("ObjectKey:" + objectSummary.getKey());
            }
            isTruncated = resp.isTruncated();
            if (resp.getNextMarker() != null) {
                req.withMarker(resp.getNextMarker());
            }

            if (keysCount == null) {
                resultResp.getContents().addAll(resp.getContents());
            } else {
                // Takes the smaller of what is still wanted and what this page holds. For
                // keysCount 1200 and full pages of 500 this gives 500, 500, then 200. At that
                // point remainKeysCount reaches 0 and the loop stops before reading a fourth page.
                usedKeysCount = remainKeysCount > resp.getContents().size() ? resp.getContents().size()
                        : remainKeysCount;
                if (usedKeysCount < resp.getContents().size()) {
                    resultResp.getContents().addAll(resp.getContents().subList(0, usedKeysCount));
                } else if (usedKeysCount == resp.getContents().size()) {
                    resultResp.getContents().addAll(resp.getContents());
                }

                remainKeysCount -= usedKeysCount;

                if (remainKeysCount <= 0) {
                    break;
                }

            }
        }

        return resultResp;
    }

    /**
     * 生成获取url
     */
    public static URL generatePresignedUrl(BosClient client, String bucketName, String objectKey,
            int expirationInSeconds) {
        return client.generatePresignedUrl(bucketName, objectKey, expirationInSeconds);
    }

    /**
     * 获取对象的meta
     */
    public static ObjectMetadata getObjectMeta(BosClient bosClient, String bucketName, String objectKey) {
        return bosClient.getObjectMetadata(bucketName, objectKey);
    }

    public static String getStorageClass(BosClient client, String bucketName, String objectKey) {
        ObjectMetadata meta = getObjectMeta(client, bucketName, objectKey);
        return meta.getStorageClass();
    }
}
