/*
 * Answers whether an order or a worksheet falls under a shunt rule. Order data comes from
 * OrderProviderOpenService and worksheet data from WorksheetInfoRpcService. getOrderInfoInner maps
 * either into a RuleShuntSettingData with province, category, goods and source mall, and the match
 * methods pass that to DealRuleShuntSettingService.checkShuntRule. matchShuntRuleByInfo skips the
 * lookup and builds the same object from its arguments.
 */
package com.jalbefen.shunt.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chinaunicom.cs.gcp.provider.api.OrderProviderOpenService;
import com.chinaunicom.cs.gcp.provider.vo.ResultVO;
import com.jalbefen.order.rpc.api.worksheet.WorksheetInfoRpcService;
import com.jalbefen.shunt.domain.RuleShuntSettingData;
import com.jalbefen.shunt.func.api.DealRuleShuntSettingService;
import com.jalbefen.shunt.rpc.api.IShuntBusiService;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ShuntBusiServiceImpl implements IShuntBusiService {
    private static final Logger log = LoggerFactory.getLogger(ShuntBusiServiceImpl.class);

    @Resource
    DealRuleShuntSettingService dealRuleShuntSettingService;
    @Autowired
    OrderProviderOpenService orderProviderOpenService;

    @Autowired
    WorksheetInfoRpcService worksheetInfoRpcService;

    /**
     * A non-empty orderId takes precedence and must parse as a long. worksheetId is used only when
     * orderId is null or empty. Returns null when the order service status is not 0, or when the
     * worksheet lookup returns empty or "{}".
     */
    public RuleShuntSettingData getOrderInfoInner(String orderId, String worksheetId) throws Exception {
        RuleShuntSettingData data = new RuleShuntSettingData();
        if (StringUtils.isNotEmpty(orderId)) {
            // A non-numeric orderId makes Long.valueOf throw NumberFormatException, which
            // propagates to the caller.
            ResultVO dataFromDb = orderProviderOpenService.getDataFromDB(Long.valueOf(orderId));
            if (!dataFromDb.getStatus().equals(0) ){
                return null;
            }

            JSONObject firstDataObj = (JSONObject) dataFromDb.getData();
            // The order result nests two objects under "data": "request" supplies the source mall,
            // and "order" supplies province, categories and goods.
            JSONObject requestData = firstDataObj.getJSONObject("data").getJSONObject("request");
            JSONObject orderData = firstDataObj.getJSONObject("data").getJSONObject("order");
            data.setProvinceCode(orderData.getString("provinceCode"));
            data.setCategoryId(orderData.getString("goodsCatagories"));
            data.setGoods(orderData.getString("goodsCodes"));
            data.setSourceMall(requestData.getString("sourceMall"));

        } else {
            String dataInfo = worksheetInfoRpcService.getOrderInfoByWorksheetId(worksheetId);
            log.info("worksheetInfoRpcService return={}", dataInfo);
            if (StringUtils.isEmpty(dataInfo) || "{}".equals(dataInfo)) return null;

                // The worksheet path sets no goods, so checkRuleList later judges rules by source
                // mall alone.
                JSONObject jsonObj = JSON.parseObject(dataInfo);
                data.setProvinceCode(jsonObj.getString("provinceCode"));
                data.setSourceMall(jsonObj.getString("sourceMall"));
                data.setCategoryId(jsonObj.getString("goodsCatagories"));
        }

        return data;
    }

    /**
     * 通过订单id或工单id，获取用于规则匹配的数据
     *
     * @return 用于规则匹配的RuleShuntSettingData的JSON对象，未获取到数据时各字段为空
     */
    public JSONObject getOrderInfo(String orderId, String worksheetId) throws Exception {
        RuleShuntSettingData settingData = getOrderInfoInner(orderId, worksheetId);
        // Null is replaced with an empty object, so the caller gets an object with empty fields
        // instead of null.
        if (settingData == null)  settingData = new  RuleShuntSettingData();

        return (JSONObject) JSONObject.toJSON(settingData);
    }

    public boolean matchShuntRuleByInfo(String provinceCode, String categoryId, String sourceMall, String goods) throws Exception {
        RuleShuntSettingData checkData = new RuleShuntSettingData();
        checkData.setProvinceCode(provinceCode);
        checkData.setCategoryId(categoryId);
        checkData.setSourceMall(sourceMall);
        checkData.setGoods(goods);

        // The check runs after the object is built but before any rule lookup. Goods may be null,
        // which selects the source-mall-only match.
        if (provinceCode == null || categoryId == null || sourceMall == null) return false;

        return dealRuleShuntSettingService.checkShuntRule(checkData);
    }

    /**
     * true:  表示命中规则，
     * false:  表示未命中规则
     * 返回情况是： 如果订单系统返回的结果不是0，接口返回false，如果接口有异常抛出异常 ，如果业务系统返回的结果是0，那么按规则匹配计算，命中规则返回true，未命中规则返回false
     */

    @Override
    public boolean matchShuntRuleById(String orderId, String worksheetId) throws Exception {
        // With neither id there is nothing to look up, so no remote call is made. When both ids
        // are given, orderId wins, as in getOrderInfoInner.
        if ((StringUtils.isEmpty( orderId ) && StringUtils.isEmpty(worksheetId) ) ) return false;

        RuleShuntSettingData checkData = getOrderInfoInner(orderId, worksheetId);
        // Null covers a non-zero order status and an empty or "{}" worksheet reply; both count as
        // no match, not as an error.
        if (checkData == null) {
            return false;
        }

        return dealRuleShuntSettingService.checkShuntRule(checkData);
    }
}
