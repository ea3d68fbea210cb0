package com.melrovel.moses.common.enums;

/**
 * @Description redis key 类型 1：string 2：hash
 **/
public enum RedisKeyTypeEnum {

    STRING(1),
    HASH(2);

    private Integer id;

    RedisKeyTypeEnum(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }
}
