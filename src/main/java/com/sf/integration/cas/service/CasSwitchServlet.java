/*
 * Lets listed users turn the shared SSOAuthenticationFilter.enableCAS flag on or off at runtime.
 * init loads the allowed usernames, LDAP path and domain into static fields and writes the JSP
 * from CasSwitchPage under /pages/cas. GET forwards to that JSP with the current flag. POST
 * accepts a change only from a listed user who also passes LDAP authentication, records a result
 * message, and then reuses doGet to redisplay the page.
 */
package com.sf.integration.cas.service;

import com.sf.integration.cas.filter.SSOAuthenticationFilter;
import com.sf.module.ldap.LdapAuthentication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CasSwitchServlet extends HttpServlet {
    private static final long serialVersionUID = 8299649734293631281L;
    /**
     * Static, so every instance shares these values and the last init to run sets them.
     */
    private static Set<String> usernames;
    private static String ldapPath;
    private static String domain;
    
    @Override
    public void init() throws ServletException {
            try {
            	   String username = this.getInitParameter("username");
                   // A missing username init parameter causes a NullPointerException, which is
                   // wrapped below so the servlet fails to start. Names are compared exactly, so
                   // "admin;ops" allows "admin" and "ops", but " ops" with a space would not match
                   // "ops".
                   String[] names = username.split(";");
                   usernames = new HashSet<String>(Arrays.asList(names));
                   ldapPath = this.getInitParameter("ldapPath");
                   domain = this.getInitParameter("domain");
                   ServletContext sc = this.getServletContext();
                   
                   File pagesTargetDir = new File(sc.getRealPath("/pages/cas"));
                   if(!pagesTargetDir.exists()) {
                        pagesTargetDir.mkdirs();
                   }
                   File target = new File(pagesTargetDir, "casswtich.jsp");
                   // An existing file is left alone, so later edits to CasSwitchPage.page reach a
                   // deployment only once the old file is removed.
                   if(!target.exists()) {
                        OutputStream out = new FileOutputStream(target);
                        out.write(CasSwitchPage.page.getBytes("utf-8"));
                        out.close();
                   }
            } catch (Exception e) {
                  throw new ServletException(e);
            }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The attribute must always be set here, because the page inserts it unquoted into script,
        // where an empty value would break the statement.
        req.setAttribute("enableCAS", SSOAuthenticationFilter.enableCAS);
        getServletConfig().getServletContext().getRequestDispatcher("/pages/cas/casswtich.jsp").forward(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String username = req.getParameter("username");
        String password = req.getParameter("password");
        String enableCAS = req.getParameter("enableCAS");
        if (checkPassword(username, password)) {
            // An unchecked box sends no parameter, and null compares unequal to "true", so the
            // flag is switched off.
            SSOAuthenticationFilter.enableCAS = "true".equals(enableCAS);
            enableCAS = SSOAuthenticationFilter.enableCAS ? "enable" : "disable";
            req.setAttribute("result", "cas is " + enableCAS);
            System.out.println("===== switch cas : " + enableCAS + " =====");
        } else {
            System.out.println("===== switch cas, username or password error.");
            req.setAttribute("result", "username or password error.");
        }
        // doGet runs after the update, so the redisplayed checkbox reflects the new state, and the
        // result attribute feeds the page's alert.
        doGet(req, resp);
    }

    private boolean checkPassword(String username, String password) {
        // Only configured names reach LDAP; any other name, including a missing one, fails without
        // a directory call.
        if (usernames.contains(username)) {
            return new LdapAuthentication(ldapPath, domain, null).authenticate(username, password);
        } else {
            return false;
        }
    }
}
