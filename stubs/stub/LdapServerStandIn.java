/*
 * Stand-in for the LDAP server that CasSwitchServlet binds to: an in-memory directory
 * (unboundid-ldapsdk) on a loopback port, started with the webapp and loaded from an LDIF file.
 * Context params: ldapStandInBaseDn, ldapStandInPort, ldapStandInLdif (a path in the webapp).
 */
package stub;

import java.net.InetAddress;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

public class LdapServerStandIn implements ServletContextListener {

    private InMemoryDirectoryServer server;

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext context = sce.getServletContext();
        try {
            InMemoryDirectoryServerConfig config =
                    new InMemoryDirectoryServerConfig(context.getInitParameter("ldapStandInBaseDn"));
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                    InetAddress.getLoopbackAddress(), Integer.parseInt(context.getInitParameter("ldapStandInPort")), null));
            server = new InMemoryDirectoryServer(config);
            server.importFromLDIF(true,
                    new LDIFReader(context.getResourceAsStream(context.getInitParameter("ldapStandInLdif"))));
            server.startListening();
        } catch (Exception e) {
            throw new IllegalStateException("LDAP stand-in failed to start", e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        if (server != null) {
            server.shutDown(true);
        }
    }
}
