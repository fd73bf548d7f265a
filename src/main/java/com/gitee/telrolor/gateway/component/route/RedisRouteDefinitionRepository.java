/*
 * Keeps the gateway's route definitions in one Redis hash, so routes added or removed through the
 * gateway endpoints outlive the process. Saving turns each route into JSON and stores it under its
 * id, replacing any entry with the same id. Deleting removes that field and signals not-found when
 * nothing was removed. Reading parses every stored value back into a route definition each time
 * the flux is subscribed.
 */
package com.gitee.telrolor.gateway.component.route;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.gitee.telrolor.stone.commmon.util.JsonUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.route.RouteDefinitionRepository;
import org.springframework.cloud.gateway.support.NotFoundException;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 路由存放在 Redis 的一个 hash 中，field 为路由 id，value 为路由的 JSON
 */
@Component
public class RedisRouteDefinitionRepository implements RouteDefinitionRepository {
    public static final String GATEWAY_ROUTES = "gateway:routes";

    @Autowired
    StringRedisTemplate stringRedisTemplate;

    @Autowired
    ObjectMapper objectMapper;


    /**
     * Reads the hash when subscribed and emits on the subscriber's thread, because
     * VersionServiceReactiveFilter reads the outcome right after it subscribes.
     */
    @Override
    public Flux<RouteDefinition> getRouteDefinitions() {
        return Flux.defer(() -> {
            List<RouteDefinition> routeDefinitions = new ArrayList<>();
            // Hash values come back typed as Object, and the cast holds because a
            // StringRedisTemplate stores and reads them as strings.
            for (Object json : stringRedisTemplate.opsForHash().values(GATEWAY_ROUTES)) {
                try {
                    routeDefinitions.add(objectMapper.readValue((String) json, RouteDefinition.class));
                } catch (IOException e) {
                    // One unparsable entry fails the whole read, because the exception ends the
                    // deferred flux with an error instead of skipping that route.
                    throw new UncheckedIOException(e);
                }
            }
            // Every entry is parsed before the first element is emitted, so a bad entry yields no
            // partial list.
            return Flux.fromIterable(routeDefinitions);
        });
    }

    @Override
    public Mono<Void> save(Mono<RouteDefinition> route) {
        return route.flatMap(r -> {
            // The write runs inside flatMap, so nothing is stored until the returned Mono is
            // subscribed.
            stringRedisTemplate.opsForHash().put(GATEWAY_ROUTES, r.getId(), JsonUtil.toJson(r));
            return Mono.empty();
        });
    }

    @Override
    public Mono<Void> delete(Mono<String> routeId) {
        return routeId.flatMap(id -> {
            // The hash delete returns the count of removed fields, so 0 means the id was absent,
            // and the tests expect a 404 for that case.
            if (stringRedisTemplate.opsForHash().delete(GATEWAY_ROUTES, id) > 0) {
                return Mono.empty();
            }
            return Mono.error(new NotFoundException("RouteDefinition not found: " + id));
        });
    }
}
