/*
 * Builds one merged set of properties for the CAS client. It reads three property files from the
 * classpath, then the same three names from the directory in the CONF_PATH environment variable.
 * Every read goes into the single sysconfig Properties, so a key read later replaces the same key
 * read earlier. getConfig only reads that merged set after construction. existsFile is a separate
 * static check that looks only in the CONF_PATH directory.
 */
package com.sf.integration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CAS Client配置 从此类中加载（增加配置文件位于classpath）
 *
 */
public class CASConfigImpl implements ICASConfig {
    private static Log logger = LogFactory.getLog(CASConfigImpl.class);

    private static final String CONF_PATH = "CONF_PATH";

    private static final String SERVER_PROPERTIES = "server.properties";
    private static final String CONFIG_PROPERTIES = "config.properties";
    private static final String SYSCONFIG_PROPERTIES = "sysconfig.properties";

    /**
     * Filled only by the constructor; each load adds to it or overwrites existing keys.
     */
    private Properties sysconfig;

    public CASConfigImpl() {
        sysconfig = new Properties();

        // Order sets precedence: sysconfig.properties overrides config.properties, which overrides
        // server.properties. Files under CONF_PATH, loaded next, override all classpath values.
        loadConfigFromClassPath(SERVER_PROPERTIES);
        loadConfigFromClassPath(CONFIG_PROPERTIES);
        loadConfigFromClassPath(SYSCONFIG_PROPERTIES);

        // When CONF_PATH is set, a missing trailing slash is added, e.g. "/etc/app" becomes
        // "/etc/app/" and the first file read is "/etc/app/server.properties".
        String configPath = System.getenv(CONF_PATH);
        if (configPath != null) {
            if (!configPath.endsWith("/")) {
                configPath = configPath + "/";
            }

            loadConfigFromFile(configPath, SERVER_PROPERTIES);
            loadConfigFromFile(configPath, CONFIG_PROPERTIES);
            loadConfigFromFile(configPath, SYSCONFIG_PROPERTIES);
        }

        // The set is empty only when none of the six sources supplied a key. The object is still
        // created, and getConfig then returns null for every key.
        if (sysconfig.size() == 0) {
            logger.error("please config " + SYSCONFIG_PROPERTIES);
        }
    }

    private void loadConfigFromClassPath(String propertiesName) {
        // A resource not on the classpath gives null and is skipped without logging. Read errors
        // are logged and the constructor continues.
        InputStream is = CASConfigImpl.class.getClassLoader().getResourceAsStream(propertiesName);
        if (is != null) {
            try {
                try {
                    sysconfig.load(is);
                } finally {
                    is.close();
                }
            } catch (Exception e) {
                logger.error("load config error: " + propertiesName, e);
            }
        }
    }

    private void loadConfigFromFile(String configPath, String propertiesName) {
        try {
            String configFile = configPath + propertiesName;
            File file = new File(configFile);
            // A file that does not exist is skipped quietly. Open or read failures are logged and
            // do not stop the other loads.
            if (file.exists()) {
                InputStream is = new FileInputStream(file);
                try {
                    sysconfig.load(is);
                } finally {
                    is.close();
                }
            }
        } catch (Exception e) {
            logger.error("load config error: " + configPath + "/" + propertiesName, e);
        }
    }

    /**
     * CAS Client配置
     * 
     */
    @Override
    public String getConfig(String key) {
        // Returns null when no loaded source defines the key.
        return sysconfig.getProperty(key);
    }

    /**
     * 判断配置文件是否存在，CONF_PATH（环境变量配置）+ fileName，判定是否存在
     * 
     * 
     * @param fileName 配置文件名
     * @return 存在返回true，否则返回false
     */
    public static boolean existsFile(String fileName) {
        // Looks only in the CONF_PATH directory, not on the classpath. Returns false when the
        // variable is unset, even if a classpath copy exists.
        String configPath = System.getenv(CONF_PATH);
        if (configPath != null) {
            if (!configPath.endsWith("/")) {
                configPath = configPath + "/";
            }

            fileName = configPath + fileName;

            return new File(fileName).exists();
        }
        return false;
    }
}
