package com.jalbefen.shunt.rpc.api;

import com.alibaba.fastjson.JSONObject;

/**
 * Rules can be matched by province, city and region codes or by rule ID; every method declares
 * Exception, so callers must handle failures.
 */
public interface IShuntBusiService {

    /**
     * 请求获取订单信息
     * @param sourceOrderId 原始订单ID
     * @param busiCode
     */
    JSONObject getOrderInfo(String sourceOrderId, String busiCode) throws Exception;

    /**
     * 匹配分流规则，通过订单信息
     * @param busiCode
     * @param provinceCode
     * @param cityCode
     * @param regionCode
     */
    boolean matchShuntRuleByInfo(String busiCode, String provinceCode, String cityCode, String regionCode) throws Exception;

    /**
     * 匹配分流规则，通过规则ID
     * @param busiCode
     * @param ruleId
     */
    boolean matchShuntRuleById(String busiCode, String ruleId) throws Exception;
}
