/*
 * Binds settings under the rocketmq prefix and turns the client credentials and addressing into
 * the Properties object the ONS client reads; the shunt topic and tag fields are read by the
 * listener that routes orders.
 */
package com.jalbefen.shunt.service.mq;

import com.aliyun.openservices.ons.api.PropertyKeyConst;

import java.util.Properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "rocketmq")
@Data
public class RocketMqProperties {

	private String cluster;
    private String namesrvAddr;
    private String accesskey;
    private String secretkey;
    private String onsaddr; 
    private String topic;
    private String tag;
    private String producerid; 
    private String consumerid; 
    private String sendMsgTimeoutMillis; 
    private String groupid;
    private String shuntNewTopic;
    private String shuntNewTags;
    private String shuntOldTopic;
    private String shuntOldTags;

    /**
     * Only six fields are copied here. Properties.setProperty stores through Hashtable.put, which
     * throws NullPointerException when a value is null, so each of these six settings must be
     * configured before this is called.
     */
    public Properties getMqPropertie() {

        Properties properties = new Properties();
        properties.setProperty(PropertyKeyConst.ProducerId, producerid);
        properties.setProperty(PropertyKeyConst.ConsumerId, consumerid);
        properties.setProperty(PropertyKeyConst.AccessKey, accesskey);
        properties.setProperty(PropertyKeyConst.SecretKey, secretkey);
        properties.setProperty(PropertyKeyConst.NAMESRV_ADDR, namesrvAddr);
        properties.setProperty(PropertyKeyConst.SendMsgTimeoutMillis,sendMsgTimeoutMillis);
        return properties;

    }


}
