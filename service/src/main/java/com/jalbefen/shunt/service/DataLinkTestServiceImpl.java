/*
 * Reads every DataLinkTest row through the mapper, logs the whole list as one JSON string, and
 * returns it unchanged, which shows whether the shunt database can be reached.
 */
package com.jalbefen.shunt.service;

import com.alibaba.fastjson.JSONObject;
import com.jalbefen.shunt.domain.DataLinkTest;
import com.jalbefen.shunt.func.api.DataLinkTestService;
import com.jalbefen.shunt.mapper.DataLinkTestMapper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 测试shunt数据库访问数据服务
 */
@Service("dataLinkTestService")
public class DataLinkTestServiceImpl implements DataLinkTestService {

    private static final Logger log = LoggerFactory.getLogger(DataLinkTestServiceImpl.class);

    @Autowired
    private DataLinkTestMapper dataLinkTestMapper;

    public List<DataLinkTest> list() {
        List<DataLinkTest> list = dataLinkTestMapper.list();
        // The whole list is serialized on each call, so this log line grows with the table.
        log.info(JSONObject.toJSONString(list));
        return list;
    }
}
