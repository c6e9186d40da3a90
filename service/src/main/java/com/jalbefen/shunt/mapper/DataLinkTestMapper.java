/*
 * MyBatis mapper that reads every data_link_test row into DataLinkTest objects.
 */
package com.jalbefen.shunt.mapper;

import com.jalbefen.shunt.domain.DataLinkTest;

import java.util.List;

import org.apache.ibatis.annotations.Select;

public interface DataLinkTestMapper {

    /**
     * 查询
     */
    @Select("SELECT id, name FROM data_link_test")
    List<DataLinkTest> list();
}
