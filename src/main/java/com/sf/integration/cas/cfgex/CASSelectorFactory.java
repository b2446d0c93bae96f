/*
 * Holds the process-wide selector and the CASServerEx that the ConfigExUtil helpers use. The
 * selector maps a request to a ServerType, and CASServerEx maps that type to one of its two stored
 * values. The selector starts as a default that always answers DEFAULT, and initSelector can
 * replace it by class name.
 */
package com.sf.integration.cas.cfgex;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CASSelectorFactory {
    private static Log logger = LogFactory.getLog(CASSelectorFactory.class);

    private ICASSelector selector;
    private CASServerEx casServerEx;

    private CASSelectorFactory() {
        selector = new DefaultCASSelector();
        casServerEx = new CASServerEx();
    }

    /**
     * Holder idiom: the JVM creates the instance lazily and thread-safely on the first getInstance
     * call.
     */
    static class Holder {
        static CASSelectorFactory instance = new CASSelectorFactory();
    }

    public static CASSelectorFactory getInstance() {
        return Holder.instance;
    }

    public CASServerEx getCasServerEx() {
        return casServerEx;
    }

    public ICASSelector getSelector() {
        return selector;
    }

    /**
     * A null or empty name keeps the current selector. On a creation or cast failure the error is
     * logged and the selector already set is kept.
     */
    public void initSelector(String selectorClass) {
        if (selectorClass != null && selectorClass.length() > 0) {
            try {
                this.selector = (ICASSelector)Class.forName(selectorClass).newInstance();
            } catch (Exception e) {
                logger.error("create selector error: " + selectorClass + ", use default selector", e);
            }
        }
    }

    static class DefaultCASSelector implements ICASSelector {

        /**
         * 
         * @see com.sf.integration.cas.cfgex.ICASSelector#getServerType(javax.servlet.http.HttpServletRequest)
         */
        @Override
        public ServerType getServerType(HttpServletRequest request) {
            return ServerType.DEFAULT;
        }

    }

}
