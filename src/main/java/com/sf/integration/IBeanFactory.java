package com.sf.integration;

/**
 * Pluggable bean source chosen by the beanFactory context parameter.
 */
public interface IBeanFactory {

    /**
     * 从beanFactroy获取bean
     * 
     * @param <T>
     * @param beanId
     * @param throwIfNull 找不到是否抛出异常
     * @return
     */
    public <T> T getBean(String beanId, boolean throwIfNull);

}
