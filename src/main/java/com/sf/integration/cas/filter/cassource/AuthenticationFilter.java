/*
 * Gatekeeper filter. A request passes down the chain when its existing session already holds the
 * CAS assertion, or when it carries a non-blank ticket for the validation filter to check. Any
 * other request is redirected to the CAS login URL, with its own URL as the service parameter.
 * Subclasses can choose the login URL per request through getCasServerLoginUrl, and can take an
 * unauthenticated request over in beforeRedirect.
 */
package com.sf.integration.cas.filter.cassource;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.util.CommonUtils;

/**
 * 未登录（session中无CAS assertion且请求不带ticket）的请求重定向到CAS登录页
 */
public class AuthenticationFilter extends AbstractCasFilter {

    private String casServerLoginUrl;

    @Override
    protected void initInternal(FilterConfig filterConfig) throws ServletException {
        super.initInternal(filterConfig);
        this.casServerLoginUrl = getPropertyFromInitParams(filterConfig, "casServerLoginUrl", null);
    }

    protected String getCasServerLoginUrl(HttpServletRequest request) {
        return casServerLoginUrl;
    }

    /**
     * 重定向到CAS登录页之前调用
     * @return true时本过滤器不再处理该请求
     */
    protected boolean beforeRedirect(ServletRequest servletRequest, ServletResponse servletResponse,
            FilterChain filterChain) throws IOException, ServletException {
        return false;
    }

    @Override
    public final void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
            FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // getSession(false) avoids creating a session for each anonymous request that is only
        // going to be redirected.
        HttpSession session = request.getSession(false);
        if ((session != null && session.getAttribute(CONST_CAS_ASSERTION) != null)
                || CommonUtils.isNotBlank(request.getParameter(TICKET_PARAMETER))) {
            filterChain.doFilter(request, response);
            return;
        }
        // A true answer means the hook has taken the request over, so no redirect is sent.
        if (beforeRedirect(request, response, filterChain)) {
            return;
        }
        response.sendRedirect(CommonUtils.constructRedirectUrl(getCasServerLoginUrl(request), "service",
                constructServiceUrl(request, response), false, false));
    }
}
