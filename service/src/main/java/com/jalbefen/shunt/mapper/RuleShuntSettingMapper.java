/*
 * MyBatis mapper that reads all shunt rules: province, category, source mall and goods of each
 * rule_shunt_setting row.
 */
package com.jalbefen.shunt.mapper;

import com.jalbefen.shunt.domain.RuleShuntSettingData;

import java.util.List;

import org.apache.ibatis.annotations.Select;

public interface RuleShuntSettingMapper {

    /**
     * 查询全部分流规则
     */
    @Select("SELECT province_code, category_id, source_mall, goods FROM rule_shunt_setting")
    List<RuleShuntSettingData> selectAll();
}
