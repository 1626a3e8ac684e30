/*
 * Stand-in for the ONS HTTP service: answers the ONS HTTP SDK's publish call
 * (POST /topics/<topic>/messages with a <Message> XML body) and keeps what it received, in memory.
 */
package com.valdanix.stubs.ons;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OnsHttpServer {
    private static final Pattern PUBLISH_PATH = Pattern.compile("/topics/([^/]+)/messages");

    /** A message as published: its topic, body, tag and properties ("KEYS:key|...") */
    public static class Received {
        public final String topic;
        public final String body;
        public final String tag;
        public final String properties;

        Received(String topic, String body, String tag, String properties) {
            this.topic = topic;
            this.body = body;
            this.tag = tag;
            this.properties = properties;
        }
    }

    private final HttpServer server;
    private final List<Received> received = new CopyOnWriteArrayList<>();

    public OnsHttpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        new OnsHttpServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081).start();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<Received> getReceived() {
        return received;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher path = PUBLISH_PATH.matcher(exchange.getRequestURI().getPath());
        // Any topic name is accepted and no signature or authorization header is checked, whereas
        // the ONS service rejects unsigned requests and topics that do not exist.
        if (!"POST".equals(exchange.getRequestMethod()) || !path.matches()) {
            reply(exchange, 404, "<Error><Code>NotFound</Code><Message>no such resource</Message></Error>");
            return;
        }
        try (InputStream in = exchange.getRequestBody()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element message = factory.newDocumentBuilder().parse(in).getDocumentElement();
            String body = text(message, "MessageBody");
            received.add(new Received(path.group(1), body, text(message, "MessageTag"), text(message, "Properties")));
            String md5 = toHex(MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8)));
            reply(exchange, 201, "<Message xmlns=\"http://mq.aliyuncs.com/doc/v1\"><MessageId>" + UUID.randomUUID()
                    + "</MessageId><MessageBodyMD5>" + md5 + "</MessageBodyMD5></Message>");
        } catch (Exception e) {
            reply(exchange, 400, "<Error><Code>InvalidArgument</Code><Message>" + e.getMessage() + "</Message></Error>");
        }
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
