/*
 * Publishes one JSON order message through a standalone ONS producer as a manual JUnit check,
 * outside Spring configuration. The producer is built from inline properties, started, used for a
 * single send, and shut down after the returned message id is printed.
 */
package com.jalbefen.shunt.service.mq;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.aliyun.openservices.ons.api.SendResult;

import java.util.Properties;

import org.junit.Test;

public class RocketMqTest {

	@Test
	public void testProducer(){
		
		  Properties properties = new Properties();
	      properties.put(PropertyKeyConst.AccessKey, "YOUR_ACCESS_KEY");
	      properties.put(PropertyKeyConst.SecretKey, "YOUR_SECRET_KEY");
	      // A rocketmq.namesrvAddr system property overrides the built-in name server address.
	      properties.put(PropertyKeyConst.NAMESRV_ADDR, System.getProperty("rocketmq.namesrvAddr", "10.124.147.11:9876"));
	      Producer producer =  ONSFactory.createProducer(properties);
	      // The producer must be started before send is called.
	      producer.start();
	      
	      Message msg  = new Message("holly_order_topic", "testTag11", "{\"orderId\":\"2105140000001000\"}".getBytes());
	      SendResult result = producer.send(msg);
	      System.out.println("msgid="+result.getMessageId());
	      producer.shutdown();
	}
	
	
}
