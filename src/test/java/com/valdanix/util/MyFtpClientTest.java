/*
 * Starts an embedded FTP server on localhost whose only user, ftp, has a temp home folder and
 * write permission. It then drives MyFtpClient through a failed and a successful login, an upload
 * into folders that do not exist yet, a download, and two failures: a missing remote file, and a
 * path blocked by an existing file. Each operation reports success as a boolean. Logout and
 * disconnect must leave the underlying client unconnected, and the server is stopped even when an
 * assertion fails.
 */
package com.valdanix.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdanix.util.ftp.MyFtpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MyFtpClientTest {

    @Test
    void uploadAndDownloadOverFtp(@TempDir Path home) throws Exception {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the server pick a free port, read back from the started listener.
        listener.setPort(0);
        serverFactory.addListener("default", listener.createListener());
        // With no properties file set, users live only in memory.
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("ftp");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        // Without WritePermission the server would refuse both the upload and the folder creation.
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);
        serverFactory.setUserManager(users);
        FtpServer server = serverFactory.createServer();
        server.start();
        int port = ((DefaultFtpServer) server).getListener("default").getPort();
        try {
            MyFtpClient refused = new MyFtpClient();
            assertThat(refused.connect("127.0.0.1", port)).isTrue();
            // A wrong password makes login return false rather than throw. The connection itself
            // still succeeds.
            assertThat(refused.login("ftp", "wrong")).isFalse();
            refused.disconnect();

            MyFtpClient client = new MyFtpClient();
            assertThat(client.connect("127.0.0.1", port)).isTrue();
            assertThat(client.login("ftp", "secret")).isTrue();
            byte[] content = "reading 42".getBytes(StandardCharsets.UTF_8);
            // The remote folders data and its subfolder do not exist yet, so a true result shows
            // upload creates them.
            assertThat(client.upload(new ByteArrayInputStream(content), "/data/2026/r.txt")).isTrue();
            assertThat(Files.readAllBytes(home.resolve("data/2026/r.txt"))).isEqualTo(content);

            ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
            assertThat(client.download("/data/2026/r.txt", downloaded)).isTrue();
            assertThat(downloaded.toByteArray()).isEqualTo(content);
            // A missing remote file makes download return false.
            assertThat(client.download("/nowhere/r.txt", new ByteArrayOutputStream())).isFalse();
            // a folder the server refuses to make (a file stands there) fails the upload
            Files.writeString(home.resolve("other"), "");
            // A plain file named "other" blocks making that folder, so the upload returns false.
            assertThat(client.upload(new ByteArrayInputStream(content), "/other/r.txt")).isFalse();

            client.logout();
            client.disconnect();
            assertThat(client.getFtpClient().isConnected()).isFalse();
        } finally {
            server.stop();
        }
    }
}
