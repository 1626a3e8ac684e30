/*
 * Thin wrappers over a caller-supplied BosClient for bucket management. Creation and deletion pass
 * the name straight to the client. The two listing methods fetch every bucket summary and print
 * fields to standard output instead of returning them. No state is kept between calls.
 */
package com.valdanix.util.bos;

import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.model.BucketSummary;
import com.baidubce.services.bos.model.ListBucketsResponse;

import java.util.List;

/**
 * @Description: BOS-JAVA-SDK API封装 简单示例<br/>
 * <pre>
 *              createBucket 创建Bucket
 *              deleteBucket 删除bucket
 *              listBuckets  获取处于活动状态的存储桶列表
 *              getLocation  获取bucket所在的地域
 * 
 *          </pre>
 */
public class BucketUtil {

    public void createBucket(BosClient client, String bucketName) {
        client.createBucket(bucketName);
    }

    public void deleteBucket(BosClient client, String bucketName) {
        client.deleteBucket(bucketName);
    }

    /**
     * 获取处于活动状态的存储桶列表。
     * 
     * 地域级别下的存储桶列表获取
     */
    public void listBuckets(BosClient client) {
        List<BucketSummary> buckets = client.listBuckets().getBuckets();
        for (BucketSummary bucket : buckets) {
            System.out.println(bucket.getName());
        }
    }

    /**
     * 获取bucket所在的地域
     */
    public void getLocation(BosClient client) {
        ListBucketsResponse listBucketsResponse = client.listBuckets();
        List<BucketSummary> bucketSummaryList = listBucketsResponse.getBuckets();
        for (BucketSummary bs : bucketSummaryList) {
            System.out.println(bs.getLocation());
            // Prints each bucket's region twice: once from the listing summary and once from a
            // separate getBucketLocation request. N buckets therefore cost N+1 service calls.
            System.out.println(client.getBucketLocation(bs.getName()).getLocationConstraint());
        }
    }
}
