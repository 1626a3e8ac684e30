/*
 * Rejects every request whose method is not GET or POST, compared ignoring case, with status 405
 * and no body, and logs the method, remote address and URI. All other requests go on down the
 * chain unchanged.
 */
package com.valdanix.util.servlet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestMethodFilter implements Filter {
	private static Logger logger = LoggerFactory.getLogger(RequestMethodFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		logger.info("init servlet filter[{}]", RequestMethodFilter.class.getName());
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		logger.debug("doFilter - start");
		// Casts assume an HTTP servlet container; a non-HTTP request would throw
		// ClassCastException here.
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse rep = (HttpServletResponse) response;
		// 只允许get, post请求
		boolean allowedMethod = HttpMethod.GET.name().equalsIgnoreCase(req.getMethod())
				|| HttpMethod.POST.name().equalsIgnoreCase(req.getMethod());
		// A HEAD, PUT or OPTIONS request, for example, ends here; returning before chain.doFilter
		// keeps later filters and the servlet from running.
		if (!allowedMethod) {
			rep.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			logger.warn("doFilter - method:{} is not allowed. remoteAddr:{}, uri:{}", req.getMethod(), req.getRemoteAddr(), req.getRequestURI());
			return;
		}
		logger.debug("doFilter - end");
		chain.doFilter(request, response);
	}

	@Override
	public void destroy() {
		logger.info("destroy servlet filter[{}]", RequestMethodFilter.class.getName());
	}
}
