/*
 * Common base for the CAS filters. init reads settings through getPropertyFromInitParams, and
 * subclasses add their own settings by overriding initInternal. constructServiceUrl builds each
 * request's service URL from whatever getServerName returns, which subclasses may choose per
 * request. The ticket parameter is dropped from that URL, so the service sent to the login page
 * and the one sent with the ticket for validation come out the same.
 */
package com.sf.integration.cas.filter.cassource;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.util.CommonUtils;

/**
 * CAS过滤器公共基类：读取配置（可由子类覆盖取值方式），按请求构造service URL
 */
public abstract class AbstractCasFilter implements Filter {

    /** session及request中保存CAS assertion的属性名 */
    public static final String CONST_CAS_ASSERTION = "_const_cas_assertion_";

    protected static final String TICKET_PARAMETER = "ticket";

    protected final Log log = LogFactory.getLog(getClass());

    private String serverName;

    @Override
    public final void init(FilterConfig filterConfig) throws ServletException {
        initInternal(filterConfig);
    }

    protected void initInternal(FilterConfig filterConfig) throws ServletException {
        this.serverName = getPropertyFromInitParams(filterConfig, "serverName", null);
    }

    /**
     * 先取过滤器的init-param，再取context-param，都没有时取默认值
     */
    protected String getPropertyFromInitParams(FilterConfig filterConfig, String propertyName,
            String defaultValue) {
        String value = filterConfig.getInitParameter(propertyName);
        if (CommonUtils.isBlank(value)) {
            value = filterConfig.getServletContext().getInitParameter(propertyName);
        }
        // A value that is blank at both levels, such as whitespace only, yields the default rather
        // than the blank text.
        return CommonUtils.isBlank(value) ? defaultValue : value;
    }

    protected String getServerName(HttpServletRequest request) {
        return serverName;
    }

    /** 由getServerName(request)及去掉ticket参数的请求构造service URL */
    protected final String constructServiceUrl(HttpServletRequest request, HttpServletResponse response) {
        return CommonUtils.constructServiceUrl(request, response, null, getServerName(request),
                TICKET_PARAMETER, false);
    }

    @Override
    public void destroy() {
    }
}
