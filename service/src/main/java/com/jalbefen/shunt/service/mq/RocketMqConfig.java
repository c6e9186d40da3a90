package com.jalbefen.shunt.service.mq;

import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.aliyun.openservices.ons.api.bean.ConsumerBean;
import com.aliyun.openservices.ons.api.bean.ProducerBean;
import com.aliyun.openservices.ons.api.bean.Subscription;
import com.aliyun.openservices.ons.api.bean.TransactionProducerBean;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionChecker;

import java.util.Collections;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The ONS clients, built from RocketMqProperties, started and shut down with the context.
 */
@Configuration
public class RocketMqConfig {

    @Autowired
    private RocketMqProperties mqProperties;

    /**
     * The producer that ShuntMqService forwards with.
     */
    @Bean(initMethod = "start", destroyMethod = "shutdown")
    public ProducerBean producer() {
        ProducerBean producer = new ProducerBean();
        producer.setProperties(mqProperties.getMqPropertie());
        return producer;
    }

    /**
     * Hands the messages of topic rocketmq.topic with tags rocketmq.tag to ShuntMqService.
     */
    @Bean(initMethod = "start", destroyMethod = "shutdown")
    public ConsumerBean consumer(ShuntMqService shuntMqService) {
        Subscription subscription = new Subscription();
        subscription.setTopic(mqProperties.getTopic());
        subscription.setExpression(mqProperties.getTag());
        ConsumerBean consumer = new ConsumerBean();
        consumer.setProperties(mqProperties.getMqPropertie());
        consumer.setSubscriptionTable(Collections.singletonMap(subscription, shuntMqService));
        return consumer;
    }

    /**
     * Answers the broker's checks of half messages of group rocketmq.groupid with the checker. The
     * group is its own: the broker sends a group's checks to any producer of that group.
     */
    @Bean(initMethod = "start", destroyMethod = "shutdown")
    public TransactionProducerBean transactionProducer(LocalTransactionChecker localTransactionChecker) {
        Properties properties = mqProperties.getMqPropertie();
        properties.setProperty(PropertyKeyConst.GROUP_ID, mqProperties.getGroupid());
        TransactionProducerBean producer = new TransactionProducerBean();
        producer.setProperties(properties);
        producer.setLocalTransactionChecker(localTransactionChecker);
        return producer;
    }
}
