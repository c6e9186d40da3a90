package com.jalbefen.shunt;

import com.jalbefen.shunt.domain.api.ShutdownHook;
import com.jalbefen.shunt.service.mq.RocketMqProperties;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ImportResource;

/**
 * The start of the shunt service; its RPC services and references are in dubbo-shunt.xml.
 */
@SpringBootApplication
@MapperScan("com.jalbefen.shunt.mapper")
@EnableConfigurationProperties(RocketMqProperties.class)
@ImportResource("classpath:dubbo-shunt.xml")
public class ShuntApplication {

    public static void main(String[] args) {
        ShutdownHook.register();
        // The context is closed by ShutdownHook's hooks (spring.main.register-shutdown-hook=false):
        // Spring's own hook would wait on a context whose start called System.exit.
        ShutdownHook.addShutdownHook(SpringApplication.run(ShuntApplication.class, args)::close);
    }
}
