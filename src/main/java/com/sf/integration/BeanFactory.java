/*
 * Gives code outside any container a static way to look up beans through a pluggable IBeanFactory.
 * The servlet container calls contextInitialized, which stores this listener in the static
 * instance and builds the delegate. Later calls to the static getBean go through that stored
 * instance. Until the listener has run, getBean returns null or throws, depending on throwIfNull.
 */
package com.sf.integration;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * beanFactory WebListener，通过此类实例化并管理本项目实列化的类
 *
 */
public class BeanFactory implements ServletContextListener {

    private static Log logger = LogFactory.getLog(BeanFactory.class);

    /**
     * Bean ids passed to getBean. casConfig is the one id that SpringBeanFactory can supply itself
     * when the Spring context has no such bean.
     */
    public static final String BEAN_CAS_USER_DAO = "casUserDao";
    public static final String BEAN_CAS_CONFIG = "casConfig";
    public static final String BEAN_CAS_MCPROXY = "casMcProxy";

    /**
     * Set only by contextInitialized. It stays null if the listener is not registered, and getBean
     * checks it before each lookup.
     */
    private static BeanFactory instance;

    /**
     * 从BeanFactory中获取bean
     * 
     */
    public static <T> T getBean(String beanId, boolean throwIfNull) {
        T bean = null;
        // With no registered listener, the debug lines show the web.xml entry needed. The result
        // is then null, or an exception when throwIfNull is true.
        if (instance == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("please config web.xml, add listener:");
                logger.debug("<listener>");
                logger.debug("    <listener-class>com.sf.integration.BeanFactory</listener-class>");
                logger.debug("</listener>");
            }
            if (throwIfNull) {
                throw new RuntimeException("can't find bean [" + beanId + "], please config BeanFactory!");
            }
        } else {
            bean = instance.innerGetBean(beanId, throwIfNull);
        }
        return bean;
    }

    /**
     * The delegate that does the lookups. It is chosen once in contextInitialized.
     */
    private IBeanFactory beanFactory;

    private <T> T innerGetBean(String beanId, boolean throwIfNull) {
        return beanFactory.getBean(beanId, throwIfNull);
    }

    /**
     * 
     * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
     */
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    }

    /**
     * 
     * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
     */
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        instance = this;
        try {
            // The context parameter "beanFactory" names a class with a public no-arg constructor.
            // A missing class, a failed constructor, or a class that is not an IBeanFactory
            // (ClassCastException) is caught and logged, leaving the delegate null.
            String beanFactoryClass = sce.getServletContext().getInitParameter("beanFactory");
            if (beanFactoryClass != null && beanFactoryClass.length() > 0) {
                Class<?> clazz = Class.forName(beanFactoryClass);
                beanFactory = (IBeanFactory)clazz.newInstance();
                logger.info("use beanFactory: " + beanFactoryClass);
            }
        } catch (Exception e1) {
            logger.warn("init beanFactory error, use default SpringBeanFactory.", e1);
        }
        // The Spring-backed delegate is used when the parameter is absent or empty, or when
        // loading the named class failed.
        if (beanFactory == null) {
            beanFactory = new SpringBeanFactory(sce.getServletContext());
        }
    }

}
