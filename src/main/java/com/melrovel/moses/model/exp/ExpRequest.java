/*
 * Carries one experiment lookup. The tid names a domain, layerName picks a layer in it, and uuid
 * is the user to be bucketed. UUIDFlowImpl hashes uuid together with layerId, so both values
 * decide the bucket.
 */
package com.melrovel.moses.model.exp;

/**
 * @Description 实验请求
 **/
public class ExpRequest {

    private String tid;

    private String uuid;

    private String layerName;

    private String layerId;

    /**
     * Name of a split strategy, as in ExpirementLayer. FlowEnum knows uuid and uuidDate and gives
     * null for any other name.
     */
    private String divison;

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getLayerName() {
        return layerName;
    }

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    public String getLayerId() {
        return layerId;
    }

    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }

    public String getDivison() {
        return divison;
    }

    public void setDivison(String divison) {
        this.divison = divison;
    }
}
