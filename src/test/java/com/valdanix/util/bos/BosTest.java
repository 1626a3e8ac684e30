/*
 * Runs the BOS helper classes against a BosServer started inside the test, through a real BOS SDK
 * client. Each test instance builds its own server and client in field initializers, creates the
 * shared bucket before the test and stops the server after it. JUnit's default per-method
 * lifecycle therefore gives every test an empty server. Several helpers print their results
 * instead of returning them, so those tests check captured standard output. Other tests read
 * objects back through the SDK.
 */
package com.valdanix.util.bos;

import static org.assertj.core.api.Assertions.assertThat;

import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;
import com.baidubce.services.bos.model.InitiateMultipartUploadRequest;
import com.baidubce.services.bos.model.ListObjectsResponse;
import com.baidubce.services.bos.model.PutObjectRequest;
import com.baidubce.services.bos.model.UploadPartRequest;
import com.valdanix.stubs.bos.BosServer;
import com.valdanix.util.bos.repository.AbstractRepository;
import com.valdanix.util.bos.upload.MultipartUploadUtil;
import com.valdanix.util.bos.upload.ObjectAppendUtil;
import com.valdanix.util.bos.upload.ObjectPutUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * The BOS helpers through the BOS SDK, against the BOS stand-in server.
 */
@ExtendWith(OutputCaptureExtension.class)
class BosTest {
    private static final String BUCKET = "logs-archive";
    /**
     * Port 0 is passed in, and everything else learns the address through getEndpoint afterwards,
     * never from a fixed port.
     */
    private final BosServer server = startServer();
    /**
     * This field must stay below server: Java runs instance field initializers in textual order,
     * so server is already running when the client config reads its endpoint.
     */
    private final BosClient client = ClientUtil.getBosClient(KeyUtil.getConfig("ak", "sk", server.getEndpoint()));
    @TempDir
    Path dir;

