/*
 * Wraps Baidu BOS listing, presigned-URL and metadata calls around a BosClient supplied by the
 * caller. findPage sends a single listObjects request and prints the object keys, common prefixes
 * and next marker to standard output. findList repeats the request in pages, moving the marker
 * forward, until the listing is no longer truncated or the common-prefix count reaches its limit.
 * Neither listing method returns anything, and getStorageClass gets its value through
 * getObjectMeta.
 */
package com.valdanix.util.bos;

import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.model.BosObjectSummary;
import com.baidubce.services.bos.model.ListObjectsRequest;
import com.baidubce.services.bos.model.ListObjectsResponse;
import com.baidubce.services.bos.model.ObjectMetadata;

import java.net.URL;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ObjectUtil {

    /**
     * 分页查询objectList
     * @param prefix     前缀查询
     * @param delimiter  模拟文件,根据前缀分组取交集
     * @param marker     查询起点位置
     * @param maxKeys    最大返回数量
     */
    public static void findPage(BosClient client, String bucketName,
                                String prefix, String delimiter,
                                String marker, Integer maxKeys){

        // A blank prefix, delimiter or marker is never set on the request, and a null maxKeys
        // leaves the page size to the service.
        ListObjectsRequest req = new ListObjectsRequest(bucketName);
        if(StringUtils.isNotBlank(prefix)){
            req.withPrefix(prefix);
        }
        if(StringUtils.isNotBlank(delimiter)){
            req.withDelimiter(delimiter);
        }
        if(StringUtils.isNotBlank(marker)){
            req.withMarker(marker);
        }
        if (maxKeys != null){
            req.withMaxKeys(maxKeys);
        }

        ListObjectsResponse resp = client.listObjects(req);

        for (BosObjectSummary objectSummary : resp.getContents()) {
            System.out.println("ObjectKey:" + objectSummary.getKey());
        }
        System.out.println("\nCommonPrefixs:");
        // Common prefixes only appear when a delimiter was sent, and CollectionUtils.isNotEmpty
        // also treats a null list as empty.
        if(CollectionUtils.isNotEmpty(resp.getCommonPrefixes())){
            for (String commonPrefix : resp.getCommonPrefixes()) {
                System.out.println(commonPrefix);
            }
        }

        // The printed marker can be passed back as the marker argument to fetch the following
        // page.
        System.out.println("NextMarker:" + resp.getNextMarker());
    }

    /**
     * 获取某个前缀下的所有文件key
     * @param prefix    如果是获取全部文件,该参数设为null
     * @param delimiter 分隔符,可以实现类似文件夹查询的效果
     * @param keysCount 边界,检索到的公共前缀数量达到该值时停止,为null时获取全部
     */
    public static void findList(BosClient client, String bucketName,
                                String prefix, String delimiter,
                                String marker, Integer keysCount){
        ListObjectsRequest req = new ListObjectsRequest(bucketName);
        if(StringUtils.isNotBlank(prefix)){
            req.withPrefix(prefix);
        }
        if(StringUtils.isNotBlank(delimiter)){
            req.withDelimiter(delimiter);
        }
        if(StringUtils.isNotBlank(marker)){
            req.withMarker(marker);
        }
        // Each page asks for at most 500 entries.
        req.withMaxKeys(500);

        ListObjectsResponse resp = null;
        Long foundCount = 0L;    // 当前已经检索到的公共前缀数量
        boolean isTruncated = true;
        // Starting from true makes at least one request before the truncation flag from the
        // service takes over.
        while (isTruncated) {
            resp = client.listObjects(req);

            for (BosObjectSummary objectSummary : resp.getContents()) {
                System.out.println("ObjectKey:" + objectSummary.getKey());
            }
            System.out.println("\nCommonPrefixs:");

            for (String commonPrefix : resp.getCommonPrefixes()) {
                System.out.println(commonPrefix);
            }

            isTruncated = resp.isTruncated();
            // Reusing the same request with the returned marker makes the next call resume after
            // this page.
            if (resp.getNextMarker() != null) {
                req.withMarker(resp.getNextMarker());
            }
            // Only common prefixes count toward keysCount, and the check runs after a whole page.
            // For example, with keysCount 3 and pages of 2 and 2 prefixes, the loop stops after
            // the second page with 4 found.
            foundCount += resp.getCommonPrefixes().size();
            if(keysCount != null && foundCount >= keysCount){
                break;
            }
        }
    }

    /**
     * 获取带签名的临时访问链接
     * @param expirationInSeconds  s为单位
     */
    public static URL generatePresignedUrl(BosClient client, String bucketName,
        String objectKey, int expirationInSeconds){
        // The expiry is passed through unchanged, in seconds.
        return client.generatePresignedUrl(bucketName, objectKey, expirationInSeconds);
    }

    public static ObjectMetadata getObjectMeta(BosClient bosClient, String bucketName, String objectKey){
        return bosClient.getObjectMetadata(bucketName, objectKey);
    }

    public static String getStorageClass(BosClient client, String bucketName, String objectKey){
        // This fetches all of the object's metadata in one request and keeps only the storage
        // class.
        ObjectMetadata meta = getObjectMeta(client, bucketName, objectKey);
        return meta.getStorageClass();
    }
}
