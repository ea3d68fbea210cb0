/*
 * Keeps a local string-to-string cache for each config kind (page, experiment, switch and
 * version), with no scheduled refresh. Each map stays null until init runs. The getters return the
 * live maps, so callers read and write the cache through them.
 */
package com.melrovel.moses.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description 配置本地缓存，每种配置类型一个 map，不做定时刷新
 **/
public class ConfDataCacheNoCron {

    private Map<String, String> pageConfMap;

    private Map<String, String> expConfMap;

    private Map<String, String> switchConfMap;

    private Map<String, String> versionConfMap;

    /**
     * This must run before any getter is used. Calling it again replaces every map and drops all
     * cached entries.
     */
    protected void init() {
        pageConfMap = new ConcurrentHashMap<>();
        expConfMap = new ConcurrentHashMap<>();
        switchConfMap = new ConcurrentHashMap<>();
        versionConfMap = new ConcurrentHashMap<>();
    }

    public Map<String, String> getPageConfMap() {
        return pageConfMap;
    }

    public Map<String, String> getExpConfMap() {
        return expConfMap;
    }

    public Map<String, String> getSwitchConfMap() {
        return switchConfMap;
    }

    public Map<String, String> getVersionConfMap() {
        return versionConfMap;
    }
}