    /**
     * A field initializer in a class with only the implicit constructor cannot throw a checked
     * exception, so a failed start is rethrown unchecked and fails the test instance.
     */
    private static BosServer startServer() {
        try {
            BosServer server = new BosServer(0);
            server.start();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeEach
    void createBucket() {
        // Every test relies on this bucket existing first, which is also why it appears first in
        // the bucket listing checked below.
        new BucketUtil().createBucket(client, BUCKET);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Reads the whole object as UTF-8. The try-with-resources closes the SDK content stream even
     * when reading fails.
     */
    private String read(String key) throws Exception {
        try (InputStream in = client.getObject(BUCKET, key).getObjectContent()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private File file(String content) throws Exception {
        // The nanoTime suffix gives each call its own file, so a second file() call in one test
        // does not overwrite the first one's content.
        return Files.writeString(dir.resolve("f" + System.nanoTime()), content).toFile();
    }

    @Test
    void clientConfigAndBuckets(CapturedOutput output) {
        BosClientConfiguration config = KeyUtil.getConfig("ak", "sk", server.getEndpoint());
        assertThat(config.getCredentials().getAccessKeyId()).isEqualTo("ak");
        assertThat(config.getCredentials().getSecretKey()).isEqualTo("sk");
        assertThat(config.getEndpoint()).isEqualTo(server.getEndpoint());
        // A blank endpoint must fall back to the SDK's default endpoint, the same one a fresh
        // BosClientConfiguration carries.
        assertThat(KeyUtil.getConfig("ak", "sk", " ").getEndpoint()).isEqualTo(new BosClientConfiguration().getEndpoint());

        BucketUtil buckets = new BucketUtil();
        buckets.createBucket(client, "photos");
        buckets.listBuckets(client);
        // listBuckets prints one name per line, and both names must sit on consecutive lines in
        // this order.
        assertThat(output).contains(BUCKET + System.lineSeparator() + "photos");
        buckets.getLocation(client);
        // Whole lines are compared, so "bj" only counts where a line holds nothing else.
        assertThat(output.getOut().lines().filter("bj"::equals)).hasSize(4);
        buckets.deleteBucket(client, "photos");
        // After the delete only the per-test bucket remains.
        assertThat(client.listBuckets().getBuckets()).extracting(b -> b.getName()).containsExactly(BUCKET);
    }

    @Test
    void listingPagesAndLimits() {
        ObjectPutUtil put = new ObjectPutUtil();
        for (String key : new String[] {"a/1", "a/2", "b/1", "c", "d", "e"}) {
            put.putObject(client, key, BUCKET, key);
        }
        // Marker a/, delimiter /, at most 3 entries. a/1 and a/2 fold into prefix a/, which does
        // not sort after the marker. b/1 folds into b/, and c and d fill the other two slots. The
        // page is therefore truncated, with next marker d.
        ListObjectsResponse page = ObjectUtil.findPage(client, BUCKET, null, "/", "a/", 3);
        assertThat(page.getCommonPrefixes()).containsExactly("b/");
        assertThat(page.getContents()).extracting(o -> o.getKey()).containsExactly("c", "d");
        assertThat(page.isTruncated()).isTrue();
        assertThat(page.getNextMarker()).isEqualTo("d");
        // With prefix a/ and no marker or limit, both a/ keys come back as contents.
        assertThat(ObjectUtil.findPage(client, BUCKET, "a/", " ", null, null).getContents()).hasSize(2);

        // Zero-padding to three digits makes lexical order match numeric order, which the last-key
        // checks below rely on.
        for (int i = 0; i < 510; i++) {
            put.putObject(client, new byte[] {1}, BUCKET, String.format("many/%03d", i));
        }
        assertThat(ObjectUtil.findList(client, BUCKET, "many/", null, null, null).getContents()).hasSize(510);
        // A limit of 505 keeps keys 000 through 504, so the last one is many/504.
        assertThat(ObjectUtil.findList(client, BUCKET, "many/", null, null, 505).getContents()).hasSize(505)
                .last().extracting(o -> o.getKey()).isEqualTo("many/504");
        // No prefix, marker many/, limit 3. Every earlier key (a/1 to e) sorts before many/, so
        // the first three after the marker are many/000 to many/002.
        assertThat(ObjectUtil.findList(client, BUCKET, null, null, "many/", 3).getContents())
                .extracting(o -> o.getKey()).containsExactly("many/000", "many/001", "many/002");

        // Instantiated through an empty anonymous subclass, so only the inherited methods are
        // tested.
        AbstractRepository repository = new AbstractRepository(client) {
        };
        assertThat(repository.findListOfObjectKey(BUCKET, "a/", null, null, null)).containsExactly("a/1", "a/2");
        // An empty listing yields null, not an empty list.
        assertThat(repository.findListOfObjectKey(BUCKET, "none/", null, null, null)).isNull();
    }

    @Test
    void objectInfoAndPut() throws Exception {
        ObjectPutUtil put = new ObjectPutUtil();
        // One call for each putObject overload: File, InputStream, byte[] and String.
        put.putObject(client, file("from file"), BUCKET, "file");
        put.putObject(client, new ByteArrayInputStream("from stream".getBytes()), BUCKET, "stream");
        put.putObject(client, "from bytes".getBytes(), BUCKET, "bytes");
        put.putObject(client, "from string", BUCKET, "string");
        assertThat(read("file") + read("stream") + read("bytes") + read("string"))
                .isEqualTo("from filefrom streamfrom bytesfrom string");

        // The URL is opened with plain URL.openStream, without the SDK client, and must still
        // serve the object.
        try (InputStream in = ObjectUtil.generatePresignedUrl(client, BUCKET, "file", 60).openStream()) {
            assertThat(in.readAllBytes()).isEqualTo("from file".getBytes());
        }
        // The generated URL is path-style, /v1/<bucket>/<key>, followed by a query string.
        assertThat(new AbstractRepository(client) {
        }.generatePresignedUrl(BUCKET, "file", 60).toString()).contains("/v1/" + BUCKET + "/file?");
        // "from string" is 11 bytes long.
        assertThat(ObjectUtil.getObjectMeta(client, BUCKET, "string").getContentLength()).isEqualTo(11);
        assertThat(ObjectUtil.getStorageClass(client, BUCKET, "string")).isEqualTo("STANDARD");
        File text = Files.writeString(dir.resolve("note.txt"), "ia").toFile();
        // The storage class is set through a raw SDK request, so getStorageClass is checked on a
        // class other than STANDARD.
        client.putObject(new PutObjectRequest(BUCKET, "ia", text).withStorageClass("STANDARD_IA"));
        assertThat(ObjectUtil.getStorageClass(client, BUCKET, "ia")).isEqualTo("STANDARD_IA");
        // The object was uploaded from a file named note.txt, and text/plain is expected back.
        assertThat(ObjectUtil.getObjectMeta(client, BUCKET, "ia").getContentType()).isEqualTo("text/plain");
    }

    @Test
    void appendAndMultipartUpload(CapturedOutput output) throws Exception {
        ObjectAppendUtil append = new ObjectAppendUtil();
        append.appendObject(client, file("abc"), BUCKET, "file");
        append.appendObject(client, new ByteArrayInputStream("s".getBytes()), BUCKET, "stream");
        append.appendObject(client, "b".getBytes(), BUCKET, "bytes");
        append.appendObject(client, "t", BUCKET, "string");
        assertThat(read("file") + read("stream") + read("bytes") + read("string")).isEqualTo("abcabcsbt");

        MultipartUploadUtil multipart = new MultipartUploadUtil();
        // With 10 as the last argument, the 25-byte file splits into parts of 10, 10 and 5 bytes,
        // so a short final part is covered.
        multipart.multipartUpload(client, file("0123456789abcdefghij-tail"), BUCKET, "parts", 10);
        assertThat(read("parts")).isEqualTo("0123456789abcdefghij-tail");

        // This upload is left open so the list helpers below have something to print, including
        // its COLD storage class.
        String uploadId = client.initiateMultipartUpload(new InitiateMultipartUploadRequest(BUCKET, "open").withStorageClass("COLD")).getUploadId();
        // Part number 1 with a declared size of 2, matching the two bytes of "xy".
        UploadPartRequest part = new UploadPartRequest(BUCKET, "open", uploadId, 1, 2, new ByteArrayInputStream("xy".getBytes()));
        String eTag = client.uploadPart(part).getETag();
        multipart.listMultipartUploads(client, BUCKET);
        multipart.listParts(client, BUCKET, "open", uploadId);
        multipart.listPartsStorageClass(client, BUCKET, "open", uploadId);
        assertThat(output).contains("Key: open UploadId: " + uploadId, "PartNumber: 1 ETag: " + eTag, "StorageClass: COLD");
        multipart.abortMultipartUpload(client, BUCKET, "open", uploadId);
        // Aborting removes the only open upload, so the listing comes back empty.
        assertThat(client.listMultipartUploads(BUCKET).getMultipartUploads()).isEmpty();
    }
}
