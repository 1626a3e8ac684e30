package com.valdanix.util.visit;

import javax.servlet.http.HttpServletRequest;

public class RequestUtil {

    /**
     * The address of the peer that sent the request.
     */
    public static String getClientIp(HttpServletRequest request) {
        // This is the direct peer. Behind a proxy it is the proxy's address, and forwarding
        // headers are not read.
        return request.getRemoteAddr();
    }
}
