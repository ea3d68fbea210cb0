/*
 * Registers the inherited configuration cache as a Spring bean and runs its init once the bean is
 * constructed.
 */
package com.melrovel.moses.exp.cache;

import com.melrovel.moses.cache.ConfDataCacheNoCron;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class ConfDataCache extends ConfDataCacheNoCron {
    @PostConstruct
    @Override
    protected void init() {
        super.init();
    }
}
