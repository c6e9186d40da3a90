package com.chinaunicom.cs.gcp.provider.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.dubbo.config.spring.context.annotation.EnableDubbo;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.Resource;
import org.springframework.util.StreamUtils;

/**
 * Stand-in for the order system (another company's server, not to be had here): its own process,
 * serving OrderProviderOpenService and WorksheetInfoRpcService over Dubbo and answering by id from
 * the orders data file that the setting order.stub.file names. Settings: order-stub.properties.
 */
@SpringBootApplication
@EnableDubbo
public class OrderStubApplication {

    public static void main(String[] args) {
        new SpringApplicationBuilder(OrderStubApplication.class)
                .properties("spring.config.name=order-stub")
                .run(args);
    }

    /**
     * The data file: "orders" by order id, each as getDataFromDB's data, and "worksheets" by
     * worksheet id, each as getOrderInfoByWorksheetId's JSON.
     */
    @Bean
    public JSONObject ordersFile(@Value("${order.stub.file}") Resource file) throws IOException {
        return JSON.parseObject(StreamUtils.copyToString(file.getInputStream(), StandardCharsets.UTF_8));
    }
}
