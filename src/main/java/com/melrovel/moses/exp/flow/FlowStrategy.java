/*
 * Contract for turning an experiment request into a traffic bucket number.
 */
package com.melrovel.moses.exp.flow;

import com.melrovel.moses.model.exp.ExpRequest;

/**
 * @Description 流量策略
 **/
public interface FlowStrategy {

    public Integer flow(ExpRequest expRequest);
}
