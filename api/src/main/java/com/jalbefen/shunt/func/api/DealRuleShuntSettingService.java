/*
 * Contract for checking one RuleShuntSettingData against the shunt rules, reporting the outcome as
 * a boolean.
 */
package com.jalbefen.shunt.func.api;

import com.jalbefen.shunt.domain.RuleShuntSettingData;

public interface DealRuleShuntSettingService {

    /**
     * 分流规则校验
     * @param ruleShuntSettingData
     */
    public boolean checkShuntRule(RuleShuntSettingData ruleShuntSettingData) ;

}
