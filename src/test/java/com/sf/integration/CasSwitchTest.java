/*
 * Tests CasSwitchServlet against LdapServerStandIn, started on a free port with the users from the
 * example's users.ldif. start brings up the LDAP server through its context listener, then
 * initialises the servlet with the allowed usernames, the LDAP URL and the people DN. Each test
 * posts the switch form and checks the forwarded page, the result message and the static
 * SSOAuthenticationFilter.enableCAS flag. stop sets that flag back to true for later test classes.
 */
package com.sf.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sf.integration.cas.filter.SSOAuthenticationFilter;
import com.sf.integration.cas.service.CasSwitchServlet;

import java.net.ServerSocket;

import javax.servlet.ServletContextEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import stub.LdapServerStandIn;

/** The CAS switch, against the LDAP stand-in loaded with the example's users. */
public class CasSwitchTest {

    private static LdapServerStandIn ldap = new LdapServerStandIn();
    private static ServletContextEvent event;
    private static CasSwitchServlet servlet = new CasSwitchServlet();

    @BeforeClass
    public static void start() throws Exception {
        int port;
        // Opening and closing a socket on port 0 picks a currently free port for the LDAP server.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        MockServletContext context = new MockServletContext("example/src/main/webapp", new FileSystemResourceLoader());
        context.addInitParameter("ldapStandInBaseDn", "dc=example,dc=com");
        context.addInitParameter("ldapStandInPort", String.valueOf(port));
        context.addInitParameter("ldapStandInLdif", "/WEB-INF/users.ldif");
        event = new ServletContextEvent(context);
        ldap.contextInitialized(event);

        MockServletConfig config = new MockServletConfig(context);
        // A semicolon-separated list of usernames. The wrong-user test still expects root with the
        // password secret to be refused.
        config.addInitParameter("username", "admin;root");
        config.addInitParameter("ldapPath", "ldap://localhost:" + port);
        config.addInitParameter("domain", "ou=people,dc=example,dc=com");
        servlet.init(config);
    }

    @AfterClass
    public static void stop() {
        ldap.contextDestroyed(event);
        SSOAuthenticationFilter.enableCAS = true;
    }

    private static String post(String username, String password, String enableCAS) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/casswitch");
        request.addParameter("username", username);
        request.addParameter("password", password);
        request.addParameter("enableCAS", enableCAS);
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        assertEquals("/pages/cas/casswtich.jsp", response.getForwardedUrl());
        // Every answer, success or error, must pass the flag's current value to the page as the
        // enableCAS request attribute.
        assertEquals(SSOAuthenticationFilter.enableCAS, request.getAttribute("enableCAS"));
        return (String) request.getAttribute("result");
    }

    @Test
    public void listedUserWithTheLdapPasswordSwitchesCas() throws Exception {
        // The first post turns CAS off and the second turns it back on, leaving the flag true,
        // which the other test's final check relies on.
        assertEquals("cas is disable", post("admin", "secret", "false"));
        assertFalse(SSOAuthenticationFilter.enableCAS);
        assertEquals("cas is enable", post("admin", "secret", "true"));
        assertTrue(SSOAuthenticationFilter.enableCAS);
    }

    @Test
    public void wrongUserOrPasswordIsToldAndChangesNothing() throws Exception {
        // These cases are a wrong password, an empty password, root, and the unlisted guest. None
        // of them may change the flag.
        assertEquals("username or password error.", post("admin", "wrong", "false"));
        assertEquals("username or password error.", post("admin", "", "false"));
        assertEquals("username or password error.", post("root", "secret", "false"));
        assertEquals("username or password error.", post("guest", "secret", "false"));
        assertTrue(SSOAuthenticationFilter.enableCAS);
    }
}
