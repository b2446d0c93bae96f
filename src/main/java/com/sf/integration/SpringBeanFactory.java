/*
 * Implements IBeanFactory on top of the root Spring WebApplicationContext of the servlet context.
 * When Spring has no casConfig bean, it creates one CASConfigImpl on demand instead.
 */
package com.sf.integration;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 从spring的IOC容器中获取
 *
 */
public class SpringBeanFactory implements IBeanFactory {

    private static Log logger = LogFactory.getLog(SpringBeanFactory.class);

    private WebApplicationContext webApplicationContext;
    private ICASConfig beanCASConfig;

    public SpringBeanFactory(ServletContext servletContext) {
        try {
            // The required lookup throws if no root context is registered. The plain lookup is
            // then tried, and only if it also yields null is the first exception rethrown wrapped.
            webApplicationContext = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
        } catch (Exception e) {
            webApplicationContext = WebApplicationContextUtils.getWebApplicationContext(servletContext);
            if (webApplicationContext == null) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 从spring的IOC容器中获取bean
     * 
     */
    @Override
    public <T> T getBean(String beanId, boolean throwIfNull) {
        Object bean = null;
        try {
            // Spring throws for an unknown id rather than returning null. The exception is only
            // logged at debug level so the fallbacks below can run.
            bean = this.webApplicationContext.getBean(beanId);
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("can't find bean [" + beanId + "].");
            }
        }
        // Only the casConfig id gets a built-in fallback. Any other missing id stays null.
        if (bean == null && BeanFactory.BEAN_CAS_CONFIG.equals(beanId)) {
            bean = getCASConfigBean();
        }

        if (bean == null && throwIfNull) {
            throw new RuntimeException("can't find bean [" + beanId + "].");
        }
        // An unchecked cast: a bean of the wrong type fails with ClassCastException where the
        // caller assigns the result.
        return (T) bean;
    }

    /**
     * Synchronized so concurrent first calls create only one CASConfigImpl per factory. Later
     * calls reuse it.
     */
    private synchronized ICASConfig getCASConfigBean() {
        if (beanCASConfig == null) {
            beanCASConfig = new CASConfigImpl();
        }
        return beanCASConfig;
    }

}
