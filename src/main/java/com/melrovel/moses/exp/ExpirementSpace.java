/*
 * Builds an in-memory map of experiment domains from Redis and picks, for each request, the
 * experiment a user falls into. At startup, and then every ten minutes under a Redis lock,
 * buildExpConf reads an id hash and loads each domain's JSON. It tries the match cluster first,
 * then the older Redis client, then MosesConfUtil, and swaps in the whole map at once.
 * getExpirement looks up the domain by tid, finds the layer by name and checks its date window. It
 * then hashes the request through a FlowStrategy bean chosen by the layer's division and returns a
 * whitelisted experiment, or else the one whose flow range holds the hash.
 */
package com.melrovel.moses.exp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.melrovel.moses.common.enums.MosesConfTypeEnum;
import com.melrovel.moses.common.enums.RedisKeyTypeEnum;
import com.melrovel.moses.exp.constant.FlowEnum;
import com.melrovel.moses.exp.flow.FlowStrategy;
import com.melrovel.moses.exp.util.MosesConfUtil;
import com.melrovel.moses.model.exp.ExpRequest;
import com.melrovel.moses.model.exp.Expirement;
import com.melrovel.moses.model.exp.ExpirementDomain;
import com.melrovel.moses.model.exp.ExpirementLayer;
import com.melrovel.moses.util.ApplicationContextProvider;
import com.melrovel.moses.util.JodaDateUtils;
import com.melrovel.moses.util.MatchRedisUtil;
import com.melrovel.moses.util.RedisUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * @Description 构造实验域
 **/
@EnableScheduling
@Component
public class ExpirementSpace {

    private static final Logger log = LoggerFactory.getLogger(ExpirementSpace.class);

    @Autowired
    private RedisUtil redisUtil;

    @Autowired
    private MatchRedisUtil matchRedisUtil;

    @Autowired
    private MosesConfUtil mosesConfUtil;


    @Autowired
    ApplicationContextProvider applicationContextProvider;

    /**
     * buildExpConf replaces this reference instead of editing the map, and volatile publishes the
     * new map to request threads.
     */
    private volatile Map<String, ExpirementDomain> expConf = new HashMap<String, ExpirementDomain>();

    /**
     * Returns the live map itself, so a caller that changes it changes what getExpirement sees.
     */
    public Map<String, ExpirementDomain> getExpConf() {
        return expConf;
    }

    /**
     * Builds once at startup without the lock, so each instance has a configuration before the
     * first scheduled run.
     */
    @PostConstruct
    private void init() {
        buildExpConf();
    }

    @Scheduled(cron = "0 0/10 * * * ?")
    private void refreshExpConf() {
        log.info("[开始加载实验配置]");

        String lockValue = String.valueOf(System.currentTimeMillis());

        // The timestamp is passed again to unlock, tying the lock to this run; when the lock is
        // not obtained, this instance skips the run and keeps its current map.
        boolean lock = matchRedisUtil.lock("moses:expLock", 60, 10000L, lockValue);

        if (lock) {
            log.info("[定时任务获取锁成功,开始加载实验配置]");

            try {
                buildExpConf();
            } catch (Exception e) {
                log.error("[加载实验配置失败]", e);
                return;
            } finally {
                // Runs even when buildExpConf throws, so the lock is always released.
                matchRedisUtil.unlock("moses:expLock", lockValue);
            }
        }
    }

    /**
     * 构造实验空间
     */
    private void buildExpConf() {

        log.info("开始构造实验空间");

        HashMap<String, ExpirementDomain> resultMap = new HashMap<>();
        try {
            // A one-element array lets the Redis helpers report an exception back through an
            // out-parameter; both hgetAll calls share it.
            Boolean[] isRedisExceptionArray = {false};

            Map<String, String> hgetAll = matchRedisUtil.hgetAll("moses:moses_exp_ids", isRedisExceptionArray);

            // A non-empty result from either client is also passed to refreshConfCacheAndDB.
            if (hgetAll != null && !hgetAll.isEmpty()) {
                String value = JSON.toJSONString(hgetAll);
                mosesConfUtil.refreshConfCacheAndDB(MosesConfTypeEnum.ExpConf, "moses:moses_exp_ids", null, value, RedisKeyTypeEnum.HASH.getId());
            } else {
                hgetAll = redisUtil.hgetAll("moses:moses_exp_ids", isRedisExceptionArray);
                if (hgetAll != null && !hgetAll.isEmpty()) {
                    log.error("[严重异常]redis key {} 未迁移到match集群", "moses:moses_exp_ids");
                    String value = JSON.toJSONString(hgetAll);
                    mosesConfUtil.refreshConfCacheAndDB(MosesConfTypeEnum.ExpConf, "moses:moses_exp_ids", null, value, RedisKeyTypeEnum.HASH.getId());
                } else {
                    Boolean isRedisException = isRedisExceptionArray[0];

                    // Neither client had data, so the value comes from
                    // dealOnRedisValueNullOrException, which is told whether an exception
                    // occurred; a blank result ends the build and keeps the old map.
                    String value = mosesConfUtil.dealOnRedisValueNullOrException(MosesConfTypeEnum.ExpConf, "moses:moses_exp_ids", null, RedisKeyTypeEnum.HASH.getId(), isRedisException);
                    if (StringUtils.isBlank(value)) {
                        return;
                    }
                    hgetAll = JSON.parseObject(value, new TypeReference<Map<String, String>>() {
                    });
                }
            }

            // Each entry maps a tid, the later lookup key, to a domain id whose JSON is at
            // mosesexp:<id>; for example, entry t1 -> 42 reads mosesexp:42 and stores the parsed
            // domain under t1.
            for (Map.Entry<String, String> entry : hgetAll.entrySet()) {
                String key = "mosesexp:" + entry.getValue();

                // A fresh flag for each key, so an exception on one key does not mark later keys.
                Boolean[] isExceptionArray = {false};
                String expDomain = matchRedisUtil.getString(key, isExceptionArray);

                if (StringUtils.isBlank(expDomain)) {
                    expDomain = redisUtil.getString(key, isExceptionArray);

                    if (StringUtils.isBlank(expDomain)) {
                        Boolean isException = isExceptionArray[0];
                        expDomain = mosesConfUtil.dealOnRedisValueNullOrException(MosesConfTypeEnum.ExpConf, key, null, RedisKeyTypeEnum.STRING.getId(), isException);
                        if (StringUtils.isBlank(expDomain)) {
                            // A domain with no value anywhere is skipped, and the others still
                            // load.
                            continue;
                        }
                    }else {
                        mosesConfUtil.refreshConfCacheAndDB(MosesConfTypeEnum.ExpConf, key, null, expDomain, RedisKeyTypeEnum.STRING.getId());
                        log.error("[严重异常]redis key {} 未迁移到match集群", key);
                    }
                } else {
                    mosesConfUtil.refreshConfCacheAndDB(MosesConfTypeEnum.ExpConf, key, null, expDomain, RedisKeyTypeEnum.STRING.getId());
                }

                ExpirementDomain expirementDomain = JSONObject.parseObject(expDomain, ExpirementDomain.class);
                resultMap.put(entry.getKey(), expirementDomain);
            }

            // An empty result, or any exception before this point, leaves the previous map in
            // place.
            if (resultMap.size() > 0) {
                expConf = resultMap;
            }
        } catch (Exception e) {
            log.error("[构造实验对象失败]", e);
        }
    }

