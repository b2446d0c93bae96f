/*
 * Static holder of the SSO settings. load parses sso.xml and replaces the application ID, the map
 * from trusted application ID to validate URL, and the user ID manager. The token filter and the
 * URL rewriter read these through the static getters. Before load runs, the application ID is
 * null, no application is trusted, and the manager is a plain C2UserIdManager.
 */
package com.sf.integration.sso;

import com.sf.framework.server.core.integration.C2UserIdManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * sso.xml（/WEB-INF/sso.xml，否则 CONF_PATH/sso.xml）中的SSO配置：
 * <pre>
 * &lt;sso application="本应用ID"&gt;
 *     &lt;userIdManager&gt;com.sf.integration.sso.UserCodeManager&lt;/userIdManager&gt;
 *     &lt;trust application="信任的应用ID" validateUrl="该应用的令牌验证URL"/&gt;
 * &lt;/sso&gt;
 * </pre>
 */
public class ConfigFactory {

    private static String applicationId;

    private static Map<String, String> applications = new HashMap<String, String>();

    private static C2UserIdManager userIdManager = new C2UserIdManager();

    public static synchronized void load(ServletContext context) throws Exception {
        // A /WEB-INF/sso.xml inside the web application wins. If CONF_PATH is unset, the null
        // parent makes File look for sso.xml relative to the working directory.
        InputStream in = context.getResourceAsStream("/WEB-INF/sso.xml");
        if (in == null) {
            in = new FileInputStream(new File(System.getenv("CONF_PATH"), "sso.xml"));
        }
        Element sso;
        try {
            sso = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } finally {
            in.close();
        }
        applicationId = sso.getAttribute("application");
        // The new map is filled completely before it is assigned, so the previous one stays in
        // place until parsing succeeds. A repeated application attribute keeps the last
        // validateUrl.
        Map<String, String> trusted = new HashMap<String, String>();
        NodeList trusts = sso.getElementsByTagName("trust");
        for (int i = 0; i < trusts.getLength(); i++) {
            Element trust = (Element) trusts.item(i);
            trusted.put(trust.getAttribute("application"), trust.getAttribute("validateUrl"));
        }
        applications = trusted;
        NodeList managers = sso.getElementsByTagName("userIdManager");
        // Only the first userIdManager element counts. Its trimmed text must name C2UserIdManager
        // or a subclass with a no-argument constructor, otherwise load throws.
        userIdManager = managers.getLength() == 0 ? new C2UserIdManager()
                : (C2UserIdManager) Class.forName(managers.item(0).getTextContent().trim()).newInstance();
    }

    /** 本应用ID */
    public static String getApplicationId() {
        return applicationId;
    }

    /** 信任的应用的令牌验证URL，未配置该应用时为null */
    public static String getApplication(String applicationId) {
        return applications.get(applicationId);
    }

    public static C2UserIdManager getUserIdManager() {
        return userIdManager;
    }
}
