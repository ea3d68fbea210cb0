package com.melrovel.client.model;

import java.util.Date;

/**
 * Stand-in for the remote config service's model: a config row of the config DB.
 **/
public class ExperimentConfig {

    private Integer type;

    private String key;

    private String value;

    private Integer status;

    private Integer hashValue;

    private Date createTime;

    private Date updateTime;

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getHashValue() {
        return hashValue;
    }

    public void setHashValue(Integer hashValue) {
        this.hashValue = hashValue;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Built from the content only, so equal content gives an equal hash.
     */
    @Override
    public String toString() {
        return "ExperimentConfig(type=" + type + ", key=" + key + ", value=" + value + ", status=" + status + ")";
    }
}
