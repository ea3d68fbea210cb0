/*
 * Lets code outside Spring injection fetch beans statically. Spring calls setApplicationContext
 * when it creates this component, and getBean reads the stored context, for example a flow
 * strategy by its bean name, "uuid" for UUIDFlowImpl.
 */
package com.melrovel.moses.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * @Description 静态获取 spring bean
 **/
@Component
public class ApplicationContextProvider implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    /**
     * Until Spring has created this component, the static field is still null, and this call
     * throws NullPointerException.
     */
    public static <T> T getBean(String name, Class<T> clazz) {
        return applicationContext.getBean(name, clazz);
    }
}
