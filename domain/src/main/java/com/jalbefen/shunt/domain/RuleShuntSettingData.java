package com.jalbefen.shunt.domain;

import java.io.Serializable;

import lombok.Data;

/**
 * 分流规则设置数据
 */
@Data
public class RuleShuntSettingData implements Serializable {


    //所属区划
    private String provinceCode;

    //所属行业
    private String categoryId;

    //货源商城
    private String sourceMall;

    //货品
    private String goods;




}
