/*
 * Uploads whole objects to BOS from a file, stream, byte array or string through the matching
 * BosClient putObject overload. Only the file overload reads the response, printing its ETag to
 * standard output. The others discard it, so no result or ETag reaches the caller from any
 * overload.
 */
package com.valdanix.util.bos.upload;

import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.model.PutObjectResponse;

import java.io.File;
import java.io.InputStream;

public class ObjectPutUtil {

	
	public void putObject(BosClient client,File file, String bucketName, String objectKey) {
		// 向存储空间bucketName上传对象objectKey, 内容为指定的文件
		 PutObjectResponse putObjectFromFileResponse = client.putObject(bucketName, objectKey, file);
        System.out.println(putObjectFromFileResponse.getETag());
	}
	
	public void putObject(BosClient client,InputStream inputStream, String bucketName, String objectKey) {
		// 向存储空间bucketName上传对象objectKey, 内容为输入流
        client.putObject(bucketName, objectKey, inputStream);
	}
	
	
	public void putObject(BosClient client,byte[] bytes, String bucketName, String objectKey) {
		// 向存储空间bucketName上传对象objectKey, 内容为byte数组
        client.putObject(bucketName, objectKey, bytes);
	}
	
	
	
	
	public void putObject(BosClient client,String text, String bucketName, String objectKey) {
		// 向存储空间bucketName上传对象objectKey, 内容为字符串
        client.putObject(bucketName, objectKey, text);
	}
	
	
	
}
