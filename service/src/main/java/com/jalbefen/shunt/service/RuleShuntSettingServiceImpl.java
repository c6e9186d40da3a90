/*
 * Holds the shunt rules in memory as a map from province&&category to the rule rows with that
 * pair. load reads every row, groups it into a new map, and only then swaps the field under
 * ShutdownHook's exclusive lock. Readers holding the shared lock therefore see the old map or the
 * new one, never a partly built one.
 */
package com.jalbefen.shunt.service;

import com.jalbefen.shunt.domain.RuleShuntSettingData;
import com.jalbefen.shunt.domain.api.ShutdownHook;
import com.jalbefen.shunt.func.api.RuleShuntSettingService;
import com.jalbefen.shunt.mapper.RuleShuntSettingMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RuleShuntSettingServiceImpl implements RuleShuntSettingService {
    private static final Logger log = LoggerFactory.getLogger(RuleShuntSettingServiceImpl.class);

    @Autowired
    private RuleShuntSettingMapper ruleShuntSettingMapper;

    // 省code&&类别id, 列表数据
    private Map<String,  List<RuleShuntSettingData>> storeMap;

    @Override
    public Object load() throws Exception {
        // rows only feeds the log line. Several rows under one key are all kept, in the order
        // selectAll returns them.
        int rows = 0;
        Map<String, List<RuleShuntSettingData>> map = new HashMap<>();
        List<RuleShuntSettingData> ruleShuntSettingList = ruleShuntSettingMapper.selectAll();
        for (RuleShuntSettingData item : ruleShuntSettingList) {
            ++rows;
            String key = item.getProvinceCode() + "&&" + item.getCategoryId();
            List<RuleShuntSettingData> dataList = map.get(key);
            if (dataList == null) {
                dataList = new ArrayList<>();
                map.put(key, dataList);
            }
            dataList.add(item);
        }

                    // 线程安全
        ShutdownHook.lockExclusive();
        try {
            storeMap = map;
        } finally {
            ShutdownHook.unlockExclusive();
        }
        log.info("load rule_shunt_setting finished,rows={}", rows);

        return null;
    }

    @Override
    public Object refresh(boolean isAll) throws Exception {
        // The isAll flag is ignored; every refresh is a full reload.
        return load();
    }

    @Override
    public  Map<String,  List<RuleShuntSettingData>> getStoreMap(){
        // Null until the first load has finished.
        return storeMap;
    }
}