    /**
     * 根据条件唯一获得命中的实验
     *
     * @param expRequest
     * @return
     */
    public Expirement getExpirement(ExpRequest expRequest) {

        // An unknown tid gives a null domain, which the overload turns into a null result.
        ExpirementDomain expirementDomain = expConf.get(expRequest.getTid());

        return getExpirement(expRequest, expirementDomain);
    }

    /**
     * 命中白名单返回白名单实验对象，否则返回流量命中的实验对象
     * @param expRequest
     * @return
     */
    private Expirement getExpirement(ExpRequest expRequest, ExpirementDomain expirementDomain) {

        // A missing domain, or one without layers, yields null.
        if ((expirementDomain == null) || (expirementDomain.getLayers() == null) || (expirementDomain.getLayers().size() == 0)) {
            return null;
        }

        // 获得layer
        List<ExpirementLayer> layers = expirementDomain.getLayers();

        Expirement whiteExpResult = null;
        Expirement flowExpResult = null;
        Expirement expResult = null;

        for (ExpirementLayer expirementLayer : layers) {

            // Only layers whose name equals the request's are used; getLayerName must not be null
            // here.
            if (expirementLayer.getLayerName().equals(expRequest.getLayerName())) {

                // The window is inclusive at both ends on yyyyMMdd dates; any matching layer
                // outside its window makes the whole call return null, even if another layer of
                // that name is live.
                String startDate = expirementLayer.getStartDate();
                String endDate = expirementLayer.getEndDate();

                // 判断实验是否过期
                if (JodaDateUtils.compareDate(JodaDateUtils.getCurrentDate(), JodaDateUtils.parse(startDate, "yyyyMMdd")) >= 0
                        && JodaDateUtils.compareDate(JodaDateUtils.getCurrentDate(), JodaDateUtils.parse(endDate, "yyyyMMdd")) <= 0) {

                    List<Expirement> expirements = expirementLayer.getExpirements();

                    // Layer id and division are written into the request before hashing because
                    // the strategy reads them, so this call changes the request.
                    expRequest.setLayerId(expirementLayer.getLayerId());
                    expRequest.setDivison(expirementLayer.getDivison());

                    Integer hash = flow(expRequest);

                    for (Expirement expirement : expirements) {
                        String whiteList = expirement.getWhiteList();
                        // Membership is tested with String.contains on the whole list string, not
                        // on split entries.
                        if(StringUtils.isNotBlank(whiteList) && whiteList.contains(expRequest.getUuid())){
                            whiteExpResult = expirement;
                        }
                        // flow holds "start,end" with start inclusive and end exclusive; with hash
                        // 37, "0,50" matches and "50,100" does not. When several entries match,
                        // the last one in the list wins.
                        String flow = expirement.getFlow();
                        String[] split = flow.split(",");
                        if ((hash >= Integer.valueOf(split[0])) && (hash < Integer.valueOf(split[1]))) {
                            flowExpResult = expirement;
                        }
                    }

                    // Goes on to later layers, so a later layer with the same name can overwrite
                    // both results.
                    continue;
                }
                return null;
            }
        }
        // The whitelist takes precedence over flow; the result is null when neither matched.
        if (whiteExpResult != null) {
            expResult = whiteExpResult;
        } else {
            expResult = flowExpResult;
        }
        return expResult;
    }

    /**
     * 做流量分割
     *
     * @param expRequest
     * @return
     */
    private Integer flow(ExpRequest expRequest) {

        // An unknown or missing division falls back to UUID; the enum's getName() is then fetched
        // as a bean name, so each name must match a FlowStrategy bean such as uuidDate.
        FlowEnum flowByName = FlowEnum.getFlowByName(expRequest.getDivison());

        // 默认用户维度交叉
        if (flowByName == null) {
            flowByName = FlowEnum.UUID;
        }

        FlowStrategy flowStrategy = ApplicationContextProvider.getBean(flowByName.getName(), FlowStrategy.class);

        return flowStrategy.flow(expRequest);
    }
}
