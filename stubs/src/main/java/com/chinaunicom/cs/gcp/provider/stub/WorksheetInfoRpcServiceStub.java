package com.chinaunicom.cs.gcp.provider.stub;

import com.alibaba.fastjson.JSONObject;
import com.jalbefen.order.rpc.api.worksheet.WorksheetInfoRpcService;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stand-in for the order system's worksheet lookup: the worksheet's JSON from the orders data
 * file, or "{}" for a worksheet it does not hold.
 */
@DubboService
public class WorksheetInfoRpcServiceStub implements WorksheetInfoRpcService {

    @Autowired
    private JSONObject ordersFile;

    @Override
    public String getOrderInfoByWorksheetId(String worksheetId) {
        JSONObject worksheet = ordersFile.getJSONObject("worksheets").getJSONObject(worksheetId);
        return worksheet == null ? "{}" : worksheet.toJSONString();
    }
}
