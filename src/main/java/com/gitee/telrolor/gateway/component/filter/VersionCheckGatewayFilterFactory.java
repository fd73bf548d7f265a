/*
 * Supplies a gateway filter that hands every exchange unchanged to the next filter in the chain;
 * the configuration it is given is never read.
 */
package com.gitee.telrolor.gateway.component.filter;

import com.gitee.telrolor.gateway.component.route.RedisRouteDefinitionRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.GatewayFilterFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 不做任何过滤，直接交给下一个过滤器
 */
@Component
public class VersionCheckGatewayFilterFactory implements GatewayFilterFactory {
    private final Logger logger = LoggerFactory.getLogger(getClass());


    @Autowired
    @Lazy
    RedisRouteDefinitionRepository redisRouteDefinitionRepository;


    @Override
    public GatewayFilter apply(Object config) {
        // The config argument plays no part, so every route using this factory behaves the same.
        return (exchange, chain) -> {
            return chain.filter(exchange);
        };
    }

    @Override
    public Object newConfig() {
        // A bare Object is enough because apply never inspects its argument.
        return new Object();
    }
}
