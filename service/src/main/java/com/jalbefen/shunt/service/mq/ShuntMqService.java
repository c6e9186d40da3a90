/*
 * Consumes order messages and forwards each one unchanged to one of two configured topics. The
 * body is parsed as JSON for orderId and worksheetId, matchShuntRuleById picks the new or old
 * target, and the injected producer sends the copy. The original message is committed only when
 * the send returns a result; a null result or any exception leaves it for redelivery.
 */
package com.jalbefen.shunt.service.mq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.bean.ProducerBean;
import com.jalbefen.shunt.rpc.api.IShuntBusiService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class ShuntMqService implements MessageListener {

	private static final Logger log = LoggerFactory.getLogger(ShuntMqService.class);
	
	@Autowired
	IShuntBusiService shuntBusiService;
	
	@Lazy
	@Autowired
	ProducerBean producer;
	
	@Autowired
	private RocketMqProperties mqProperties;
	
	@Override
	public Action consume(Message message, ConsumeContext context) {
		
		log.info("MQ mg. Topic:" + message.getTopic() + ", tag :" + message.getTag()
		+ " msgId : " + message.getMsgID() + ", Key :" + message.getKey()
		+ ", body:" + new String(message.getBody()));

		// The redelivery count is only logged; it does not limit retries.
		int count = message.getReconsumeTimes();
		try{
			// 接收到的消息正文
			String messageJson = new String(message.getBody());
			log.info("Mq-body:" + messageJson + " 第"+count+"次消费!");
			
			//获取messageJson中的关键字
			JSONObject jsonObj = JSON.parseObject(messageJson);
			// A missing key yields null, and that null is passed to the rule service as is.
			String orderId = jsonObj.getString("orderId");
			String worksheetId = jsonObj.getString("worksheetId");
			
			boolean isNewopcenter = shuntBusiService.matchShuntRuleById(orderId, worksheetId);
			
			String sendTags = "";
			
			Message msg = null;
			
			if(isNewopcenter == true){
				//指定新OPCenter topic , tags 发送消息
				sendTags=mqProperties.getShuntNewTags();
				// The original body bytes are reused, so only the topic and tag differ from the
				// incoming message.
				msg = new Message( mqProperties.getShuntNewTopic(), sendTags, message.getBody() );
			}else{
				//指定老OPCenter topic , tags 发送消息
				sendTags=mqProperties.getShuntOldTags();
				msg = new Message( mqProperties.getShuntOldTopic(), sendTags, message.getBody() );
			}
			
			SendResult result = producer.send(msg);	//发送消息
			if(result != null){	//发送消息成功提交原始消息
				log.info("output topic is={},tags={},msgId={}",result.getTopic(),sendTags,result.getMessageId());
				return Action.CommitMessage;
			}
			
		}catch(Exception e){
			e.printStackTrace();
			log.error("shunt failed:{}",e.getMessage());
		}
		
		// ReconsumeLater makes the broker deliver the message again later, so a failed forward is
		// retried.
		return Action.ReconsumeLater;
	}

}
