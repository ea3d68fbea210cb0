/*
 * One layer of a domain: its id and name, the name of its traffic split strategy, a date window in
 * yyyyMMdd, and the experiments that share its 100 buckets. The tests expect a layer that ends
 * today to be live and one that ended yesterday to find nothing.
 */
package com.melrovel.moses.model.exp;

import java.util.List;

/**
 * @Description 实验层
 **/
public class ExpirementLayer {

    /**
     * UUIDFlowImpl hashes this id together with the uuid. Changing it therefore moves users in
     * this layer to different buckets.
     */
    private String layerId;

    private String layerName;

    /**
     * 流量分割方式：uuid、uuidDate
     */
    private String divison;

    /**
     * yyyyMMdd
     */
    private String startDate;

    /**
     * yyyyMMdd
     */
    private String endDate;

    private List<Expirement> expirements;

    public String getLayerId() {
        return layerId;
    }

    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }

    public String getLayerName() {
        return layerName;
    }

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    public String getDivison() {
        return divison;
    }

    public void setDivison(String divison) {
        this.divison = divison;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public List<Expirement> getExpirements() {
        return expirements;
    }

    public void setExpirements(List<Expirement> expirements) {
        this.expirements = expirements;
    }
}
