/*
 * Buckets a request into 0 to 99 by the MD5 of uuid, layer id and today's date, so a user's bucket
 * stays fixed within a day and layer but can change from day to day.
 */
package com.melrovel.moses.exp.flow;

import com.melrovel.moses.model.exp.ExpRequest;
import com.melrovel.moses.util.JodaDateUtils;
import com.google.common.base.Charsets;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import org.springframework.stereotype.Component;

/**
 * @Description uuid + date 流量分割
 **/
@Component("uuidDate")
public class UUIDDateFlowImpl extends AbstractFlowStrategy {

    /**
     * 做流量分割
     *
     * @param expRequest
     * @return
     */
    @Override
    public Integer flow(ExpRequest expRequest) {

        String dateStr = JodaDateUtils.formateDateStr(JodaDateUtils.getCurrentDate(), "yyyyMMdd");

        if(hf == null){
            hf = Hashing.md5();
        }

        HashCode hc = hf
                .newHasher()
                .putString(expRequest.getUuid(), Charsets.UTF_8)
                .putString(expRequest.getLayerId(), Charsets.UTF_8)
                .putString(dateStr, Charsets.UTF_8).hash();

        // asInt()%100 lies in -99..99 and abs maps it to 0..99, folding negatives onto positives,
        // so -37 becomes 37.
        return Math.abs(hc.asInt()%100);
    }
}
