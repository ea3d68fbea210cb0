package com.melrovel.moses.exp.flow;

import com.melrovel.moses.model.exp.ExpRequest;
import com.google.common.base.Charsets;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import org.springframework.stereotype.Component;

/**
 * @Description uuid 流量分割
 **/
@Component("uuid")
public class UUIDFlowImpl extends AbstractFlowStrategy {

    /**
     * 做流量分割
     *
     * @param expRequest
     * @return
     */
    @Override
    public Integer flow(ExpRequest expRequest) {

        if(hf == null){
            hf = Hashing.md5();
        }

        // Hashing uuid and layer id keeps a user's bucket fixed within a layer on every day.
        HashCode hc = hf
                .newHasher()
                .putString(expRequest.getUuid(), Charsets.UTF_8)
                .putString(expRequest.getLayerId(), Charsets.UTF_8).hash();

        return Math.abs(hc.asInt()%100);
    }
}
