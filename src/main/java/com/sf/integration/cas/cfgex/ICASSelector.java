package com.sf.integration.cas.cfgex;

import javax.servlet.http.HttpServletRequest;

/**
 * CAS Selector接口, 使用方可配置选择器实现, 通常根据请求Header的参数来选定其
 * <pre>
 *      &lt;init-param&gt;
 *             &lt;param-name&gt;selector&lt;/param-name&gt;
 *             &lt;param-value&gt;com.sf.integration.cas.cfgex.PDACASSelector&lt;/param-value&gt;
 *      &lt;/init-param&gt;
 * </pre>
 *
 */
public interface ICASSelector {

    /**
     * Must return a non-null type for DEFAULT; any other value, null included, picks the Ex
     * addresses.
     */
    public ServerType getServerType(HttpServletRequest request);
    
}
