/*
 * Keeps configuration values from Redis available when a key read comes back empty or Redis fails,
 * using a per-type in-memory map from ConfDataCache and the ExperimentConfig records of the remote
 * config service. refreshConfCacheAndDB writes a changed value to the DB first and then to the
 * map. The two recovery paths read the map or the DB, write the value back to Redis when it was
 * only missing, and send alert mail. A hash field is stored in the map and DB under key + "_" +
 * field, a string key under the key alone. Alerts are throttled by markers: CacheManager entries
 * for the local lookups and a Redis mark for the "value lost" mail.
 */
package com.melrovel.moses.exp.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.melrovel.client.model.ExperimentConfig;
import com.melrovel.client.service.IExperimentConfigDubboService;
import com.melrovel.moses.common.enums.MosesConfTypeEnum;
import com.melrovel.moses.common.enums.RedisKeyTypeEnum;
import com.melrovel.moses.exp.cache.ConfDataCache;
import com.melrovel.moses.exp.service.EmailService;
import com.melrovel.moses.util.CacheManager;
import com.melrovel.moses.util.MatchRedisUtil;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MosesConfUtil {

    private static final Logger log = LoggerFactory.getLogger(MosesConfUtil.class);

    @Autowired
    private EmailService emailService;

    @Autowired
    private IExperimentConfigDubboService experimentConfigDubboService;

    @Autowired
    private ConfDataCache confDataCache;

    /**
     * Serves both as the target that lost values are written back to and as the store for the mail
     * marks that hold back repeat alerts.
     */
    @Autowired
    private MatchRedisUtil matchRedisUtil;

    /**
     * 本地告警标记间隔时间：5min
     */
    private static final Long INTERVAL_TIME_MS = 5 * 60 * 1000L;

    /**
     * 邮件标记间隔时间：5min
     */
    private static final int INTERVAL_TIME_S = 5 * 60;

    /**
     * 将本地缓存的数据更新到数据库中
     *
     * @param mosesConfTypeEnum
     * @param key
     * @param value
     */
    private boolean insertOrUpdate(MosesConfTypeEnum mosesConfTypeEnum, String key, String value) {
        // Every failure, including the remote lookup, is caught here and reported as false, so the
        // caller leaves its map unchanged.
        try{
            ExperimentConfig experimentConfig = new ExperimentConfig();
            experimentConfig.setType(mosesConfTypeEnum.getType());
            experimentConfig.setKey(key);
            experimentConfig.setValue(value);
            // Status is always 1 on the record that is inserted or updated.
            experimentConfig.setStatus(1);
            /** 根据不同的key与value计算hash值*/
            experimentConfig.setHashValue(experimentConfig.toString().hashCode());

            // The existing row is looked up by the combined key and the type; null leads to an
            // insert with a creation time, otherwise to an update with an update time.
            ExperimentConfig config = experimentConfigDubboService.getExperimentConfigBykeyAndType(key, mosesConfTypeEnum.getType());
            if(config == null){
                experimentConfig.setCreateTime(new Date());
                experimentConfigDubboService.insertExperimentConfig(experimentConfig);
            } else {
                // The stored hash is compared with the hash of the new record, taken before this
                // method sets any timestamp; when they match no write is made, yet the method
                // still returns true, so the caller still caches the value.
                if(!config.getHashValue().equals(experimentConfig.getHashValue())){
                    experimentConfig.setUpdateTime(new Date());
                    experimentConfigDubboService.updateExperimentConfig(experimentConfig);
                }
            }
            return true;
        }catch (Exception e){
            log.error("配置刷新到DB异常，key {}, e {}", key, e);
            return false;
        }
    }

    /**
     * 根据不同的类型获取相应的本地缓存数据
     */
    private Map<String, String> getCacheByType(MosesConfTypeEnum mosesConfTypeEnum){
        // Only PageConf, ExpConf, SwitchConf and VersionConf map to a cache; any other type yields
        // null, and callers that use the map without a null check then throw inside their own try
        // and end in its catch log.
        Map<String, String> confCache = null;
        if(mosesConfTypeEnum == MosesConfTypeEnum.PageConf){
            confCache = confDataCache.getPageConfMap();
        } else if (mosesConfTypeEnum == MosesConfTypeEnum.ExpConf){
            confCache = confDataCache.getExpConfMap();
        } else if (mosesConfTypeEnum == MosesConfTypeEnum.SwitchConf){
            confCache = confDataCache.getSwitchConfMap();
        } else if (mosesConfTypeEnum == MosesConfTypeEnum.VersionConf){
            confCache = confDataCache.getVersionConfMap();
        }
        return confCache;
    }

    /**
     * 刷新本地缓存, 并将数据刷新到数据库中
     * @param field  如果是HASH类型时，有filed
     * @param keyType  1：string  2：hash
     */
    public void refreshConfCacheAndDB(MosesConfTypeEnum mosesConfTypeEnum, String key, String field, String value, Integer keyType){
        try {
            // Example: key "conf:page" with field "home" gives dbKey "conf:page_home"; a blank
            // field leaves dbKey equal to the key, which names a string entry.
            String dbKey = key;
            /** hash类型的配置刷新的时候，数据库中的key用:key_field存*/
            if (StringUtils.isNotBlank(field)) {
                dbKey = key + "_" + field;
            }
            Map<String, String> confCache = getCacheByType(mosesConfTypeEnum);
            /** 需要判断是否更新了，相应的值*/
            if (confCache.containsKey(dbKey) && confCache.get(dbKey).equals(value)) {
                // An equal value already in the map means nothing changed, so neither the DB nor
                // the map is touched; a missing entry or a different value goes on to the DB.
                return;
            }
            // The cache is written only after the DB write succeeds, so a later call with the same
            // value retries a failed DB write.
            /** 将数据刷新到DB中*/
            if (insertOrUpdate(mosesConfTypeEnum, dbKey, value)) {
                confCache.put(dbKey, value);
            }

        }catch(Exception e){
            log.error("刷新缓存和DB异常, e {}", e);
        }
    }

    /**
     *  1、mosesexp开头的key
     * 以下value为空不需要告警，一般是做白名单初始化，相当于数据库无配置
     * 2、mosessou:614TQJS1 用户所属业务线
     * 3、mosessou:A 分层实验分配表格
     * 4、mosessou:413NHP 高频词限制
     * 5、mosessou:614S1 用户附加信息 keywords、开屏广告
     * 6、mosessou:YQPFEED 邀请送酒劵活动
     * @param key
     * @return
     */
    private Boolean isFilterRedisKey(String key) {
        // A matching key only loses its mail alerts; callers still log it. The key must not be
        // null, or startsWith throws.
        Boolean result = false;
        /** 过滤以下key的告警*/
        if (key.startsWith("mosesexp:")
                || key.equals("mosessou:614TQJS1")
                || key.equals("mosessou:A")
                || key.equals("mosessou:413NHP")
                || key.equals("mosessou:614S1")
                || key.equals("mosessou:YQPFEED")) {
            result = true;
        }
        return result;
    }


    /**
     * 将数据恢复到redis中
     * @param key
     * @param field 如果是HASH类型时，有filed
     * @param keyType  1：string  2：hash
     * @param value  需要刷新的值
     * @return
     */
    private boolean autoRecoveryRedisKeyAndValue(String key, String field, Integer keyType, String value){
        // Any keyType other than the string or hash id leaves result false, which the caller
        // reports as a failed restore.
        boolean result = false;
        // keyType is unboxed here, so a null keyType throws.
        if(keyType.intValue() == RedisKeyTypeEnum.STRING.getId().intValue()){
            result = matchRedisUtil.setString(key, value, -1);
        } else if(keyType.intValue() == RedisKeyTypeEnum.HASH.getId().intValue()){
            /** 如果是HASH*/
            if(StringUtils.isNotBlank(field)){
                // With a field, only that one hash field is restored, and value is that field's
                // value.
                result = matchRedisUtil.hset(key, field, value);
            } else {
                /** 整个key刷新到redis中*/
                Map<String, String> map = JSON.parseObject(value, new TypeReference<Map<String, String>>(){});
                // Without a field the value must be a JSON object of strings, e.g.
                // {"a":"1","b":"2"} becomes hash fields a and b in one hmset; text that is not
                // such an object makes the parse throw, which the caller's catch handles.
                result = matchRedisUtil.hmset(key, map);
            }
        }

        return result;
    }

    /**
     * 当redis中的value为空时，需要更新本地缓存中的内容，并返回该值
     * @param mosesConfTypeEnum
     * @param key
     * @param field  如果是HASH类型时，有filed
     * @param keyType  1：string  2：hash
     * @return
     */
    public String dealOnRedisValueNull(MosesConfTypeEnum mosesConfTypeEnum, String key, String field, Integer keyType){
        // The alert text is built before the try so the final catch can log which key failed; a
        // null field prints as "null".
        String content = mosesConfTypeEnum.getDes() + "，key="+ key + "，field=" + field ;
        String value = null;
        try{
            /** hash类型的配置刷新的时候，数据库中的key用:key_field存*/
            String dbKey = key;
            if (StringUtils.isNotBlank(field)) {
                dbKey = key + "_" + field;
            }

            // This local map hides the injected confDataCache field; from here on the name means
            // the per-type map.
            Map<String, String> confDataCache = getCacheByType(mosesConfTypeEnum);
            /**防止过度告警,先判断缓存中是否存在*/
            String cacheKey;
            // Example: key "mosessou:A" with no field gives "mosessou:A_nullCache", 20 characters,
            // kept as is; a longer key over 32 characters becomes its 32 hex digit md5 plus
            // "_nullCache", 42 characters in all.
            if (StringUtils.isNotBlank(field)) {
                cacheKey = key + "_" + field + "_nullCache";
            } else {
                cacheKey = key + "_nullCache";
            }
            /**cacheKey超过32位时取32位的md5*/
            if (cacheKey.length() > 32) {
                // The md5 of the whole key stands in for it, so each long key keeps its own marker.
                cacheKey = Hashing.md5().hashString(cacheKey, Charsets.UTF_8).toString() + "_nullCache";
            }
            // The marker is put before the DB query, so while it exists later calls for this key
            // skip the DB and read only the map; the first caller does the single DB lookup.
            boolean exists = CacheManager.exists(cacheKey);
            boolean isExistInDB = false;
            if(!exists){
                /**存入缓存中*/
                CacheManager.put(cacheKey, System.currentTimeMillis(), INTERVAL_TIME_MS);
                /** redis中value为空，需要从DB中获取一次数据, 并刷新到本地的缓存中*/
                ExperimentConfig config;
                try {
                    config = experimentConfigDubboService.getExperimentConfigBykeyAndType(dbKey, mosesConfTypeEnum.getType());
                }catch(Exception e){
                    log.error("查询数据库异常， e {}", e);
                    config = null;
                }
                // A blank DB value counts as absent and falls back to the map; a found value is
                // also put into the map so marker-window calls get it from there.
                if (config != null && StringUtils.isNotBlank(config.getValue())) {
                    value = config.getValue();
                    confDataCache.put(dbKey, value);
                    isExistInDB = true;
                } else {
                    //从本地缓存中获取数据
                    value = confDataCache.get(dbKey);
                }
            } else {
                //从本地缓存中获取数据
                value = confDataCache.get(dbKey);
            }

            // Whenever a value was found, from the DB or the map, it is written back to Redis and
            // mail is sent; this branch does not consult isFilterRedisKey, so filtered keys are
            // mailed too.
            if(StringUtils.isNotBlank(value)){
                boolean isRecoverySuccess = autoRecoveryRedisKeyAndValue(key, field, keyType, value);
                content += "，value = " + value;
                // The four messages cover the two sources times restore success or failure, e.g. a
                // map value whose Redis write fails gives the last, urgent message.
                if (isExistInDB && isRecoverySuccess) {
                    content += "，丢失，系统自动从DB中恢复成功，请查看mosesconf数据进行确认";
                } else if (isExistInDB && !isRecoverySuccess) {
                    content += "，丢失，系统自动从DB中恢复失败，请紧急处理";
                } else if (!isExistInDB && isRecoverySuccess) {
                    content += "，丢失，系统自动从本地缓存中恢复成功，请查看mosesconf数据进行确认";
                } else {
                    content += "，丢失，系统自动从本地缓存中恢复失败，请紧急处理";
                }
                log.error(content);
                /**异常邮件告警*/
                emailService.sendSimpleEmail("Redis key不存在告警", content);
            } else {
                /**value为空时告警，并在redis中标记，防止重复告警*/
                String mailKey;
                if (StringUtils.isNotBlank(field)) {
                    mailKey = key + "_" + field + "_mailed";
                } else {
                    mailKey = key + "_mailed";
                }
                /**mailKey超过32位时取32位的md5*/
                if (mailKey.length() > 32) {
                    // Shortened the same way, so each long key keeps its own mail mark.
                    mailKey = Hashing.md5().hashString(mailKey, Charsets.UTF_8).toString() + "_mailed";
                }
                //利用getString
                Boolean [] isExceptionArray = {false};
                // The one-element array is read back after the call to tell whether the Redis read
                // itself failed, which a blank result alone cannot show.
                String isSend = matchRedisUtil.getString(mailKey, isExceptionArray);
                Boolean isException = isExceptionArray[0];
                //redis未异常且尚未标记
                if(StringUtils.isBlank(isSend) && !isException){
                    content += "，丢失，需要紧急手动恢复";
                    log.error(content);
                    // The loss is logged only when the read worked and no mark exists; unfiltered
                    // keys then get mail and a Redis mark lasting INTERVAL_TIME_S, 300 seconds,
                    // whose presence holds back further mail for this key.
                    if(!isFilterRedisKey(key)){
                        //邮件通知， 并做标记
                        emailService.sendSimpleEmail("Redis key不存在告警", content);
                        /** 标记5min*/
                        matchRedisUtil.setString(mailKey, "true", INTERVAL_TIME_S);
                    }
                }
                // Nothing could be recovered, so the caller gets null.
                return null;
            }

        }catch(Exception e){
            log.error("处理redis key为空时，发生异常， param {}, e {}", content, e);
        }

        // Reached with the recovered value; if something threw after value was set, such as the
        // Redis write or the mail, the catch only logs and that value is still returned.
        return value;

    }



    /**
     * 当redis异常时，规则降级，使用本地缓存中的数据或者从DB中恢复数据，缓解redis异常带来的影响
     * @param mosesConfTypeEnum
     * @param key
     * @param field  如果是HASH类型时，有filed
     * @param keyType  1：string  2：hash
     * @return
     */
    public String dealOnRedisException(MosesConfTypeEnum mosesConfTypeEnum, String key, String field, Integer keyType){
        String content = mosesConfTypeEnum.getDes() + "，key="+ key + "，field=" + field ;
        String value = null;
        try{
            String dbKey = key;
            /** hash类型的配置刷新的时候，数据库中的key用:key_field存*/
            if (StringUtils.isNotBlank(field)) {
                dbKey = key + "_" + field;
            }

            // The map is read before the throttle check, and whatever it holds is returned even
            // while the marker is set; a null map is allowed at this step.
            Map<String, String> confDataCache = getCacheByType(mosesConfTypeEnum);
            /** 如果redis异常，则过滤掉缓存中已经存在的key，即不需要获取数据*/
            if(confDataCache != null && confDataCache.containsKey(dbKey)){
                value = confDataCache.get(dbKey);
            }

            /**防止过度告警,先判断缓存中是否存在*/
            String cacheKey;
            if (StringUtils.isNotBlank(field)) {
                cacheKey = key + "_" + field + "_excCache";
            } else {
                cacheKey = key + "_excCache";
            }
            /**cacheKey超过32位时取32位的md5*/
            if (cacheKey.length() > 32) {
                cacheKey = Hashing.md5().hashString(cacheKey, Charsets.UTF_8).toString() + "_excCache";
            }
            // While the "_excCache" marker exists there is no DB query and no mail, and the method
            // returns only what the map had, possibly null; the suffix differs from "_nullCache",
            // so the two paths throttle separately.
            boolean exists = CacheManager.exists(cacheKey);
            if(!exists){
                /**存入缓存中*/
                CacheManager.put(cacheKey, System.currentTimeMillis(), INTERVAL_TIME_MS);

                // With a map value the method mails, unless the key is filtered, and returns it
                // without touching the DB.
                if ( StringUtils.isNotBlank(value) ) {
                    content += "，value=" + value + "，redis访问异常，已从本地缓存中获取数据返回";
                    log.error(content);
                    if(!isFilterRedisKey(key)){
                        //邮件通知
                        emailService.sendSimpleEmail("Redis访问异常告警", content);
                    }
                } else {
                    /** 如果redis异常，需要从DB中获取一次数据, 并刷些到本地的缓存中*/
                    ExperimentConfig config;
                    try {
                        config = experimentConfigDubboService.getExperimentConfigBykeyAndType(dbKey, mosesConfTypeEnum.getType());
                    }catch(Exception e){
                        log.error("查询数据库异常， e {}", e);
                        config = null;
                    }

                    // Example: no map entry and a DB row with value "v1" puts "v1" into the map,
                    // mails, and returns "v1", so later calls read it from the map at the start of
                    // the method.
                    if (config != null && StringUtils.isNotBlank(config.getValue())) {
                        confDataCache.put(dbKey, config.getValue());
                        content += "，value=" + config.getValue();
                        log.error("redis异常时，从DB中恢复成功，param {}",content);
                        content += "，value=" + value + "，redis访问异常，已从DB中获取数据返回";
                        log.error(content);
                        if(!isFilterRedisKey(key)){
                            //邮件告警
                            emailService.sendSimpleEmail("Redis访问异常告警", content);
                        }
                        value = config.getValue();
                    } else {
                        // Neither source had a value, so the method returns null after this alert.
                        content += "，redis访问异常，未能从缓存或DB中恢复，需要紧急处理";
                        log.error(content);
                        if(!isFilterRedisKey(key)){
                            //邮件通知
                            emailService.sendSimpleEmail("Redis访问异常告警", content);
                        }
                    }
                }

            }

            return value;

        }catch (Exception e){
            // Any unexpected error yields null, whereas dealOnRedisValueNull returns whatever
            // value it had already found.
            log.error("处理redis异常时发生异常，param {},e {}", content, e);
            return null;
        }
    }

    /**
     * 当redis中的value为空或者访问异常时，需要更新本地缓存中的内容，并返回该值
     * @param mosesConfTypeEnum
     * @param key
     * @param field  如果是HASH类型时，有filed
     * @param keyType  1：string  2：hash
     * @param isRedisException  是否redis异常
     * @return
     */
    public String dealOnRedisValueNullOrException(MosesConfTypeEnum mosesConfTypeEnum, String key, String field, Integer keyType, Boolean isRedisException){
        String result;
        // isRedisException is unboxed, so callers must pass a non-null flag; true sends the same
        // arguments down the exception path, false down the missing-value path.
        if(isRedisException){
            result = dealOnRedisException(mosesConfTypeEnum, key, field, keyType);
        } else {
            result = dealOnRedisValueNull(mosesConfTypeEnum, key, field, keyType);
        }
        return result;
    }

}
