/*
 * Lists eight HTTP request methods; the request filter checks against GET and POST names.
 */
package com.valdanix.util.servlet;

public enum HttpMethod {
    GET,
    HEAD,
    POST,
    PUT,
    PATCH,
    DELETE,
    OPTIONS,
    TRACE,
}
