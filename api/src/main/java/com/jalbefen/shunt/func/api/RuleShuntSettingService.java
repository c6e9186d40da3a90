/*
 * Declares load and refresh operations for shunt rule settings, both returning an untyped Object
 * and declaring Exception, plus a map of rule lists keyed by string.
 */
package com.jalbefen.shunt.func.api;

import com.jalbefen.shunt.domain.RuleShuntSettingData;

import java.util.List;
import java.util.Map;

public interface RuleShuntSettingService {
    /**
     * 规则加载
     */
    public Object load() throws Exception;

    /**
     * 规则刷新
     */
    public Object refresh(boolean isAll) throws Exception;

    /**
     * 获取规则数据
     */
    public Map<String, List<RuleShuntSettingData>> getStoreMap();


}
