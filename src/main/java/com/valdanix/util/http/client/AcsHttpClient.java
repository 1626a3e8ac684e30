/*
 * Turns the parent client's reactive requests into blocking calls. Each overload fills in null
 * headers or a fixed response type and hands off to getForEntity or postForEntity. Those two copy
 * any caller headers into the request, start the exchange through the parent and wait for it with
 * block(). GET parameters are flattened into a query string by HttpUtils, and POST data becomes
 * the request body; the get and post forms return just the body.
 */
package com.valdanix.util.http.client;

import com.valdanix.dto.Result;
import com.valdanix.util.http.client.util.HttpUtils;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.client.WebClient;

public class AcsHttpClient extends HttpClient {


    public AcsHttpClient(WebClient webClient) {
        super(webClient);
    }

    /**
     * Decodes the body as a Result with an unknown payload type; the empty anonymous subclass
     * keeps that generic type past erasure so the decoder can see it.
     */
    public Result<?> getFromAcs(String url, Map<String, Object> paramMap) {
        ParameterizedTypeReference<Result<?>> ptr = new ParameterizedTypeReference<>() {
        };
        return this.get(url, paramMap, ptr);
    }

    public <T> T get(String url, Map<String, Object> paramMap, ParameterizedTypeReference<T> responseType) {
        return this.get(url, null, paramMap, responseType);
    }

    public <T> T get(String url,
                     HttpHeaders headers,
                     Map<String, Object> paramMap,
                     ParameterizedTypeReference<T> responseType) {
        return this.getForEntity(url, headers, paramMap, responseType).getBody();
    }

    public <T> ResponseEntity<T> getForEntity(String url, Map<String, Object> paramMap, ParameterizedTypeReference<T> responseType) {
        return getForEntity(url, null, paramMap, responseType);
    }

    public <T> ResponseEntity<T> getForEntity(String url,
                                              HttpHeaders headers,
                                              Map<String, Object> paramMap,
                                              ParameterizedTypeReference<T> responseType) {
        // Example: {a=1, b=[2,3]} turns url x into x?a=1&b=2&b=3, in the map's iteration order. If
        // every value is null or an empty collection, the query string is empty and no bare '?' is
        // appended. A Map value makes getQueryString throw IllegalArgumentException before any
        // request is sent.
        if (MapUtils.isNotEmpty(paramMap)) {
            final String queryString = HttpUtils.getQueryString(paramMap);
            if (StringUtils.isNotBlank(queryString)) {
                url = url + "?" + queryString;
            }
        }
        // The consumer adds the caller's headers to the request's own. block() holds the calling
        // thread until the response arrives, so Reactor rejects this call on its non-blocking
        // threads.
        return super.getToEntity(url, httpHeaders -> {
            if (headers != null) {
                httpHeaders.putAll(headers);
            }
        }, responseType).block();
    }


    public Result<?> postToAcs(String url, Object data) {
        ParameterizedTypeReference<Result<?>> ptr = new ParameterizedTypeReference<>() {
        };
        return this.post(url, data, ptr);
    }


    public <T> T post(String url,
                      Object data,
                      ParameterizedTypeReference<T> responseType) {
        return this.post(url, null, data, responseType);
    }


    public <T> T post(String url,
                      HttpHeaders headers,
                      Object data,
                      ParameterizedTypeReference<T> responseType) {
        return this.postForEntity(url, headers, data, responseType).getBody();
    }


    public <T> ResponseEntity<T> postForEntity(String url,
                                               Object data,
                                               ParameterizedTypeReference<T> responseType) {
        return this.postForEntity(url, null, data, responseType);
    }


    public <T> ResponseEntity<T> postForEntity(String url,
                                               HttpHeaders headers,
                                               Object data,
                                               ParameterizedTypeReference<T> responseType) {
        // A null data reaches postToEntity unchanged, and postToEntity then sends the POST with no
        // body at all.
        return super.postToEntity(url, httpHeaders -> {
            if (headers != null) {
                httpHeaders.putAll(headers);
            }
        }, data, responseType).block();
    }

}
