package com.chinaunicom.cs.gcp.provider.stub;

import com.alibaba.fastjson.JSONObject;
import com.chinaunicom.cs.gcp.provider.api.OrderProviderOpenService;
import com.chinaunicom.cs.gcp.provider.vo.ResultVO;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stand-in for the order system's order lookup: status 0 with the order's data from the orders
 * data file, or status 1 for an order it does not hold.
 */
@DubboService
public class OrderProviderOpenServiceStub implements OrderProviderOpenService {

    @Autowired
    private JSONObject ordersFile;

    @Override
    public ResultVO getDataFromDB(Long orderId) {
        JSONObject order = ordersFile.getJSONObject("orders").getJSONObject(String.valueOf(orderId));
        return order == null ? new ResultVO(1, null) : new ResultVO(0, order);
    }
}
