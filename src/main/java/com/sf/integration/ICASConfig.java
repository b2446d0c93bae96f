package com.sf.integration;

/**
 * CAS Client配置接口
 * 使用方可以实现这个接口，使用其他方式从配置中心获取配置<br>
 * 实现beanId为casConfig加入Bean工厂<br>
 * 配置IBeanFactory的全限定名（可为空、缺省使用spring的beanFactory）
 * <pre>
 *     &lt;context-param&gt;
 *          &lt;param-name&gt;beanFactory&lt;/param-name&gt;
 *          &lt;param-value&gt;com.sf.integration.CustomerBeanFactory&lt;/param-value&gt;
 *     &lt;/context-param&gt;
 * </pre>
 *
 */
public interface ICASConfig {

    /**
     * 获取配置
     * 
     * @param key 配置键
     * @return 配置值
     */
    public String getConfig(String key);

}
