/*
 * Rejects HTTP TRACE requests with status 405 and logs the caller's address and URI, while every
 * other method passes on down the filter chain; init and destroy only log the filter's lifecycle.
 */
package com.valdanix.vgate.util.servlet.config;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("vgateRequestMethodFilter")
public class RequestMethodFilter implements Filter {
    private static Logger logger = LoggerFactory.getLogger(RequestMethodFilter.class);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        logger.info("init servlet filter[{}]", RequestMethodFilter.class.getName());
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        logger.info("doFilter - start");

        // The casts assume an HTTP container, so a non-HTTP request would throw ClassCastException
        // here.
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse rep = (HttpServletResponse) response;
        // equalsIgnoreCase also matches "trace" or "Trace", and the literal on the left keeps a
        // null method from throwing.
        if ("TRACE".equalsIgnoreCase(req.getMethod())) {
            rep.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            logger.error("doFilter - TRACE is not allowed. remoteAddr: {}, uri: {}", req.getRemoteAddr(), req.getRequestURI());
            // Returning without calling chain.doFilter ends the request here, so no later filter
            // or servlet sees it.
            return;
        }

        // This is logged before the chain runs, so it marks the end of this filter's check, not of
        // request handling.
        logger.info("doFilter - end");

        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
        logger.info("destroy servlet filter[{}]", RequestMethodFilter.class.getName());
    }
}
