/*
 * Filter that passes a request on only after the application that issued its TOKEN confirms it.
 * The token's application ID selects a validate URL from ConfigFactory, and the raw token text is
 * posted there as a serialized Java object. A 200 answer stores the token's user ID in the session
 * through the configured user ID manager before the chain continues. init loads sso.xml, so
 * ConfigFactory is filled before the first request.
 */
package com.sf.integration.sso.access;

import com.sf.integration.sso.ConfigFactory;
import com.sf.integration.sso.Token;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 向签发应用验证请求中的TOKEN，通过后把令牌的用户ID写入session
 */
public class TokenFilter implements Filter {
    private static Log logger = LogFactory.getLog(TokenFilter.class);

    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            ConfigFactory.load(filterConfig.getServletContext());
        } catch (Exception e) {
            throw new ServletException("load sso.xml error.", e);
        }
    }

    /** 验证失败或出错时只记录日志，session与响应不变，也不往下传递请求 */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        String tokenStr = request.getParameter("TOKEN");
        Token token = Token.valueOf(tokenStr);
        try {
            String validateUrl = ConfigFactory.getApplication(token.getApplicationId());
            // An application missing from sso.xml gets status 0 without any network call, and then
            // falls into the rejection branch like any other non-200 answer.
            int status = validateUrl == null ? 0 : postToken(validateUrl, tokenStr);
            if (status != HttpServletResponse.SC_OK) {
                logger.warn("sso token rejected (" + status + "): " + tokenStr);
                return;
            }
            // The request is cast to HttpServletRequest. getSession creates a session when there
            // is none, so the user ID always has somewhere to go.
            ConfigFactory.getUserIdManager().setUserId(((HttpServletRequest) request).getSession(),
                    token.getUserId());
        } catch (Exception e) {
            logger.warn("sso token check error: " + tokenStr, e);
            return;
        }
        chain.doFilter(request, response);
    }

    private static int postToken(String validateUrl, String token) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(validateUrl).openConnection();
        try {
            // Output must be enabled before getOutputStream is called. The finally block
            // disconnects even when writing or reading the status throws.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-java-serialized-object");
            ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream());
            out.writeObject(token);
            out.close();
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }

    public void destroy() {
    }
}
