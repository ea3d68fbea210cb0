/*
 * Starts the Spring Boot service. Scanning from com.melrovel picks up components outside this
 * package, such as RedisUtil and ApplicationContextProvider in com.melrovel.moses.util.
 * @EnableAsync turns on @Async methods.
 */
package com.melrovel.moses.exp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * @Description 实验空间服务启动类
 **/
@EnableAsync
@SpringBootApplication(scanBasePackages = "com.melrovel")
public class MosesExpApplication {

    public static void main(String[] args) {
        SpringApplication.run(MosesExpApplication.class, args);
    }
}
