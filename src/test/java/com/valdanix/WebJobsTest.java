package com.valdanix;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdanix.util.visit.RequestFilterIp;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * The running program (as main starts it) over HTTP: method filters, IP allowlist, no 406, admin server.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class WebJobsTest {
    /**
     * A minimal instance registration. Its health URL points at port 9 on localhost, where nothing
     * is expected to answer.
     */
    private static final String REGISTRATION = "{\"name\":\"demo\",\"healthUrl\":\"http://127.0.0.1:9/actuator/health\"}";

    @LocalServerPort
    private int port;
    @Autowired
    private StringRedisTemplate redis;
    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * Runs before every test, because a test may blank or delete the entry. The value "1" marks
     * the address as allowed.
     */
    @BeforeEach
    void allowLocalhost() {
        redis.opsForHash().put(RequestFilterIp.REQUEST_FILTER_IP, "127.0.0.1", "1");
    }

    /**
     * Sends no body when json is null, and adds the JSON Content-Type only when there is a body.
     */
    private HttpResponse<String> send(String method, String path, String accept, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Accept", accept)
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (json != null) {
            request.header("Content-Type", "application/json");
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void onlyGetAndPostPassTheMethodFilters(CapturedOutput output) throws Exception {
        assertThat(send("GET", "/instances", "application/json", null).statusCode()).isEqualTo(200);
        // the vgate filter is in the chain too
        assertThat(output).contains("doFilter - start");
        // 201 shows the POST got past the filters and the admin server accepted the registration.
        assertThat(send("POST", "/instances", "application/json", REGISTRATION).statusCode()).isEqualTo(201);
        // PUT, DELETE and TRACE are expected to be stopped with 405, whatever the endpoint itself
        // would do.
        assertThat(send("PUT", "/instances", "application/json", REGISTRATION).statusCode()).isEqualTo(405);
        assertThat(send("DELETE", "/instances", "application/json", null).statusCode()).isEqualTo(405);
        assertThat(send("TRACE", "/instances", "*/*", null).statusCode()).isEqualTo(405);
    }

    @Test
    void ipAllowlistComesFromRedis() throws Exception {
        // A blank value is expected to count as not allowed, ending in 500 rather than 200.
        redis.opsForHash().put(RequestFilterIp.REQUEST_FILTER_IP, "127.0.0.1", " ");
        assertThat(send("GET", "/instances", "application/json", null).statusCode()).isEqualTo(500);
        // A missing entry is expected to fail the same way as a blank one.
        redis.opsForHash().delete(RequestFilterIp.REQUEST_FILTER_IP, "127.0.0.1");
        assertThat(send("GET", "/instances", "application/json", null).statusCode()).isEqualTo(500);
        // Putting the entry back turns the same request into a 200, which shows the filter reads
        // Redis on each request rather than caching.
        allowLocalhost();
        assertThat(send("GET", "/instances", "application/json", null).statusCode()).isEqualTo(200);
    }

    @Test
    void unmatchedAcceptIsStillAnswered() throws Exception {
        HttpResponse<String> response = send("GET", "/instances", "text/plain", null);
        // text/plain matches no JSON converter, yet the expected answer is 200 with a JSON array
        // body instead of 406.
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).startsWith("[");
    }

    @Test
    void adminServerRegistersInstancesAndServesItsUi() throws Exception {
        HttpResponse<String> registered = send("POST", "/instances", "application/json", REGISTRATION);
        // The regex keeps only the id value from the registration response, for example abc123
        // from {"id":"abc123"}.
        String id = registered.body().replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        assertThat(send("GET", "/instances", "application/json", null).body()).contains(id, "\"name\":\"demo\"");
        // The root path should return the admin UI page, checked by its title.
        assertThat(send("GET", "/", "text/html", null).body()).contains("<title>Spring Boot Admin</title>");
    }
}
