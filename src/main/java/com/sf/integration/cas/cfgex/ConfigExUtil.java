/*
 * Each helper asks the current selector for this request's ServerType, then reads the matching
 * value from the shared CASServerEx.
 */
package com.sf.integration.cas.cfgex;

import javax.servlet.http.HttpServletRequest;

public class ConfigExUtil {

    public static String getServerName(HttpServletRequest request) {
        CASSelectorFactory selectorFactory = CASSelectorFactory.getInstance();
        // The selector is consulted again on every call. Fetching all three values for one request
        // invokes it three times.
        ServerType serverType = selectorFactory.getSelector().getServerType(request);
        return selectorFactory.getCasServerEx().getServerName(serverType);
    }
    
    public static String getCasServerLoginUrl(HttpServletRequest request) {
        CASSelectorFactory selectorFactory = CASSelectorFactory.getInstance();
        ServerType serverType = selectorFactory.getSelector().getServerType(request);
        return selectorFactory.getCasServerEx().getCasServerLoginUrl(serverType);
    }
    
    public static String getCasServerUrlPrefix(HttpServletRequest request) {
        CASSelectorFactory selectorFactory = CASSelectorFactory.getInstance();
        ServerType serverType = selectorFactory.getSelector().getServerType(request);
        return selectorFactory.getCasServerEx().getCasServerUrlPrefix(serverType);
    }
}
