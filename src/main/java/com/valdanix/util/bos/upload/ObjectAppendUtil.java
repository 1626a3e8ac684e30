/*
 * Appends content to a BOS appendable object from a file, stream, byte array or string, each
 * overload passing straight to the matching client call. Only the file overload reads the
 * response: it prints the ETag, next offset and MD5, then appends again.
 */
package com.valdanix.util.bos.upload;

import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.model.AppendObjectRequest;
import com.baidubce.services.bos.model.AppendObjectResponse;

import java.io.File;
import java.io.InputStream;

public class ObjectAppendUtil {
	public void appendObject(BosClient client,File file, String bucketName, String objectKey) {
		// 向存储空间bucketName追加对象objectKey, 内容为指定的文件
		AppendObjectResponse appendObjectFromFileResponse =
				client.appendObject(bucketName, objectKey, file);
        System.out.println(appendObjectFromFileResponse.getETag());
        System.out.println(appendObjectFromFileResponse.getNextAppendOffset());
        System.out.println(appendObjectFromFileResponse.getContentMd5());
        
        //继续上传，构造下一次上传的请求 AppendObjectRequest
        //配置唯一字段 Offset 即可        
        //下次上传的Offset为上次返回的NextAppendOffset
        // A follow-up append has to carry the previous NextAppendOffset, because appending at any
        // other offset is rejected by the service.
        AppendObjectRequest appendObjectFromFileRequest =
                new AppendObjectRequest(bucketName, objectKey, file);
        // The request reuses the same file, so after both calls the object holds the file's bytes
        // twice. The second copy starts where the first ended.
        appendObjectFromFileRequest.setOffset(appendObjectFromFileResponse.getNextAppendOffset());
        client.appendObject(appendObjectFromFileRequest);
	}
	
	
	/**
	 * The stream, byte and string overloads discard the response, so callers never see the next
	 * append offset they would need for a follow-up append.
	 */
	public void appendObject(BosClient client,InputStream inputStream, String bucketName, String objectKey) {
		// 向存储空间bucketName追加对象objectKey, 内容为输入流
		 client.appendObject(bucketName, objectKey, inputStream);
	}
	
	
	public void appendObject(BosClient client,byte[] bytes, String bucketName, String objectKey) {
		// 向存储空间bucketName追加对象objectKey, 内容为byte数组
		 client.appendObject(bucketName, objectKey, bytes);
	}
	
	
	
	
	public void appendObject(BosClient client,String text, String bucketName, String objectKey) {
		// 向存储空间bucketName追加对象objectKey, 内容为字符串
		 client.appendObject(bucketName, objectKey, text);
	}
	
	
	
}
