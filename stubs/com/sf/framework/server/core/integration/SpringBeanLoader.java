/*
 * Stand-in for the framework's Spring bean lookup, which can't be had: a bean of the web
 * application's root Spring context, found through the ContextLoader of the running webapp.
 */
package com.sf.framework.server.core.integration;

import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public class SpringBeanLoader {

    /** The bean, or null when there is no root context or no such bean. */
    public static Object getBean(String name) {
        WebApplicationContext context = ContextLoader.getCurrentWebApplicationContext();
        if (context == null || !context.containsBean(name)) {
            return null;
        }
        return context.getBean(name);
    }
}
