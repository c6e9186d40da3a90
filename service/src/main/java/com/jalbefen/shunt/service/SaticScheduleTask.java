/*
 * Reloads the shunt rules on a cron schedule, by default at second 0 of every fifteenth minute.
 * Any failure in the reload ends the JVM with status 1 instead of keeping the rules already
 * loaded.
 */
package com.jalbefen.shunt.service;

import com.jalbefen.shunt.func.api.RuleShuntSettingService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/*
cron：cron表达式，指定任务在特定时间执行。*/
@Configuration
@EnableScheduling
public class SaticScheduleTask {
    private static final Logger log = LoggerFactory.getLogger(SaticScheduleTask.class);

    @Resource
    RuleShuntSettingService ruleShuntSettingService;
    @Scheduled(cron = "${shunt.refresh.cron:0 */15 * * * ?}")
    private void configureTasks() {
        log.info("refreshing...");
        try {
            // refresh performs a full load, so each run rereads the whole rule table.
            ruleShuntSettingService.refresh(true);
        } catch (Exception e) {
            log.error("load rules failed:{}", e.getMessage());
            System.exit(1);
        }
    }
}
