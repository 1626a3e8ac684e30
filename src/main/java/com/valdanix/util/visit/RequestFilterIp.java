/*
 * Admits a request only when its client IP is a field of a cached hash. Otherwise it throws before
 * the rest of the filter chain runs.
 */
package com.valdanix.util.visit;

import com.valdanix.util.redis.ICentralCacheService;

import java.io.IOException;

import javax.security.sasl.AuthenticationException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @ClassName RequestFilterIp
 * @Description request mapping接口 请求之前做限制
 */
@Component
public class RequestFilterIp implements Filter {

    /**
     * Key of the cached hash whose field names are the admitted IPs.
     */
    public final static String REQUEST_FILTER_IP = "request:filter:ip";

    @Autowired
    private ICentralCacheService centralCacheService;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * 过滤白名单
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String ipAddress = RequestUtil.getClientIp((HttpServletRequest) request);
        // A missing field is treated like a blank value by the check below.
        String ipFilterValue = centralCacheService.getMapField(REQUEST_FILTER_IP, ipAddress, String.class);
        // Any non-blank string admits the IP. A null, empty or whitespace-only value rejects it.
        if (StringUtils.isBlank(ipFilterValue)) {
            // This SASL exception extends IOException, so it leaves doFilter under its declared
            // IOException.
            throw new AuthenticationException("No permissions");
        }
        // Reached only for admitted IPs.
        chain.doFilter(request, response);
    }

    /**
     * The filter opens nothing, so there is nothing to release.
     */
    @Override
    public void destroy() {
    }
}
