/*
 * Drives a BOS multipart upload of a local file, plus helpers that inspect or cancel uploads in
 * progress. multipartUpload gets an upload id from the private initiate step, uploads the file
 * part by part under that id, and collects each part's ETag. It then passes the list to the
 * private complete step, and the same id must be used across all three stages. The listing helpers
 * only print to standard output. abortMultipartUpload is public, so callers holding an upload id
 * can cancel it.
 */
package com.valdanix.util.bos.upload;

import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.model.AbortMultipartUploadRequest;
import com.baidubce.services.bos.model.CompleteMultipartUploadRequest;
import com.baidubce.services.bos.model.CompleteMultipartUploadResponse;
import com.baidubce.services.bos.model.InitiateMultipartUploadRequest;
import com.baidubce.services.bos.model.InitiateMultipartUploadResponse;
import com.baidubce.services.bos.model.ListMultipartUploadsRequest;
import com.baidubce.services.bos.model.ListMultipartUploadsResponse;
import com.baidubce.services.bos.model.ListPartsRequest;
import com.baidubce.services.bos.model.ListPartsResponse;
import com.baidubce.services.bos.model.MultipartUploadSummary;
import com.baidubce.services.bos.model.PartETag;
import com.baidubce.services.bos.model.PartSummary;
import com.baidubce.services.bos.model.UploadPartRequest;
import com.baidubce.services.bos.model.UploadPartResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MultipartUploadUtil {
    /**
     * <pre>
     * 分块上传
     * 每个分块使用新的输入流，并用skip跳过之前分块的字节数
     * </pre>
     * @throws IOException
     */
    public void multipartUpload(BosClient client, File file, String bucketName, String objectKey, long partSize)
            throws IOException {
        //生成uploadId
        String uploadId = getMultipartUploadId(client, bucketName, objectKey, null);
        // 计算分块数目
        int partCount = (int) (file.length() / partSize);
        // Ceiling division: a 10 MB file with 4 MB parts gives 2 from the division and one more
        // for the 2 MB remainder, so 3 parts. partSize must be positive, because a zero divisor
        // throws ArithmeticException. An empty file yields 0 parts and goes straight to completion
        // with an empty list.
        if (file.length() % partSize != 0) {
            partCount++;
        }
        // 新建一个List保存每个分块上传后的ETag和PartNumber
        List<PartETag> partETags = new ArrayList<PartETag>();
        for (int i = 0; i < partCount; i++) {
            long skipBytes = partSize * i;
            // Each part opens its own stream on the file and skips to the part's start offset, so
            // parts never share a read position. The last part's size is the bytes that remain, 2
            // MB in the example above.
            FileInputStream fis = new FileInputStream(file);
            fis.skip(skipBytes);
            // 计算每个分块的大小
            long size = partSize < file.length() - skipBytes ? partSize : file.length() - skipBytes;

            // 创建UploadPartRequest，上传分块
            UploadPartRequest uploadPartRequest = new UploadPartRequest();
            uploadPartRequest.setBucketName(bucketName);
            uploadPartRequest.setKey(objectKey);
            uploadPartRequest.setUploadId(uploadId);
            uploadPartRequest.setInputStream(fis);
            uploadPartRequest.setPartSize(size);
            // Part numbers given to BOS start at 1, so loop index i becomes part i + 1.
            uploadPartRequest.setPartNumber(i + 1);

            // If this upload throws, the upload id is aborted, so no incomplete upload is left in
            // the bucket; the stream is closed either way.
            UploadPartResponse uploadPartResponse;
            try {
                uploadPartResponse = client.uploadPart(uploadPartRequest);
            } catch (RuntimeException e) {
                abortMultipartUpload(client, bucketName, objectKey, uploadId);
                throw e;
            } finally {
                fis.close();
            }
            // Only reached after a successful upload, so partETags holds one entry per finished
            // part, in part-number order.
            partETags.add(uploadPartResponse.getPartETag());
        }
        //完成分块上传
        completeMultipartUpload(client, bucketName, objectKey, uploadId, partETags);
    }

    /**
     * 该方法完成的内容包括：   1.生成uploadId   2.设置Object存储的storageClass
     */
    private String getMultipartUploadId(BosClient client, String bucketName, String objectKey, String storageClass) {
        // 新建InitiateMultipartUploadRequest并进行相关配置
        InitiateMultipartUploadRequest initiateRequest = new InitiateMultipartUploadRequest(bucketName, objectKey);
        // multipartUpload passes null here, so its uploads are initiated without a storage class
        // and take the service default.
        if (storageClass != null) {
            initiateRequest.withStorageClass(storageClass);
        }

        // 初始化分块上传事件并得到uploadId
        InitiateMultipartUploadResponse initiateResp = client.initiateMultipartUpload(initiateRequest);
        System.out.println("UploadId: " + initiateResp.getUploadId());
        return initiateResp.getUploadId();
    }

    /**
     * @param partETags
     *            ：分块上传结果集
     */
    private void completeMultipartUpload(BosClient client, String bucketName, String objectKey, String uploadId,
            List<PartETag> partETags) {
        CompleteMultipartUploadRequest completeRequest =
                new CompleteMultipartUploadRequest(bucketName, objectKey, uploadId, partETags);

        // Completion is the last step that uses this upload id. The returned ETag belongs to the
        // combined object and is printed rather than returned.
        CompleteMultipartUploadResponse completeResponse = client.completeMultipartUpload(completeRequest);
        //返回上传文件的ETag
        System.out.println(completeResponse.getETag());
    }

    /**
     * 抛弃(aborting)uploadId对应的分块上传事件
     */
    public void abortMultipartUpload(BosClient client, String bucketName, String objectKey, String uploadId) {
        AbortMultipartUploadRequest abortRequest = new AbortMultipartUploadRequest(bucketName, objectKey, uploadId);
        client.abortMultipartUpload(abortRequest);

    }

    /**
     * 功能描述：
     *  打印bucket中分块上传事件的key和uploadId
     */
    public void listMultipartUploads(BosClient client, String bucketName) {
        ListMultipartUploadsRequest listRequest = new ListMultipartUploadsRequest(bucketName);
        // Prints one line per upload still open in the bucket; its key and id can be passed to
        // listParts or abortMultipartUpload.
        ListMultipartUploadsResponse listResponse = client.listMultipartUploads(listRequest);
        for (MultipartUploadSummary multipartUpload : listResponse.getMultipartUploads()) {
            System.out.println("Key: " + multipartUpload.getKey() + " UploadId: " + multipartUpload.getUploadId());
        }
    }

    /**
     * 列出所有已上传的分块(part)的编号和ETag
     */
    public void listParts(BosClient client, String bucketName, String objectKey, String uploadId) {
        ListPartsRequest request = new ListPartsRequest(bucketName, objectKey, uploadId);
        ListPartsResponse response = client.listParts(request);
        for (PartSummary part : response.getParts()) {
            System.out.println("PartNumber: " + part.getPartNumber() + " ETag: " + part.getETag());
        }
    }

    /**
     * 读取未完成的分块上传的storageClass
     */
    public void listPartsStorageClass(BosClient client, String bucketName, String objectKey, String uploadId) {
        // Uses the listParts overload that takes the three identifiers directly. The storage class
        // reported is the one fixed when the upload was initiated.
        ListPartsResponse listPartsResponse = client.listParts(bucketName, objectKey, uploadId);
        System.out.println("StorageClass: " + listPartsResponse.getStorageClass());
    }

}
