package com.melrovel.moses.model.exp;

/**
 * @Description 实验
 **/
public class Expirement {

    /**
     * uuids that always hit this experiment, e.g. "u1,u2"
     */
    private String whiteList;

    /**
     * "start,end", a half-open bucket range
     */
    private String flow;

    public String getWhiteList() {
        return whiteList;
    }

    public void setWhiteList(String whiteList) {
        this.whiteList = whiteList;
    }

    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }
}
