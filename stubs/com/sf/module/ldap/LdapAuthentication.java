/*
 * Stand-in for the framework's LDAP authentication, which can't be had: a JNDI simple bind to
 * ldapPath as uid=<username>,<domain>, domain holding the users' base DN.
 */
package com.sf.module.ldap;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

public class LdapAuthentication {

    private final String ldapPath;
    private final String domain;

    public LdapAuthentication(String ldapPath, String domain, String unused) {
        this.ldapPath = ldapPath;
        this.domain = domain;
    }

    /** True when the bind succeeds; an empty password is refused, as LDAP would bind anonymously. */
    public boolean authenticate(String username, String password) {
        if (password == null || password.isEmpty()) {
            return false;
        }
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapPath);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, "uid=" + username + "," + domain);
        env.put(Context.SECURITY_CREDENTIALS, password);
        try {
            new InitialDirContext(env).close();
            return true;
        } catch (NamingException e) {
            return false;
        }
    }
}
