package com.valdanix.util.http.client;

import java.util.function.Consumer;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * Thin wrapper over WebClient; all methods return cold Monos, so no request is sent until
 * subscription.
 */
public class HttpClient {
    protected final WebClient webClient;

    public HttpClient(WebClient webClient) {
        this.webClient = webClient;
    }

    /**
     * HttpGET请求获取数据
     *
     * @param <T>          泛型支持
     * @param url          请求url
     * @param responseType 响应类型
     * @return 返回结果
     */
    public <T> Mono<T> getToMono(
            String url,
            ParameterizedTypeReference<T> responseType) {
        return getToMono(url, httpHeaders -> {
        }, responseType);
    }

    /**
     * HttpGET请求获取数据
     *
     * @param <T>             泛型支持
     * @param url             请求url
     * @param headersConsumer headers参数设置
     * @param responseType    响应类型
     * @return 返回结果
     */
    public <T> Mono<T> getToMono(String url,
                                 Consumer<HttpHeaders> headersConsumer,
                                 ParameterizedTypeReference<T> responseType) {
        // retrieve() turns 4xx and 5xx responses into an error signal instead of a body.
        return this.webClient.get().uri(url)
                .headers(headersConsumer)
                .retrieve()
                .bodyToMono(responseType);
    }

    /**
     * HttpGET请求获取数据
     *
     * @param <T>             泛型支持
     * @param url             请求url
     * @param headersConsumer headers参数设置
     * @param responseType    响应类型
     * @return 返回结果
     */
    public <T> Mono<ResponseEntity<T>> getToEntity(String url,
                                                   Consumer<HttpHeaders> headersConsumer,
                                                   ParameterizedTypeReference<T> responseType) {
        // Unlike getToMono, the status code and response headers are kept alongside the decoded
        // body.
        return this.webClient.get().uri(url)
                .headers(headersConsumer)
                .retrieve()
                .toEntity(responseType);
    }

    /**
     * HttpPost请求获取数据
     *
     * @param <T>          泛型支持
     * @param url          请求url
     * @param body         请求体
     * @param responseType 响应类型
     * @return 返回结果
     */
    public <T> Mono<T> postToMono(String url,
                                  Object body,
                                  ParameterizedTypeReference<T> responseType) {
        return postToMono(url, httpHeaders -> {
        }, body, responseType);
    }

    /**
     * HttpPost请求获取数据
     *
     * @param <T>             泛型支持
     * @param url             请求url
     * @param headersConsumer headers参数设置
     * @param body            请求体
     * @param responseType    响应类型
     * @return 返回结果
     */
    public <T> Mono<T> postToMono(String url,
                                  Consumer<HttpHeaders> headersConsumer,
                                  Object body,
                                  ParameterizedTypeReference<T> responseType) {
        // bodyValue rejects null, so a null body takes a separate chain that sends the POST with
        // no body at all.
        if (body == null) {
            return this.webClient.post().uri(url)
                    .headers(headersConsumer)
                    .retrieve()
                    .bodyToMono(responseType);
        }
        // The content type is chosen by the configured message writers from the body's class
        // unless headersConsumer sets one.
        return this.webClient.post().uri(url)
                .headers(headersConsumer)
                .bodyValue(body)
                .retrieve()
                .bodyToMono(responseType);
    }

    /**
     * HttpPost请求获取数据
     *
     * @param <T>             泛型支持
     * @param url             请求url
     * @param headersConsumer headers参数设置
     * @param body            请求体
     * @param responseType    响应类型
     * @return 返回结果
     */
    public <T> Mono<ResponseEntity<T>> postToEntity(String url,
                                                    Consumer<HttpHeaders> headersConsumer,
                                                    Object body,
                                                    ParameterizedTypeReference<T> responseType) {
        // Same null-body split as postToMono; the two methods differ only in returning the full
        // entity.
        if (body == null) {
            return this.webClient.post().uri(url)
                    .headers(headersConsumer)
                    .retrieve()
                    .toEntity(responseType);
        }
        return this.webClient.post().uri(url)
                .headers(headersConsumer)
                .bodyValue(body)
                .retrieve()
                .toEntity(responseType);
    }

}
