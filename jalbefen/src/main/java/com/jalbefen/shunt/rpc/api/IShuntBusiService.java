package com.jalbefen.shunt.rpc.api;

import com.alibaba.fastjson.JSONObject;

/**
 * Rules can be matched by province, category, source mall and goods or by order or worksheet ID;
 * every method declares Exception, so callers must handle failures.
 */
public interface IShuntBusiService {

    /**
     * 请求获取订单信息
     * @param sourceOrderId 原始订单ID
     * @param worksheetId
     */
    JSONObject getOrderInfo(String sourceOrderId, String worksheetId) throws Exception;

    /**
     * 匹配分流规则，通过订单信息
     * @param provinceCode
     * @param categoryId
     * @param sourceMall
     * @param goods
     */
    boolean matchShuntRuleByInfo(String provinceCode, String categoryId, String sourceMall, String goods) throws Exception;

    /**
     * 匹配分流规则，通过订单ID或工单ID
     * @param sourceOrderId
     * @param worksheetId
     */
    boolean matchShuntRuleById(String sourceOrderId, String worksheetId) throws Exception;
}
