/*
 * Stand-in for the framework's memcached client, which can't be had: the two calls this library
 * makes, handed on to a spymemcached client for the servers given to the constructor.
 */
package com.sf.framework.mcproxy.client;

import java.io.IOException;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;

public class MCClient {

    private final MemcachedClient client;

    /**
     * @param servers "host:port", several separated by spaces or commas
     */
    public MCClient(String servers) throws IOException {
        client = new MemcachedClient(AddrUtil.getAddresses(servers));
    }

    /** Stores the value and waits until the server has it, so a later get on any node sees it. */
    public void set(String key, int seconds, Object value) {
        try {
            client.set(key, seconds, value).get();
        } catch (Exception e) {
            throw new IllegalStateException("memcached set failed: " + key, e);
        }
    }

    public Object get(String key) {
        return client.get(key);
    }
}
