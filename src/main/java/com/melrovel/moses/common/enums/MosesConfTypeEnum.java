/*
 * Lists the four config kinds, each with the integer type code used in the database and a
 * description. ExpConf, for example, is type 2.
 */
package com.melrovel.moses.common.enums;

/**
 * @Description 配置类型，type 为数据库中的类型
 **/
public enum MosesConfTypeEnum {

    PageConf(1, "页面配置"),
    ExpConf(2, "实验配置"),
    SwitchConf(3, "开关配置"),
    VersionConf(4, "版本配置");

    private Integer type;

    private String des;

    MosesConfTypeEnum(Integer type, String des) {
        this.type = type;
        this.des = des;
    }

    public Integer getType() {
        return type;
    }

    public String getDes() {
        return des;
    }
}
