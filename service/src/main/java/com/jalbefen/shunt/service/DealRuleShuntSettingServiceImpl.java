/*
 * Loads the shunt rules when the Spring context is refreshed and decides whether a request matches
 * any of them. checkShuntRule splits the request's categories and, for each one, looks up rule
 * lists in RuleShuntSettingService's map under four keys, from the exact province and category
 * down to "-1&&-1", stopping at the first hit. checkRuleList then judges each list on goods and
 * source mall. Lookups run under ShutdownHook's shared lock, the counterpart of the exclusive lock
 * held while the map is replaced.
 */
package com.jalbefen.shunt.service;

import com.jalbefen.shunt.domain.RuleShuntSettingData;
import com.jalbefen.shunt.domain.api.ShutdownHook;
import com.jalbefen.shunt.func.api.DealRuleShuntSettingService;
import com.jalbefen.shunt.func.api.RuleShuntSettingService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
public class DealRuleShuntSettingServiceImpl implements DealRuleShuntSettingService {
    private static final Logger log = LoggerFactory.getLogger(DealRuleShuntSettingServiceImpl.class);

    @Resource
    RuleShuntSettingService ruleShuntSettingService;

    @Value("${ta.target.secondsPerCycle:900}")
    private int secondsPerCycle;    // 刷新周期（秒）
    /**
     * Runs on each ContextRefreshedEvent; a failed load ends the JVM with status 1, so the service
     * does not start serving without rules.
     */
    @EventListener(ContextRefreshedEvent.class)
    @Order(value = 10)
    public void onApplicationEvent() {
        log.info("begin load rules...");
        try {
            ruleShuntSettingService.load();
        } catch (Exception e) {
            log.error("load rules failed:{}", e.getMessage());
            System.exit(1);
        }
        log.info("load all rules finished!!!");
    }

    private boolean timeAlign = true;	// 定时时间对齐
    @Override
    public boolean checkShuntRule(RuleShuntSettingData shuntData) {
        log.info("shuntData={}", shuntData);

        // 这里检查规则！
         try {
             Map<String,  List<RuleShuntSettingData>> map = ruleShuntSettingService.getStoreMap();

             // The shared lock is held across all lookups and released in finally, including on
             // the early true returns.
             ShutdownHook.lock();

             String[] cateIds = shuntData.getCategoryId().split(",");
             for (String cateId : cateIds) {
                 RuleShuntSettingData checkData = new RuleShuntSettingData();
                 checkData.setProvinceCode(shuntData.getProvinceCode());
                 checkData.setCategoryId(cateId);
                 checkData.setGoods(shuntData.getGoods());
                 checkData.setSourceMall(shuntData.getSourceMall());

                 // Keys use the province&&category form built by load. For province 11 and
                 // categories "A,B" the order is 11&&A, 11&&-1, -1&&A, -1&&-1, then the same four
                 // for B. Any hit returns true, so the order only decides how soon the loop ends.
                 String checkKey = checkData.getProvinceCode() + "&&" + checkData.getCategoryId();
                 List<RuleShuntSettingData> dataList = map.get(checkKey);
                 if (checkRuleList(dataList, checkData)) return true;

                 checkKey = checkData.getProvinceCode() + "&&-1";
                 dataList = map.get(checkKey);
                 if (checkRuleList(dataList, checkData)) return true;

                 checkKey =  "-1&&" + checkData.getCategoryId();
                 dataList = map.get(checkKey);
                 if (checkRuleList(dataList, checkData)) return true;

                 checkKey =  "-1&&-1";
                 dataList = map.get(checkKey);
                 if (checkRuleList(dataList, checkData)) return true;
             }
        } finally{
            ShutdownHook.unlock();
        }

        return  false;
    }

    // 检查规则列表：
    //    商品和渠道都为-1，规则命中
    //    商品和渠道都不为-1：商品命中且渠道匹配
    //    商品为-1，渠道不为-1：渠道匹配
    //    商品不为-1，渠道为-1：商品命中
    // 接口如果商品为空，规则也不考虑商品：只检查渠道，如果渠道为-1，则命中
    private boolean checkRuleList( List<RuleShuntSettingData> ruleList, RuleShuntSettingData ruleShuntSettingData){
        // No rules under this key means no match, and the caller then tries the next, wider key.
        if (ruleList == null) return false;
        // Without request goods only the mall is compared, so a rule that names goods can match on
        // its mall alone.
        if (StringUtils.isEmpty(ruleShuntSettingData.getGoods())){
            return checkRuleListOnlySourceMall(ruleList, ruleShuntSettingData.getSourceMall());
        }

        for (RuleShuntSettingData item : ruleList){
            if ("-1".equals(item.getGoods()) && "-1".equals(item.getSourceMall())) return true;
            // A rule matches on goods when its single code equals one of the request's
            // comma-separated codes; for example, rule goods G2 matches request goods "G1,G2".
            String[] goodsList =  ruleShuntSettingData.getGoods().split(",");
            // Both fields set: goods must be among the request's goods and the malls must be
            // equal.
            if (!"-1".equals( item.getGoods()) && !"-1".equals( item.getSourceMall())){
                if (Arrays.stream(goodsList).filter(s -> s.equals(item.getGoods()) ).count() > 0 &&
                        item.getSourceMall().equals(ruleShuntSettingData.getSourceMall())) return true;
            }
                else if (!"-1".equals(item.getSourceMall()))  {
                // Goods is "-1" here, so only the mall counts.
                if (item.getSourceMall().equals(ruleShuntSettingData.getSourceMall())) return true;
            } else {
                // Remaining case: mall is "-1", so only goods count.
                if (Arrays.stream(goodsList).filter(s -> s.equals(item.getGoods()) ).count() > 0) return true;
            }
        }

        return false;
    }

    // 只有 渠道，如果渠道为-1，则命中;或者渠道匹配
    private boolean checkRuleListOnlySourceMall(List<RuleShuntSettingData> ruleList, String sourceMall){
        for (RuleShuntSettingData item : ruleList){
            // A wildcard mall matches whatever goods the rule names, since goods are ignored on
            // this path.
            if ("-1".equals( item.getSourceMall())) return true;
            // Called on the rule's value, so a null request mall never equals it.
            if (item.getSourceMall().equals(sourceMall)) {
                return true;
            }
        }

        return false;
    }

    private void doTask() {
        try {
            log.info("refreshing...");
            ruleShuntSettingService.refresh(true);
        } catch (Exception ex) {
            log.error("doTask:", ex);
        }
    }

    private void startTimer() {
        long millisPerCycle = secondsPerCycle * 1000L;
        long delay = millisPerCycle;
        if (timeAlign) {
            delay -= System.currentTimeMillis() % millisPerCycle;
        }
    }
}
