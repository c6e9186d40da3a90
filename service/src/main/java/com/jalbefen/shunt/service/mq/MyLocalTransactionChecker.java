/*
 * Answers the broker's status check for any transactional message by printing a line and reporting
 * commit, so a message whose local outcome was never confirmed still gets delivered.
 */
package com.jalbefen.shunt.service.mq;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionChecker;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;

import org.springframework.stereotype.Component;

/**
 *				可信事务消息之MyLocalTransactionChecker类说明:实现LocalTransactionChecker的检查
 *				始终返回提交状态
 */
@Component("localTransactionChecker")
public class MyLocalTransactionChecker implements LocalTransactionChecker {

	
	@Override
    public TransactionStatus check(Message msg) {
        System.out.println("check local transaction status...");
        return TransactionStatus.CommitTransaction;
    }

}
