/*
 * Servlet filter that sets the Strict-Transport-Security response header, taking its value from
 * the header.strict.transport.security property, then passes the request on.
 */
package com.calsator.filter;

import com.calsator.util.PropertiesRegistry;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddHeaderFilter implements Filter {

    private static final Logger LOGGER = LogManager.getLogger(AddHeaderFilter.class.getName());

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        LOGGER.info("AddHeaderFilter- HSTSFilter init");
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;
        // The property is read on every request, and the header is set before the chain runs so it
        // is in place before downstream code can commit the response.
        httpResponse.setHeader("Strict-Transport-Security", PropertiesRegistry.getProperty("header.strict.transport.security"));
        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }
}
