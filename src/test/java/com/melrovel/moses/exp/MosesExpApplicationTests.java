/*
 * Starts the whole service and checks, end to end, how the experiment space is built, refreshed
 * and looked up, how values fall back from the match Redis to the other Redis and to the config
 * service, and when alarm mails go out. Two connections to one local Redis seed data in databases
 * 14 and 15. Both databases are flushed before every test, so each test stores its own ids and
 * domains. Helpers write the domain JSON, and bucket repeats the md5 split, so a test can put a
 * user into a known flow range.
 */
package com.melrovel.moses.exp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.melrovel.client.model.ExperimentConfig;
import com.melrovel.client.service.IExperimentConfigDubboService;
import com.melrovel.moses.common.enums.MosesConfTypeEnum;
import com.melrovel.moses.common.enums.RedisKeyTypeEnum;
import com.melrovel.moses.exp.cache.ConfDataCache;
import com.melrovel.moses.exp.service.EmailService;
import com.melrovel.moses.exp.util.MosesConfUtil;
import com.melrovel.moses.model.exp.ExpRequest;
import com.melrovel.moses.model.exp.Expirement;
import com.melrovel.moses.util.MatchRedisUtil;
import com.melrovel.moses.util.RedisUtil;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.util.ReflectionTestUtils;

import redis.clients.jedis.Jedis;

