/*
 * Stand-in for the BOS object storage service: an HTTP server (the JDK's), in memory, answering the
 * calls that the BOS Java SDK makes for com.valdanix.util.bos, path style (/v1/<bucket>/<key>):
 * buckets (create, list, delete, location), object listing (prefix, delimiter, marker, maxKeys,
 * truncation), put, get, head, append with offsets, and multipart uploads (initiate, upload part,
 * complete, abort, list uploads, list parts). Each object and upload keeps the Content-Type and
 * x-bce-storage-class its request carried (STANDARD where none is sent). Requests are not authenticated.
 */
package com.valdanix.stubs.bos;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;

public class BosServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String LOCATION = "bj";
    private static final String STANDARD = "STANDARD";

    private static class BosObject {
        byte[] data;
        boolean appendable;
        String contentType;
        String storageClass;
        Instant lastModified = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }

    private static class Upload {
        final String key;
        final String uploadId = UUID.randomUUID().toString().replace("-", "");
        final Instant initiated = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        final NavigableMap<Integer, byte[]> parts = new TreeMap<>();
        final BosObject meta;

        Upload(String key, BosObject meta) {
            this.key = key;
            this.meta = meta;
        }
    }

    private static class Bucket {
        final String name;
        final Instant creationDate = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        final NavigableMap<String, BosObject> objects = new TreeMap<>();
        final Map<String, Upload> uploads = new LinkedHashMap<>();

        Bucket(String name) {
            this.name = name;
        }
    }

    /** An error answer: the HTTP status and BOS's error code */
    private static class BosError extends Exception {
        final int status;
        final String code;

        BosError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer server;
    private final NavigableMap<String, Bucket> buckets = new TreeMap<>();

    public BosServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        new BosServer(args.length > 0 ? Integer.parseInt(args[0]) : 8082).start();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The endpoint to give the SDK: http://127.0.0.1:port */
    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith("/v1")) {
                throw new BosError(404, "NoSuchResource", path);
            }
            String[] names = path.substring(3).replaceFirst("^/", "").split("/", 2);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            synchronized (buckets) {
                if (names[0].isEmpty()) {
                    listBuckets(exchange);
                } else if (names.length == 1 || names[1].isEmpty()) {
                    bucket(exchange, names[0], query);
                } else {
                    object(exchange, bucket(names[0]), names[1], query, body);
                }
            }
        } catch (BosError e) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("code", e.code);
            error.put("message", e.getMessage());
            error.put("requestId", UUID.randomUUID().toString());
            reply(exchange, e.status, error);
        } catch (RuntimeException e) {
            reply(exchange, 400, Map.of("code", "InvalidArgument", "message", String.valueOf(e.getMessage())));
        }
    }

    private void listBuckets(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        buckets.forEach((name, bucket) -> list.add(Map.of("name", name, "location", LOCATION,
                "creationDate", iso(bucket.creationDate))));
        reply(exchange, 200, Map.of("owner", owner(), "buckets", list));
    }

    private void bucket(HttpExchange exchange, String name, Map<String, String> query) throws IOException, BosError {
        String method = exchange.getRequestMethod();
        if ("PUT".equals(method)) {
            if (buckets.containsKey(name)) {
                throw new BosError(409, "BucketAlreadyExists", name);
            }
            // Any non-empty name is accepted as a bucket name here, whereas BOS enforces its
            // bucket naming rules on length and allowed characters and refuses other names.
            buckets.put(name, new Bucket(name));
            exchange.getResponseHeaders().set("Location", "/" + name);
            reply(exchange, 200, null);
        } else if ("DELETE".equals(method)) {
            if (!bucket(name).objects.isEmpty()) {
                throw new BosError(409, "BucketNotEmpty", name);
            }
            buckets.remove(name);
            reply(exchange, 200, null);
        } else if (query.containsKey("location")) {
            bucket(name);
            // Every bucket reports the fixed location bj, whatever created it, whereas BOS reports
            // the region the bucket was really created in.
            reply(exchange, 200, Map.of("locationConstraint", LOCATION));
        } else if (query.containsKey("uploads")) {
            // Listing multipart uploads ignores prefix, delimiter, keyMarker and maxUploads and
            // always returns every upload as one untruncated page, whereas BOS applies those
            // parameters and pages the result.
            List<Map<String, Object>> uploads = new ArrayList<>();
            for (Upload upload : bucket(name).uploads.values()) {
                uploads.add(Map.of("key", upload.key, "uploadId", upload.uploadId, "owner", owner(),
                        "initiated", iso(upload.initiated), "storageClass", upload.meta.storageClass));
            }
            reply(exchange, 200, Map.of("bucket", name, "keyMarker", "", "maxUploads", 1000, "isTruncated", false,
                    "uploads", uploads));
        } else {
            listObjects(exchange, name, bucket(name), query);
        }
    }

    private void listObjects(HttpExchange exchange, String name, Bucket bucket, Map<String, String> query) throws IOException {
        String prefix = query.getOrDefault("prefix", "");
        String delimiter = query.getOrDefault("delimiter", "");
        String marker = query.getOrDefault("marker", "");
        // maxKeys is used as sent with no upper bound, whereas BOS caps one listing page at 1000
        // keys.
        int maxKeys = Integer.parseInt(query.getOrDefault("maxKeys", "1000"));
        List<Map<String, Object>> contents = new ArrayList<>();
        List<Map<String, Object>> commonPrefixes = new ArrayList<>();
        String last = null;
        boolean truncated = false;
        for (Map.Entry<String, BosObject> entry : bucket.objects.tailMap(marker, false).entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(prefix)) {
                continue;
            }
            int cut = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            String commonPrefix = cut < 0 ? null : key.substring(0, cut + delimiter.length());
            if (commonPrefix != null && (commonPrefix.equals(last) || commonPrefix.compareTo(marker) <= 0)) {
                continue;
            }
            if (contents.size() + commonPrefixes.size() == maxKeys) {
                truncated = true;
                break;
            }
            if (commonPrefix != null) {
                commonPrefixes.add(Map.of("prefix", commonPrefix));
                last = commonPrefix;
            } else {
                BosObject object = entry.getValue();
                contents.add(Map.of("key", key, "lastModified", iso(object.lastModified), "eTag", md5(object.data),
                        "size", object.data.length, "storageClass", object.storageClass, "owner", owner()));
                last = key;
            }
        }
        Map<String, Object> listing = new LinkedHashMap<>();
        listing.put("name", name);
        listing.put("prefix", prefix);
        listing.put("delimiter", delimiter);
        listing.put("marker", marker);
        listing.put("maxKeys", maxKeys);
        listing.put("isTruncated", truncated);
        if (truncated) {
            listing.put("nextMarker", last);
        }
        listing.put("contents", contents);
        listing.put("commonPrefixes", commonPrefixes);
        reply(exchange, 200, listing);
    }

    private void object(HttpExchange exchange, Bucket bucket, String key, Map<String, String> query, byte[] body)
            throws IOException, BosError {
        String method = exchange.getRequestMethod();
        String uploadId = query.get("uploadId");
        if ("POST".equals(method) && query.containsKey("uploads")) {
            Upload upload = new Upload(key, newObject(exchange));
            bucket.uploads.put(upload.uploadId, upload);
            reply(exchange, 200, Map.of("bucket", bucket.name, "key", key, "uploadId", upload.uploadId));
        } else if (uploadId != null) {
            Upload upload = bucket.uploads.get(uploadId);
            if (upload == null || !upload.key.equals(key)) {
                throw new BosError(404, "NoSuchUpload", uploadId);
            }
            multipart(exchange, bucket, upload, method, query, body);
        } else if ("PUT".equals(method)) {
            // Only Content-Type and the storage class are kept: x-bce-meta-* user metadata and a
            // sent Content-MD5 are ignored, whereas BOS stores the metadata and rejects a body
            // whose MD5 does not match the header.
            BosObject object = newObject(exchange);
            object.data = body;
            bucket.objects.put(key, object);
            exchange.getResponseHeaders().set("ETag", md5(body));
            reply(exchange, 200, null);
        } else if ("POST".equals(method) && query.containsKey("append")) {
            BosObject object = bucket.objects.get(key);
            long offset = Long.parseLong(query.getOrDefault("offset", "0"));
            long length = object == null ? 0 : object.data.length;
            if (object != null && !object.appendable) {
                throw new BosError(409, "ObjectUnappendable", key);
            }
            if (offset != length) {
                throw new BosError(409, "OffsetIncorrect", "offset " + offset + ", object length " + length);
            }
            if (object == null) {
                object = newObject(exchange);
                object.data = new byte[0];
                object.appendable = true;
                bucket.objects.put(key, object);
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.writeBytes(object.data);
            data.writeBytes(body);
            object.data = data.toByteArray();
            object.lastModified = Instant.now().truncatedTo(ChronoUnit.SECONDS);
            exchange.getResponseHeaders().set("ETag", md5(object.data));
            exchange.getResponseHeaders().set("Content-MD5", md5(body));
            exchange.getResponseHeaders().set("x-bce-next-append-offset", String.valueOf(object.data.length));
            reply(exchange, 200, null);
        } else if ("DELETE".equals(method)) {
            object(bucket, key);
            bucket.objects.remove(key);
            reply(exchange, 200, null);
        } else if ("GET".equals(method) || "HEAD".equals(method)) {
            // The whole object is always sent because a Range header is ignored here, whereas BOS
            // answers a ranged GET with 206 and only the requested bytes.
            BosObject object = object(bucket, key);
            exchange.getResponseHeaders().set("Content-Type", object.contentType);
            exchange.getResponseHeaders().set("ETag", md5(object.data));
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(object.lastModified.atOffset(ZoneOffset.UTC)));
            exchange.getResponseHeaders().set("x-bce-storage-class", object.storageClass);
            exchange.getResponseHeaders().set("x-bce-object-type", object.appendable ? "Appendable" : "Normal");
            if (object.appendable) {
                exchange.getResponseHeaders().set("x-bce-next-append-offset", String.valueOf(object.data.length));
            }
            if ("HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(object.data.length));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            } else {
                exchange.sendResponseHeaders(200, object.data.length == 0 ? -1 : object.data.length);
                exchange.getResponseBody().write(object.data);
                exchange.close();
            }
        } else {
            throw new BosError(405, "MethodNotAllowed", method);
        }
    }

    private void multipart(HttpExchange exchange, Bucket bucket, Upload upload, String method, Map<String, String> query,
            byte[] body) throws IOException, BosError {
        if ("PUT".equals(method)) {
            upload.parts.put(Integer.parseInt(query.get("partNumber")), body);
            exchange.getResponseHeaders().set("ETag", md5(body));
            reply(exchange, 200, null);
        } else if ("POST".equals(method)) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (JsonNode part : JSON.readTree(body).path("parts")) {
                byte[] bytes = upload.parts.get(part.path("partNumber").asInt());
                if (bytes == null || !md5(bytes).equals(part.path("eTag").asText())) {
                    throw new BosError(400, "InvalidPart", part.toString());
                }
                data.writeBytes(bytes);
            }
            BosObject object = upload.meta;
            object.data = data.toByteArray();
            object.lastModified = Instant.now().truncatedTo(ChronoUnit.SECONDS);
            bucket.objects.put(upload.key, object);
            bucket.uploads.remove(upload.uploadId);
            reply(exchange, 200, Map.of("location", "/" + bucket.name + "/" + upload.key, "bucket", bucket.name, "key", upload.key,
                    "eTag", md5(object.data)));
        } else if ("DELETE".equals(method)) {
            bucket.uploads.remove(upload.uploadId);
            reply(exchange, 200, null);
        } else {
            List<Map<String, Object>> parts = new ArrayList<>();
            // Each part reports the upload's initiation time as lastModified, and partNumberMarker
            // and maxParts are ignored so the full list comes back untruncated, whereas BOS gives
            // each part its own upload time and pages the list.
            upload.parts.forEach((number, bytes) -> parts.add(Map.of("partNumber", number, "eTag", md5(bytes),
                    "size", bytes.length, "lastModified", iso(upload.initiated))));
            Map<String, Object> listing = new HashMap<>();
            listing.put("bucket", bucket.name);
            listing.put("key", upload.key);
            listing.put("uploadId", upload.uploadId);
            listing.put("initiated", iso(upload.initiated));
            listing.put("owner", owner());
            listing.put("storageClass", upload.meta.storageClass);
            listing.put("partNumberMarker", 0);
            listing.put("nextPartNumberMarker", upload.parts.isEmpty() ? 0 : upload.parts.lastKey());
            listing.put("maxParts", 1000);
            listing.put("isTruncated", false);
            listing.put("parts", parts);
            reply(exchange, 200, listing);
        }
    }

    /** A new object with the Content-Type and storage class that the request carried */
    private static BosObject newObject(HttpExchange exchange) {
        BosObject object = new BosObject();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        object.contentType = contentType == null ? "application/octet-stream" : contentType;
        String storageClass = exchange.getRequestHeaders().getFirst("x-bce-storage-class");
        object.storageClass = storageClass == null ? STANDARD : storageClass;
        return object;
    }

    private Bucket bucket(String name) throws BosError {
        Bucket bucket = buckets.get(name);
        if (bucket == null) {
            throw new BosError(404, "NoSuchBucket", name);
        }
        return bucket;
    }

    private static BosObject object(Bucket bucket, String key) throws BosError {
        BosObject object = bucket.objects.get(key);
        if (object == null) {
            throw new BosError(404, "NoSuchKey", key);
        }
        return object;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static Map<String, String> owner() {
        // Every owner is this fixed id and display name, whereas BOS reports the id and name of
        // the account that owns the bucket.
        return Map.of("id", "owner", "displayName", "owner");
    }

    private static String iso(Instant instant) {
        return DateTimeFormatter.ISO_INSTANT.format(instant);
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : JSON.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("x-bce-request-id", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
