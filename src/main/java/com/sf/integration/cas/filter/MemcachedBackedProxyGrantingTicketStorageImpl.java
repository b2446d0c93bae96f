/*
 * Stores proxy-granting tickets for the superclass's save and retrieve hooks in memcached, through
 * an MCClient bean. Each key is prefixed with the web app name, so apps sharing the cache keep
 * separate entries. The validation filter sets that name from the servlet context during init.
 * Entries are written with an expiry, so cleanUp has nothing to remove.
 */
package com.sf.integration.cas.filter;

import com.sf.framework.mcproxy.client.MCClient;
import com.sf.framework.server.core.integration.SpringBeanLoader;
import com.sf.integration.BeanFactory;

import org.jasig.cas.client.proxy.AbstractEncryptedProxyGrantingTicketStorageImpl;

public final class MemcachedBackedProxyGrantingTicketStorageImpl extends AbstractEncryptedProxyGrantingTicketStorageImpl
{
    private MCClient mcProxy;

    private String appName;

    public MemcachedBackedProxyGrantingTicketStorageImpl()
    {
        // Construction fails with a RuntimeException when the bean is absent, so an instance
        // always holds a client.
        this.mcProxy = (MCClient) SpringBeanLoader.getBean(BeanFactory.BEAN_CAS_MCPROXY);

        if (this.mcProxy == null)
            throw new RuntimeException("can't find bean [casMcProxy].");
    }

    public void saveInternal(String proxyGrantingTicketIou, String proxyGrantingTicket)
    {
        // Before setAppName is called, StringBuilder appends the text null as the prefix. For
        // example, app shop and IOU X give the key shop_X.
        String key = new StringBuilder().append(this.appName).append("_").append(proxyGrantingTicketIou).toString();
        // 120 is passed as the entry expiry. retrieveInternal rebuilds the same key and returns
        // null-cast results as they come from the client.
        this.mcProxy.set(key, 120, proxyGrantingTicket);
    }

    public String retrieveInternal(String proxyGrantingTicketIou)
    {
        String key = new StringBuilder().append(this.appName).append("_").append(proxyGrantingTicketIou).toString();
        return (String) this.mcProxy.get(key);
    }

    /**
     * Nothing to do: entries are stored with an expiry time in memcached.
     */
    public void cleanUp()
    {
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

}
