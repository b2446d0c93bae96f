/*
 * CAS 2.0 ticket validation filter. A request whose URI ends with proxyReceptorUrl is answered as
 * the proxy callback, and its proxy granting ticket goes into proxyGrantingTicketStorage.
 * Otherwise a non-blank ticket is validated with the validator chosen for the request. The
 * resulting assertion is stored on the request and on the session, where AuthenticationFilter
 * looks for it. Subclasses react through onSuccessfulValidation and onFailedValidation. By default
 * a successful validation redirects to the service URL, which no longer carries the ticket.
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

import org.jasig.cas.client.proxy.ProxyGrantingTicketStorage;
import org.jasig.cas.client.proxy.ProxyGrantingTicketStorageImpl;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.util.ReflectUtils;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.Cas20ServiceTicketValidator;
import org.jasig.cas.client.validation.TicketValidationException;
import org.jasig.cas.client.validation.TicketValidator;

/**
 * 按CAS 2.0协议验证ticket，并接收CAS服务端回调的proxy granting ticket
 */
public class Cas20ProxyReceivingTicketValidationFilter extends AbstractCasFilter {

    /**
     * The validators and the proxy receptor share this storage, so a ticket received at the
     * callback can later be looked up by its IOU during validation.
     */
    protected ProxyGrantingTicketStorage proxyGrantingTicketStorage;

    private String proxyReceptorUrl;

    private boolean redirectAfterValidation;

    private TicketValidator ticketValidator;

    @Override
    protected void initInternal(FilterConfig filterConfig) throws ServletException {
        super.initInternal(filterConfig);
        this.proxyReceptorUrl = getPropertyFromInitParams(filterConfig, "proxyReceptorUrl", null);
        String storageClass = getPropertyFromInitParams(filterConfig, "proxyGrantingTicketStorageClass", null);
        // The class named in proxyGrantingTicketStorageClass is built by reflection, so it needs a
        // public no-argument constructor. Without the setting, an in-memory
        // ProxyGrantingTicketStorageImpl is used.
        this.proxyGrantingTicketStorage = storageClass == null ? new ProxyGrantingTicketStorageImpl()
                : ReflectUtils.<ProxyGrantingTicketStorage>newInstance(storageClass);
        this.redirectAfterValidation = Boolean.parseBoolean(
                getPropertyFromInitParams(filterConfig, "redirectAfterValidation", "true"));
        // This must run after the storage is created, because getTicketValidator hands that
        // storage to the new validator.
        this.ticketValidator = getTicketValidator(filterConfig, "casServerUrlPrefix");
    }

    /** 为名为prefixPropertyName的配置所指的CAS服务端构造验证器 */
    protected TicketValidator getTicketValidator(FilterConfig filterConfig, String prefixPropertyName) {
        Cas20ServiceTicketValidator validator = new Cas20ServiceTicketValidator(
                getPropertyFromInitParams(filterConfig, prefixPropertyName, null));
        validator.setProxyCallbackUrl(getPropertyFromInitParams(filterConfig, "proxyCallbackUrl", null));
        validator.setProxyGrantingTicketStorage(proxyGrantingTicketStorage);
        return validator;
    }

    protected TicketValidator getTicketValidator(HttpServletRequest request) {
        return ticketValidator;
    }

    /** @return false时请求按子类写入的响应结束 */
    protected boolean onSuccessfulValidation(HttpServletRequest request, HttpServletResponse response,
            Assertion assertion) {
        return true;
    }

    protected boolean onFailedValidation(HttpServletRequest request, HttpServletResponse response) {
        return false;
    }

    @Override
    public final void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
            FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // endsWith compares against the whole URI, so the receptor path still matches when a
        // context path is in front of it.
        if (proxyReceptorUrl != null && request.getRequestURI().endsWith(proxyReceptorUrl)) {
            CommonUtils.readAndRespondToProxyReceptorRequest(request, response, proxyGrantingTicketStorage);
            return;
        }
        String ticket = request.getParameter(TICKET_PARAMETER);
        if (CommonUtils.isNotBlank(ticket)) {
            try {
                Assertion assertion = getTicketValidator(request).validate(ticket,
                        constructServiceUrl(request, response));
                request.setAttribute(CONST_CAS_ASSERTION, assertion);
                // getSession() creates a session if none exists, so the assertion survives into
                // later requests.
                request.getSession().setAttribute(CONST_CAS_ASSERTION, assertion);
                if (!onSuccessfulValidation(request, response, assertion)) {
                    return;
                }
                // With the redirect turned off, the request that carried the ticket continues down
                // the chain below.
                if (redirectAfterValidation) {
                    response.sendRedirect(constructServiceUrl(request, response));
                    return;
                }
            } catch (TicketValidationException e) {
                log.warn("ticket validation failed: " + e.getMessage());
                onFailedValidation(request, response);
                return;
            }
        }
        filterChain.doFilter(request, response);
    }
}
