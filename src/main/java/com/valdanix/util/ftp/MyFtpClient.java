/*
 * Wraps one Apache Commons Net FTP client in boolean-returning calls that log each failure and
 * report it as false instead of throwing. The expected order is connect, then login (which
 * switches to passive mode), then upload or download, then logout and disconnect. Transfers split
 * a remote path at its last "/" into a directory and a file name, change into that directory and
 * move the bytes in binary mode. Upload creates any missing directories first; download does not.
 * Every method acts on the same client, so its connection and working directory carry over between
 * calls.
 */
package com.valdanix.util.ftp;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unix 风格的FTP客户端
 */
public class MyFtpClient {
	private Logger logger = LoggerFactory.getLogger(MyFtpClient.class);

	public static final String FTP_PATH_SEPARATOR = "/";

	/**
	 * The one client that every method uses; its working directory changes on each upload or
	 * download and stays changed afterwards.
	 */
	private FTPClient ftpClient = new FTPClient();

	public FTPClient getFtpClient() {
		return ftpClient;
	}

	/**
	 * 初始化FTP客户端
	 */
	public MyFtpClient() {
		// 设置编码避免中文乱码
		this.ftpClient.setControlEncoding("UTF-8");
		// 设置连接保持
		this.ftpClient.setControlKeepAliveTimeout(300);
	}

	/**
	 * 连接指定的FTP服务器
	 */
	public boolean connect(String host, int port) {
		try {
			logger.info("connect, host:{} port:{}", host, port);
			// 连接到FTP服务器
			ftpClient.connect(host, port);
			showServerReply();
			int replyCode = ftpClient.getReplyCode();
			// Checks the server's greeting reply: any code outside 2xx, for example 421, is
			// treated as a refusal.
			if (!FTPReply.isPositiveCompletion(replyCode)) {
				// 不合法的状态码
				logger.error("server refused this connection");
				// 强制断开连接
				disconnect();
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.error(e.toString(), e);
			// Also runs when the connect call itself fails; disconnect returns at once if no
			// socket was opened.
			disconnect();
			return false;
		}
	}

	/**
	 * 登录FTP服务器
	 */
	public boolean login(String userName, String password) {
		try {
			boolean success = this.ftpClient.login(userName, password);
			if (!success) {
				// 登录失败
				// 若登录不成功，强制退出登录
				this.ftpClient.logout();
				logger.error("login failed");
				return false;
			}
			logger.info("login successfully");
			// 使用本地被动模式
			this.ftpClient.enterLocalPassiveMode();
			return true;
		} catch (Exception e) {
			logger.error(e.toString(), e);
			return false;
		}
	}

	/**
	 * 上传文件
	 */
	public boolean upload(InputStream is, String remoteFile) {
		try {
			// A path with no "/" gives -1 here and substring(0, -1) throws, so upload returns
			// false; "/a.txt" gives an empty path and changeOrMakeDirectory leaves the working
			// directory unchanged.
			int fileIndex = remoteFile.lastIndexOf(FTP_PATH_SEPARATOR);
			String path = remoteFile.substring(0, fileIndex);
			String fileName = remoteFile.substring(fileIndex + 1);
			changeOrMakeDirectory(ftpClient, path);
			// 设置文件传输格式为 二进制
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			logger.info("upload to ftp server begin, path:{} fileName:{}", path, fileName);
			boolean done = ftpClient.storeFile(fileName, is);
			if (done) {
				logger.info("upload successfully, path:{} fileName:{}", path, fileName);
			} else {
				logger.error("upload failed, path:{} fileName:{}", path, fileName);
				showServerReply();
			}
			return done;
		} catch (Exception e) {
			logger.error(e.toString(), e);
			return false;
		}
	}

	/**
	 * 下载文件
	 */
	public boolean download(String remoteFile, OutputStream os) {
		try {
			int fileIndex = remoteFile.lastIndexOf(FTP_PATH_SEPARATOR);
			// Uses the same split as upload: "/data/in/a.txt" gives the path "/data/in" and the
			// file name "a.txt".
			String path = remoteFile.substring(0, fileIndex);
			String fileName = remoteFile.substring(fileIndex + 1);

			// Unlike upload, a missing directory is not created; the download stops and returns
			// false.
			boolean result = this.ftpClient.changeWorkingDirectory(path);
			if (!result) {
				logger.error("ftp path[{}] not existed", path);
				return false;
			}
			// 设置文件传输格式为 二进制
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			logger.info("download from ftp begin, path:{} fileName:{}", path, fileName);
			boolean done = ftpClient.retrieveFile(fileName, os);
			if (done) {
				logger.info("download successfully, path:{} fileName:{}", path, fileName);
			} else {
				logger.error("download failed, path:{} fileName:{}", path, fileName);
				showServerReply();
			}
			return done;
		} catch (Exception e) {
			logger.error(e.toString(), e);
			return false;
		}
	}

	/**
	 * 切换目录到指定文件夹，若没有则提前创建与切换目录
	 */
	private static void changeOrMakeDirectory(FTPClient ftpClient, String directory) throws IOException {
		List<String> folderNameList = Lists.newArrayList();
		// Blank segments are dropped, so "/a//b/" gives ["a", "b"] and doubled or trailing
		// separators do no harm.
		Arrays.stream(directory.split(FTP_PATH_SEPARATOR)).filter(StringUtils::isNotBlank).forEach(folderNameList::add);
		StringBuilder path = new StringBuilder();
		// Every prefix is absolute from the root, so the walk does not depend on the current
		// directory. A makeDirectory failure shows up when the final directory cannot be entered.
		for (String folderName : folderNameList) {
			path.append(FTP_PATH_SEPARATOR).append(folderName);
			// 切换进入文件夹
			if (!ftpClient.changeWorkingDirectory(path.toString())) {
				// 文件夹不存在，新建文件夹。
				ftpClient.makeDirectory(path.toString());
			}
		}
		// 切换到最终目录
		if (!ftpClient.changeWorkingDirectory(path.toString()) && path.length() > 0) {
			throw new IOException("ftp path[" + path + "] could not be entered");
		}
	}

	/**
	 * 显示服务器提示
	 */
	public void showServerReply() {
		String[] arr = ftpClient.getReplyStrings();
		// Returns without logging when the server has sent no reply lines.
		if (ArrayUtils.isEmpty(arr)) {
			return;
		}
		for (String str : arr) {
			logger.info("server reply: {}", str);
		}
	}

	/**
	 * 退出账号
	 */
	public void logout() {
		try {
			// Ends only the FTP session; the socket stays open until disconnect is called.
			ftpClient.logout();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 断开连接
	 */
	public void disconnect() {
		// Returning early lets connect's failure paths call this whether or not a connection was
		// made.
		if (!ftpClient.isConnected()) {
			return;
		}
		try {
			ftpClient.disconnect();
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}
}