/**
 * Runs the service against the local Redis on databases 14 (match) and 15 (the other Redis), and
 * receives its alarm mails on an SMTP server on localhost:25.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@SpringBootTest(properties = {"match.redis.database=14", "redis.database=15"})
class MosesExpApplicationTests {

    // Takes the alarm mails on port 25 with no login. waitForIncomingEmail returns false if fewer
    // than the given number of mails arrive in time.
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(25, null, ServerSetup.PROTOCOL_SMTP))
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

    // Two connections are needed because SELECT applies per connection: this one stays on database
    // 14 and the other on 15.
    private static final Jedis match = new Jedis("localhost", 6379);

    private static final Jedis other = new Jedis("localhost", 6379);

    // Same yyyyMMdd format as the layer dates.
    private static final String TODAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);

    private static final String YESTERDAY = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);

    // One layer: name rank, id Lrank, split uuid, ending today, with one experiment whose flow
    // "0,100" covers every bucket from 0 to 99.
    private static final String DOMAIN = domain(layer("rank", "uuid", TODAY, flow(0, 100)));

    @Autowired
    private ExpirementSpace expirementSpace;

    @Autowired
    private MosesConfUtil mosesConfUtil;

    @Autowired
    private IExperimentConfigDubboService configService;

    @Autowired
    private ConfDataCache confDataCache;

    @Autowired
    private MatchRedisUtil matchRedisUtil;

    @Autowired
    private EmailService emailService;

    @Autowired
    private ScheduledTaskHolder scheduledTaskHolder;

    /**
     * Runs before the Spring context starts, so the start-time build finds this domain.
     */
    @BeforeAll
    static void storeDomainBeforeStart() {
        // The static connections are shared by all tests, so their databases are chosen once here.
        // Only database 14 is flushed, since the seed data goes there.
        match.select(14);
        other.select(15);
        match.flushDB();
        // This seeding pattern repeats in the tests below: the moses:moses_exp_ids hash maps a tid
        // to an id, and the domain JSON is stored under mosesexp:<id>.
        match.hset("moses:moses_exp_ids", "t1", "1");
        match.set("mosesexp:1", DOMAIN);
    }

    @BeforeEach
    void clearRedis() {
        // This also runs before the first test, so by then the start-up data is gone, and test 1
        // can only see what was built in memory.
        match.flushDB();
        other.flushDB();
    }

    @Test
    @Order(1)
    void startBuildsTheSpaceAndSchedulesTheTenMinuteRefresh() {
        assertNotNull(expirementSpace.getExpConf().get("t1"));
        // Seconds 0 and minutes 0/10, so the task fires at minutes :00, :10, :20 and so on of
        // every hour.
        assertTrue(scheduledTaskHolder.getScheduledTasks().stream().anyMatch(task -> task.getTask() instanceof CronTask
                && "0 0/10 * * * ?".equals(((CronTask) task.getTask()).getExpression())));
    }

    @Test
    void loadsFromTheMatchRedisAndWritesThrough() {
        // t2 is stored only after start, so it can appear only through the explicit build below.
        match.hset("moses:moses_exp_ids", "t2", "2");
        match.set("mosesexp:2", DOMAIN);

        build();

        assertEquals("Lrank", expirementSpace.getExpConf().get("t2").getLayers().get(0).getLayerId());
        // Write-through is checked by reading the config service row with the same key and type 2.
        assertEquals(DOMAIN, configService.getExperimentConfigBykeyAndType("mosesexp:2", MosesConfTypeEnum.ExpConf.getType()).getValue());
    }

    @Test
    void fallsBackToTheOtherRedisAndWritesThrough() {
        // Only database 15 holds t3, so the build must fall back to the other Redis to find it.
        other.hset("moses:moses_exp_ids", "t3", "3");
        other.set("mosesexp:3", DOMAIN);

        build();

        assertNotNull(expirementSpace.getExpConf().get("t3"));
        assertEquals(DOMAIN, configService.getExperimentConfigBykeyAndType("mosesexp:3", MosesConfTypeEnum.ExpConf.getType()).getValue());
    }

    @Test
    void valueMissingInBothRedisIsTakenFromTheDbWrittenBackAndAlarmed() throws Exception {
        // Match holds only the id while the value exists only in the config service, so the build
        // has to take it from there.
        storeInDb("mosesexp:4", DOMAIN);
        match.hset("moses:moses_exp_ids", "t4", "4");

        build();

        assertNotNull(expirementSpace.getExpConf().get("t4"));
        // The DB value is expected to be copied back into the match Redis, and one alarm mail is
        // expected within 5 seconds.
        assertEquals(DOMAIN, match.get("mosesexp:4"));
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));

        // Keys that share their first 32 characters each get their own DB lookup.
        storeInDb("mosesexp:a-key-longer-than-32-chars-1", "v1");
        storeInDb("mosesexp:a-key-longer-than-32-chars-2", "v2");
        assertEquals("v1", valueNull("mosesexp:a-key-longer-than-32-chars-1"));
        assertEquals("v2", valueNull("mosesexp:a-key-longer-than-32-chars-2"));
    }

    @Test
    void valueFoundNowhereMailsOnceWhileTheMarkStandsAndNeverForFilteredKeys() throws Exception {
        // Five lookups of four distinct keys, with nothing stored anywhere. The repeated
        // moses:gone is the case that the moses:gone_mailed mark is expected to silence.
        assertNull(valueNull("mosesexp:gone"));
        assertNull(valueNull("moses:gone"));
        assertNull(valueNull("moses:gone"));
        assertNull(valueNull("moses:gone-with-a-key-longer-than-32-1"));
        assertNull(valueNull("moses:gone-with-a-key-longer-than-32-2"));

        // This wait must time out, which shows no fourth mail came, and exactly three must have
        // arrived.
        assertFalse(greenMail.waitForIncomingEmail(3000, 4));
        assertEquals(3, greenMail.getReceivedMessages().length);
        // A TTL above 0 means the mark exists and will expire. Redis gives -1 for a key with no
        // expiry and -2 for a missing key.
        assertTrue(match.ttl("moses:gone_mailed") > 0);
    }

    @Test
    void redisFailureServesTheDbThenTheLocalCacheAndMailsOnce() throws Exception {
        Boolean[] isRedisException = {false};
        // Nothing listens on port 1, so getResource throws inside the try, the read returns null,
        // and the flag becomes true. That gives a genuine failure flag for the calls below.
        assertNull(new RedisUtil("localhost", 1, 0).getString("moses:down", isRedisException));
        storeInDb("moses:down", "v");

        // Both calls carry the failure flag and must return the DB value. The test name expects
        // the second one to come from the local cache.
        for (int i = 0; i < 2; i++) {
            assertEquals("v", mosesConfUtil.dealOnRedisValueNullOrException(MosesConfTypeEnum.ExpConf, "moses:down",
                    null, RedisKeyTypeEnum.STRING.getId(), isRedisException[0]));
        }
        storeInDb("mosesexp:key-failing-longer-than-32-1", "v1");
        storeInDb("mosesexp:key-failing-longer-than-32-2", "v2");
        // These two keys are 37 characters long and share their first 36, yet each must return its
        // own value.
        assertEquals("v1", mosesConfUtil.dealOnRedisException(MosesConfTypeEnum.ExpConf, "mosesexp:key-failing-longer-than-32-1",
                null, RedisKeyTypeEnum.STRING.getId()));
        assertEquals("v2", mosesConfUtil.dealOnRedisException(MosesConfTypeEnum.ExpConf, "mosesexp:key-failing-longer-than-32-2",
                null, RedisKeyTypeEnum.STRING.getId()));

        // Over the failure, the two fallback calls and the two long keys, exactly one mail is
        // expected.
        assertFalse(greenMail.waitForIncomingEmail(3000, 2));
        assertEquals(1, greenMail.getReceivedMessages().length);
    }

    @Test
    void configWriteThroughInsertsUpdatesAndSkipsAnUnchangedValue() {
        // A hash field's value is stored under key_field, here moses:switch_f. The first write
        // must create the row with a create time.
        mosesConfUtil.refreshConfCacheAndDB(MosesConfTypeEnum.SwitchConf, "moses:switch", "f", "on", RedisKeyTypeEnum.HASH.getId());
        assertNotNull(switchConfig().getCreateTime());

        // A changed value must update the row and set an update time.
        mosesConfUtil.refreshConfCacheAndDB(MosesConfTypeEnum.SwitchConf, "moses:switch", "f", "off", RedisKeyTypeEnum.HASH.getId());
        ExperimentConfig updated = switchConfig();
        assertEquals("off", updated.getValue());
        assertNotNull(updated.getUpdateTime());

        // Without the local copy the DB copy's hash is what keeps the row from being rewritten.
        confDataCache.getSwitchConfMap().remove("moses:switch_f");
        mosesConfUtil.refreshConfCacheAndDB(MosesConfTypeEnum.SwitchConf, "moses:switch", "f", "off", RedisKeyTypeEnum.HASH.getId());
        // The in-memory service stores the object itself, so this fails if a different
        // ExperimentConfig object was written for this key.
        assertSame(updated, switchConfig());
    }

    @Test
    void scheduledRefreshRebuildsOnlyUnderTheLock() {
        match.hset("moses:moses_exp_ids", "t7", "7");
        match.set("mosesexp:7", DOMAIN);
        // Another holder's lock value. refreshExpConf is expected to skip the rebuild while this
        // value stands.
        match.set("moses:expLock", "other");

        ReflectionTestUtils.invokeMethod(expirementSpace, "refreshExpConf");
        // A different value must leave the lock in place, because UNLOCK_SCRIPT deletes only on a
        // match.
        matchRedisUtil.unlock("moses:expLock", "mine");

        assertNull(expirementSpace.getExpConf().get("t7"));
        assertEquals("other", match.get("moses:expLock"));

        match.del("moses:expLock");
        ReflectionTestUtils.invokeMethod(expirementSpace, "refreshExpConf");

        assertNotNull(expirementSpace.getExpConf().get("t7"));
        // After a rebuild under its own lock, the key must be gone, so the refresh releases the
        // lock it took.
        assertFalse(match.exists("moses:expLock"));
    }

    @Test
    void lookupPrefersTheWhitelistThenTheHalfOpenFlowRangeWithinInclusiveDates() {
        // Computed the way UUIDFlowImpl computes it: md5 of the uuid, then the layer id.
        int bucket = bucket("u8", "Lrank");
        match.hset("moses:moses_exp_ids", "t8", "8");
        // Experiments in order: a whitelist-only one whose range 100,100 holds no bucket, then
        // [b,b+1), [0,b) and [b+1,100). With b = 37 these hold 37, 0 to 36, and 38 to 99. So u8
        // can match only the one-bucket range, and w2 only the whitelist.
        match.set("mosesexp:8", domain(layer("rank", "uuid", TODAY, "{\"flow\":\"100,100\",\"whiteList\":\"w1,w2\"},"
                + flow(bucket, bucket + 1) + "," + flow(0, bucket) + "," + flow(bucket + 1, 100))));
        match.hset("moses:moses_exp_ids", "t8old", "8old");
        // This layer ended yesterday, so a lookup must give null even though its flow covers every
        // bucket.
        match.set("mosesexp:8old", domain(layer("rank", "uuid", YESTERDAY, flow(0, 100))));

        build();

        assertEquals(bucket + "," + (bucket + 1), lookup("t8", "rank", "u8").getFlow());
        assertEquals("w1,w2", lookup("t8", "rank", "w2").getWhiteList());
        assertNull(lookup("t8old", "rank", "u8"));
        assertNull(lookup("t8", "other", "u8"));
        assertNull(lookup("unknown", "rank", "u8"));
    }

    @Test
    void trafficSplitTakesTheStrategyThatTheDivisionNames() {
        // A uuid whose two strategies give other buckets, so the lookups show which one ran.
        String uuid = "u9";
        // With 100 buckets, a clash between the two values is about 1 in 100 per layer, so only a
        // few 9s are usually appended. The date bucket is taken as md5 of uuid, layer id and
        // today.
        while (bucket(uuid, "LbyDate", TODAY) == bucket(uuid, "LbyDate") || bucket(uuid, "Lfallback", TODAY) == bucket(uuid, "Lfallback")) {
            uuid += "9";
        }
        int dateBucket = bucket(uuid, "LbyDate", TODAY);
        int uuidBucket = bucket(uuid, "Lfallback");
        match.hset("moses:moses_exp_ids", "t9", "9");
        // byDate covers only its date bucket. fallback names a division that FlowEnum does not
        // know and covers only its plain uuid bucket, so a hit there shows that the uuid split was
        // used.
        match.set("mosesexp:9", domain(layer("byDate", "uuidDate", TODAY, flow(dateBucket, dateBucket + 1)) + ","
                + layer("fallback", "unknown", TODAY, flow(uuidBucket, uuidBucket + 1))));

        build();

        assertNotNull(lookup("t9", "byDate", uuid));
        assertNotNull(lookup("t9", "fallback", uuid));
    }

    @Test
    void alarmMailReachesTheSmtpServerWithTheMarkedSubject() throws Exception {
        emailService.sendSimpleEmail("subject", "content");

        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        // The service is expected to add a [moses-exp] prefix and a [local] suffix to the subject.
        assertEquals("[moses-exp]subject[local]", greenMail.getReceivedMessages()[0].getSubject());
    }

    private void build() {
        // buildExpConf and refreshExpConf are private and reached by name, so renaming them breaks
        // these tests only at run time.
        ReflectionTestUtils.invokeMethod(expirementSpace, "buildExpConf");
    }

    private void storeInDb(String key, String value) {
        ExperimentConfig config = new ExperimentConfig();
        // Every row stored through this helper has type ExpConf, the type that valueNull and the
        // calls in the failure test ask for.
        config.setType(MosesConfTypeEnum.ExpConf.getType());
        config.setKey(key);
        config.setValue(value);
        configService.insertExperimentConfig(config);
    }

    private String valueNull(String key) {
        // The null-value path: a string key, no hash field and no Redis failure.
        return mosesConfUtil.dealOnRedisValueNullOrException(MosesConfTypeEnum.ExpConf, key, null,
                RedisKeyTypeEnum.STRING.getId(), false);
    }

    private ExperimentConfig switchConfig() {
        // Switch rows are keyed key_field and have type 3.
        return configService.getExperimentConfigBykeyAndType("moses:switch_f", MosesConfTypeEnum.SwitchConf.getType());
    }

    private Expirement lookup(String tid, String layerName, String uuid) {
        // Sets only tid, layerName and uuid, and leaves layerId and divison null.
        ExpRequest expRequest = new ExpRequest();
        expRequest.setTid(tid);
        expRequest.setLayerName(layerName);
        expRequest.setUuid(uuid);
        return expirementSpace.getExpirement(expRequest);
    }

    /**
     * The bucket of the md5 of the parts joined, in 0..99.
     */
    private static int bucket(String... parts) {
        Hasher hasher = Hashing.md5().newHasher();
        for (String part : parts) {
            // Parts are added in order, so (uuid, layerId) matches UUIDFlowImpl, and a third part
            // adds the date.
            hasher.putString(part, Charsets.UTF_8);
        }
        // asInt % 100 lies in -99 to 99, and abs folds it into 0 to 99. For example, -1234 % 100
        // is -34, which gives 34. Taking the remainder first avoids abs(Integer.MIN_VALUE), which
        // stays negative.
        return Math.abs(hasher.hash().asInt() % 100);
    }

    private static String domain(String layers) {
        // Strings are joined without escaping, so names and values must not contain quotes or
        // backslashes.
        return "{\"layers\":[" + layers + "]}";
    }

    private static String layer(String name, String divison, String endDate, String expirements) {
        // layerId is L followed by the name, so rank gives Lrank. The start date is fixed.
        return "{\"layerName\":\"" + name + "\",\"layerId\":\"L" + name + "\",\"divison\":\"" + divison
                + "\",\"startDate\":\"20260101\",\"endDate\":\"" + endDate + "\",\"expirements\":[" + expirements + "]}";
    }

    private static String flow(int start, int end) {
        // For example, flow(3, 4) gives {"flow":"3,4"}, the half-open range that holds only bucket
        // 3.
        return "{\"flow\":\"" + start + "," + end + "\"}";
    }
}
