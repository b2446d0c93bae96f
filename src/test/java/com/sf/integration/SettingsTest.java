/*
 * Tests how BeanFactory chooses its bean source, and how CASConfigImpl and ConfigEx look up
 * settings. startBeanFactory builds a mock servlet context whose Spring root context holds
 * casUserDao, optionally names a factory class in the beanFactory context parameter, and runs
 * BeanFactory's context listener on it. The assertions then go through BeanFactory's static
 * getBean.
 */
package com.sf.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sf.integration.cas.cfgex.ConfigEx;

import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletContextEvent;

import org.junit.Test;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

/** The bean source and the settings, with CONF_PATH set to src/test/conf by the build. */
public class SettingsTest {

    /**
     * assertSame checks this object's identity, which proves a bean came from Spring.
     */
    private static final Object USER_DAO = new Object();

    public static class MapBeanFactory implements IBeanFactory {
        @SuppressWarnings("unchecked")
        public <T> T getBean(String beanId, boolean throwIfNull) {
            // Answers only casUserDao, and with a string, so getting "from map" back shows that
            // this factory was used instead of Spring.
            return (T) Collections.singletonMap("casUserDao", "from map").get(beanId);
        }
    }

    private static void startBeanFactory(String beanFactoryClass) {
        MockServletContext servletContext = new MockServletContext();
        GenericWebApplicationContext spring = new GenericWebApplicationContext(servletContext);
        spring.registerBean("casUserDao", Object.class, () -> USER_DAO);
        spring.refresh();
        // Stores Spring under the attribute where WebApplicationContextUtils looks for the root
        // context.
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, spring);
        if (beanFactoryClass != null) {
            servletContext.addInitParameter("beanFactory", beanFactoryClass);
        }
        new BeanFactory().contextInitialized(new ServletContextEvent(servletContext));
    }

    @Test
    public void beanFactoryPicksTheNamedFactoryElseSpringWithCasConfigFallback() {
        startBeanFactory(MapBeanFactory.class.getName());
        assertEquals("from map", BeanFactory.getBean("casUserDao", true));

        // A class name that cannot be loaded is expected to fall back to Spring rather than fail.
        startBeanFactory("no.such.Factory");
        assertSame(USER_DAO, BeanFactory.getBean("casUserDao", true));

        startBeanFactory(null);
        assertSame(USER_DAO, BeanFactory.getBean("casUserDao", true));
        // With the default source, a missing bean asked for with throwIfNull false gives null.
        // casConfig, which is not in Spring, is expected to come back as one shared CASConfigImpl.
        assertNull(BeanFactory.getBean("casMcProxy", false));
        ICASConfig config = BeanFactory.getBean("casConfig", true);
        assertTrue(config instanceof CASConfigImpl);
        assertSame(config, BeanFactory.getBean("casConfig", true));
    }

    @Test
    public void casConfigLoadsClasspathFilesThenConfPathInOrder() {
        CASConfigImpl config = new CASConfigImpl();
        // The TreeMap only orders the checks by key. k1 to k3 are expected from the classpath
        // files and k4 from the CONF_PATH directory.
        Map<String, String> expected = new java.util.TreeMap<String, String>();
        expected.put("k1", "cp-server");
        expected.put("k2", "cp-config");
        expected.put("k3", "cp-sysconfig");
        expected.put("k4", "conf-server");
        for (Map.Entry<String, String> entry : expected.entrySet()) {
            assertEquals(entry.getKey(), entry.getValue(), config.getConfig(entry.getKey()));
        }
        assertTrue(CASConfigImpl.existsFile("server.properties"));
        assertFalse(CASConfigImpl.existsFile("config.properties"));
    }

    @Test
    public void configExFillsOnlyTheSixCasAddressesWhenUnsetOrDefault() {
        startBeanFactory(null);
        String fromConfig = "http://localhost/config-login";
        // casServerLoginUrlEx is filled from the settings when no value or the literal "default"
        // is given, and an explicit other value is kept. serverNameEx has no setting, so it keeps
        // the default. k1 is not one of the six CAS address keys, so it yields null even though
        // CASConfigImpl holds it.
        assertEquals(fromConfig, ConfigEx.getConfigValue("casServerLoginUrlEx", null, null));
        assertEquals(fromConfig, ConfigEx.getConfigValue("casServerLoginUrlEx", "default", "default"));
        assertEquals("given", ConfigEx.getConfigValue("casServerLoginUrlEx", "given", "default"));
        assertEquals("default", ConfigEx.getConfigValue("serverNameEx", null, "default"));
        assertNull(ConfigEx.getConfigValue("k1", null, "default"));
    }
}
