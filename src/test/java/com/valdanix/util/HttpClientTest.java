/*
 * Runs AcsHttpClient against MockWebServer, where each answer call queues exactly one canned JSON
 * response and returns its URL. Responses and recorded requests pair up in order. The tests check,
 * first, Mono and ResponseEntity GET and POST calls, including custom headers and an empty body.
 * They then check query-string building from maps with nulls, lists and arrays, and decoding into
 * Result. Finally, they check that HTTP errors surface as typed WebClientResponseException
 * subclasses and that nested map parameters are rejected.
 */
package com.valdanix.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.valdanix.dto.Result;
import com.valdanix.util.http.client.AcsHttpClient;
import com.valdanix.util.http.client.util.HttpUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

class HttpClientTest {
    /**
     * Decodes any JSON object body into a string-keyed map, for example {"a":1} into a=1.
     */
    private static final ParameterizedTypeReference<Map<String, Object>> MAP = new ParameterizedTypeReference<>() {
    };
    /**
     * A fresh server per test instance. It starts on the first url() call and is shut down after
     * each test.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Wraps a default WebClient with no base URL, so every call passes the full URL.
     */
    private final AcsHttpClient client = new AcsHttpClient(WebClient.create());

    @AfterEach
    void stop() throws Exception {
        server.shutdown();
    }

    private String answer(String json) {
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody(json));
        // Calls pair with responses in FIFO order, so each answer must be queued just before the
        // call that uses it.
        return server.url("/acs").toString();
    }

    @Test
    void monoAndEntityCalls() throws Exception {
        assertThat(client.getToMono(answer("{\"a\":1}"), MAP).block()).containsEntry("a", 1);
        ResponseEntity<Map<String, Object>> entity = client.getToEntity(answer("{\"b\":2}"), h -> h.set("X-Token", "t"), MAP).block();
        assertThat(entity.getStatusCodeValue()).isEqualTo(200);
        assertThat(entity.getBody()).containsEntry("b", 2);
        // Requests are recorded in send order. The first take is the getToMono GET, and the second
        // is the getToEntity request carrying X-Token.
        assertThat(server.takeRequest().getMethod()).isEqualTo("GET");
        assertThat(server.takeRequest().getHeader("X-Token")).isEqualTo("t");

        assertThat(client.postToMono(answer("{}"), Map.of("k", "v"), MAP).block()).isEmpty();
        // The map body is sent as compact JSON.
        assertThat(server.takeRequest().getBody().readUtf8()).isEqualTo("{\"k\":\"v\"}");
        assertThat(client.postToEntity(answer("{}"), h -> {
        }, null, MAP).block().getBody()).isEmpty();
        RecordedRequest empty = server.takeRequest();
        assertThat(empty.getMethod()).isEqualTo("POST");
        // A null body sends a POST with zero bytes rather than a JSON "null".
        assertThat(empty.getBodySize()).isZero();
    }

    @Test
    void acsCallsTakeQueryHeadersAndDecodeResult() throws Exception {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("a", 1);
        // The list holds a null element, to check that it is skipped.
        params.put("b", Arrays.asList(2, null, 3));
        params.put("c", null);
        params.put("d", new int[] {4, 5});
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Tenant", "t1");
        assertThat(client.get(answer("{}"), headers, params, MAP)).isEmpty();
        RecordedRequest request = server.takeRequest();
        // Null list elements and null values are dropped, and lists and arrays repeat the key.
        // LinkedHashMap keeps the order a, b, d.
        assertThat(request.getPath()).isEqualTo("/acs?a=1&b=2&b=3&d=4&d=5");
        assertThat(request.getHeader("X-Tenant")).isEqualTo("t1");

        Map<String, Object> onlyNull = new LinkedHashMap<>();
        onlyNull.put("c", null);
        client.getFromAcs(answer("{}"), onlyNull);
        // When every parameter is null, the URL carries no "?" at all.
        assertThat(server.takeRequest().getPath()).isEqualTo("/acs");

        Result<?> result = client.getFromAcs(answer("{\"code\":0,\"msg\":\"ok\",\"data\":[1]}"), Map.of("id", 7));
        assertThat(result.getCode()).isZero();
        assertThat(result.getMsg()).isEqualTo("ok");
        // Data is decoded without a target type, so the JSON array [1] becomes a List of Integer.
        assertThat(result.getData()).isEqualTo(java.util.List.of(1));
        assertThat(client.postToAcs(answer("{\"code\":1,\"msg\":\"bad\"}"), Map.of("id", 7)).getMsg()).isEqualTo("bad");
        assertThat(client.post(answer("{\"x\":1}"), headers, null, MAP)).containsEntry("x", 1);
    }

    @Test
    void errorsAndRefusedParameters() {
        server.enqueue(new MockResponse().setResponseCode(404));
        assertThatThrownBy(() -> client.getFromAcs(server.url("/acs").toString(), null))
                .isInstanceOf(WebClientResponseException.NotFound.class);
        server.enqueue(new MockResponse().setResponseCode(500));
        // postToAcs takes a plain string as its body, and a 500 becomes InternalServerError.
        assertThatThrownBy(() -> client.postToAcs(server.url("/acs").toString(), "x"))
                .isInstanceOf(WebClientResponseException.InternalServerError.class);
        // A map nested as a parameter value cannot be flattened, and the error names its key.
        assertThatThrownBy(() -> HttpUtils.getQueryString(Map.of("m", Map.of())))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("m");
    }
}
