/*
 * Resolves six known CAS property names, falling back to the casConfig bean when the given value
 * is missing or only the default.
 */
package com.sf.integration.cas.cfgex;

import com.sf.integration.BeanFactory;
import com.sf.integration.ICASConfig;

import java.util.Arrays;
import java.util.List;

public class ConfigEx {

    private static final List<String> configNames = Arrays.asList( //
        "casServerUrlPrefix","casServerUrlPrefixEx", //
        "serverName","serverNameEx", //
        "casServerLoginUrl","casServerLoginUrlEx");
    
    public static String getConfigValue(String propertyName, String propertyValue, String defaultValue) {
        // Example: "serverName" with value null and default "d" asks casConfig. If it has no key,
        // or no bean is available, the result is "d". Names not in the list are returned
        // unchanged, even when null.
        if ((propertyValue == null || propertyValue.equals(defaultValue)) && configNames.contains(propertyName)) {
            ICASConfig config = BeanFactory.getBean(BeanFactory.BEAN_CAS_CONFIG, false);
            propertyValue = config == null ? null : config.getConfig(propertyName);
            if (propertyValue == null) {
                propertyValue = defaultValue;
            }
        }
        return propertyValue;
    }

}
