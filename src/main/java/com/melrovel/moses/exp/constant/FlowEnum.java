package com.melrovel.moses.exp.constant;

/**
 * @Description 流量分割方式，name 为策略 bean 的名字
 **/
public enum FlowEnum {

    UUID("uuid"),
    UUIDDATE("uuidDate");

    private String name;

    FlowEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the constant with this name, or null for null or an unknown name.
     */
    public static FlowEnum getFlowByName(String name) {
        for (FlowEnum flowEnum : values()) {
            if (flowEnum.name.equals(name)) {
                return flowEnum;
            }
        }
        return null;
    }
}
