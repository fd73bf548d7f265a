/*
 * Chooses which versioned route a request reaches by rewriting its versionInfo header before the
 * rest of the web filter chain runs. filter loads all route definitions from the Redis-backed
 * repository and uses getCollectVersionSort to keep those whose Path predicate matches the
 * request, sorted newest version first. It then compares that list with the header: an exact match
 * passes through untouched, while a missing header or one without an exact match is rewritten to
 * the newest fitting route's version. When no route shares the requested major version, a 426 JSON
 * body is written instead.
 */
package com.gitee.telrolor.gateway.component.filter;

import com.gitee.telrolor.gateway.component.route.RedisRouteDefinitionRepository;
import com.gitee.telrolor.stone.commmon.base.ResultVO;
import com.gitee.telrolor.stone.commmon.util.JsonUtil;
import com.gitee.telrolor.stone.commmon.util.ValueUtils;
import com.gitee.telrolor.stoneComEx.common.filter.server.ReactiveFilter;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.PathContainer;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;
import org.springframework.web.util.pattern.PathPattern;
import org.springframework.web.util.pattern.PathPatternParser;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 根据请求头versionInfo和路径选择对应版本的路由，主版本没有匹配的路由时返回状态码 426
 */
@Component
public class VersionServiceReactiveFilter implements ReactiveFilter {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Stands in for any route or header that lacks a version, so such routes sort as 0.0.0 and a
     * header of exactly this value is treated like no header.
     */
    String defaultVersion = "0.0.0";
    @Autowired
    @Lazy
    RedisRouteDefinitionRepository redisRouteDefinitionRepository;


    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        // Held in AtomicReferences because the subscribe callback below must replace the values,
        // and lambdas can capture only effectively final locals.
        AtomicReference<ServerHttpRequest> request = new AtomicReference<>(exchange.getRequest());
        String versionInfo = exchange.getRequest().getHeaders().getFirst("versionInfo");
        PathContainer path = PathContainer.parsePath(exchange.getRequest().getURI().getPath());


        // "1" means the requested major version has no route and the response must be 426; "0"
        // lets the request continue.
        AtomicReference<String> versionFlag = new AtomicReference<>("0");

        Flux<RouteDefinition> routeDefinitions = redisRouteDefinitionRepository.getRouteDefinitions();
        // The checks after this call read what the callback stored, so they see its result only if
        // the route Flux emits while subscribe runs.
        routeDefinitions.collectList().subscribe(routeDefinition -> {
            List<RouteDefinition> list = getCollectVersionSort(path, routeDefinition);

            // When no route matches the path, the request and the flag stay as they were.
            if (CollectionUtils.isEmpty(list)) {
                return;
            }

            // A missing or "0.0.0" header is pinned to the newest route's version, because the
            // list is sorted newest first; a newest route without a version leaves it unchanged.
            if (ValueUtils.isNull(versionInfo) || defaultVersion.equals(versionInfo)) {
                Optional<RouteDefinition> routeDefinitionInfo = list.stream().findFirst();
                routeDefinitionInfo.ifPresent(v ->
                {
                    v.getPredicates().stream().filter(p -> "Header".equals(p.getName())).filter(p -> p.getArgs().get("header").equals("versionInfo")).findFirst().map(f -> f.getArgs().get("regexp")).ifPresent(r -> request.set(exchange.getRequest().mutate().header("versionInfo", r).build()));
                });
                return;
            }
            String[] versions = versionInfo.split("\\.");
            // Looks for a route whose versionInfo Header predicate has a regexp exactly equal to
            // the header, e.g. header 2.1.0 against a route declared with 2.1.0; if one is found,
            // the request goes on unchanged.
            Optional<RouteDefinition> routeDefinitionInfo = list.stream().filter(v -> CollectionUtils.isNotEmpty(v.getPredicates().stream().filter(p -> "Header".equals(p.getName())).filter(p -> p.getArgs().get("header").equals("versionInfo")).filter(p -> versionInfo.equals(p.getArgs().get("regexp"))).collect(Collectors.toList()))).collect(Collectors.toList()).stream().findFirst();
            if (!routeDefinitionInfo.isPresent())
            {
                // Suppliers rebuild the stream on each get(), since a Java stream can be consumed
                // only once and mainVersion is consumed twice below.
                Supplier<Stream<RouteDefinition>> routeDefinitionVersionInfo = () ->
                        list.stream().filter(v -> CollectionUtils.isNotEmpty(v.getPredicates().stream().filter(p -> "Header".equals(p.getName())).filter(p -> p.getArgs().get("header").equals("versionInfo")).collect(Collectors.toList())));
                Supplier<Stream<RouteDefinition>> mainVersion = () -> (routeDefinitionVersionInfo.get().filter(v -> CollectionUtils.isNotEmpty(v.getPredicates().stream().filter(p -> "Header".equals(p.getName())).filter(p -> {
                    // A Header predicate without a regexp counts as 0.0.0, so only a requested
                    // major of 0 can match it.
                    String[] infoVersion = p.getArgs().getOrDefault("regexp",defaultVersion).split("\\.");
                    return versions[0].equals(infoVersion[0]);
                }).collect(Collectors.toList()))));

                // Example: header 2.3.0, with routes 2.1.0 and 1.0.0 and no exact match, picks
                // 2.1.0, the first major-2 route in the sorted list; with only 1.0.0 present the
                // flag turns to 1.
                if (CollectionUtils.isEmpty(mainVersion.get().collect(Collectors.toList()))) {
                    //当前版本的主版不再走统一设置该版本的默认值，响应状态码为：426 进行升级到最新版本
                    versionFlag.set("1");

                } else {
                    // Removes the client's value before adding the chosen route's regexp, so the
                    // header carries one version; get() cannot fail because every route here
                    // passed the versionInfo filter.
                    mainVersion.get().findFirst().ifPresent(v ->
                            request.set(exchange.getRequest().mutate().headers(h -> h.remove("versionInfo")).header("versionInfo", v.getPredicates().stream().filter(p -> "Header".equals(p.getName())).filter(p -> p.getArgs().get("header").equals("versionInfo")).findFirst().map(f -> f.getArgs().get("regexp")).get()).build()));
                }
            }
        });
        // Ends the exchange here with a JSON ResultVO carrying status 426 and never calls the
        // chain.
        if (versionFlag.get().equals("1")) {
            ServerHttpResponse response = exchange.getResponse();
            response.setStatusCode(HttpStatus.UPGRADE_REQUIRED);
            response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
            ResultVO resultVO=new ResultVO();
            resultVO.setCode(HttpStatus.UPGRADE_REQUIRED.toString());
            resultVO.setMessage("版本太低，需要升级");
            return response.writeWith(Mono.just(response.bufferFactory().wrap(JsonUtil.toJson(resultVO).getBytes(StandardCharsets.UTF_8))));
        }

        // Forwards the exchange with whichever request the callback left, either the original or
        // one with a rewritten versionInfo.
        return chain.filter(exchange.mutate().request(request.get()).build());
    }

    /**
     * Returns the routes that have a Path predicate matching the path, ordered by their
     * versionInfo header version from highest to lowest.
     */
    private  List<RouteDefinition> getCollectVersionSort(PathContainer path, List<RouteDefinition> routeDefinition)
    {
        return routeDefinition.stream().filter(route ->
                        CollectionUtils.isNotEmpty(route.getPredicates().stream().filter(v -> "Path".equals(v.getName())).filter(v ->
                        {
                            PathPatternParser pathPatternParser = new PathPatternParser();
                            PathPattern pathPattern = pathPatternParser.parse(v.getArgs().get("pattern"));
                            return pathPattern.matches(path);
                        }).collect(Collectors.toList()))
                )
                .sorted((o1, o2) -> {
                    // Routes without a versionInfo Header predicate keep 0.0.0 here and so sort
                    // among the lowest.
                    AtomicReference<String> version1 =new AtomicReference<>(defaultVersion);
                    AtomicReference<String> version2 =new AtomicReference<>(defaultVersion);
                    o1.getPredicates().stream().filter(v -> "Header".equals(v.getName())).filter(v -> v.getArgs().get("header").equals("versionInfo")).findFirst().ifPresent(v -> version1.set(v.getArgs().get("regexp"))
                    );
                    o2.getPredicates().stream().filter(v -> "Header".equals(v.getName())).filter(v -> v.getArgs().get("header").equals("versionInfo")).findFirst().ifPresent(v -> version2.set(v.getArgs().get("regexp"))
                    );
                    // Each version needs at least three dot-separated parts, or indexing
                    // versions[1] or versions[2] throws ArrayIndexOutOfBoundsException.
                    String[] versions1 = version1.get().split("\\.");
                    String[] versions2 = version2.get().split("\\.");


                    // Comparing o2's part to o1's reverses the natural order, so the higher major
                    // sorts first; minor and then patch break ties, and full equality returns 0.
                    if (ValueUtils.isLongNull(versions2[0]).compareTo(ValueUtils.isLongNull(versions1[0])) != 0) {
                        return ValueUtils.isLongNull(versions2[0]).compareTo(ValueUtils.isLongNull(versions1[0]));
                    }

                    if (ValueUtils.isLongNull(versions2[1]).compareTo(ValueUtils.isLongNull(versions1[1])) != 0) {
                        return ValueUtils.isLongNull(versions2[1]).compareTo(ValueUtils.isLongNull(versions1[1]));
                    }
                    if (ValueUtils.isLongNull(versions2[2]).compareTo(ValueUtils.isLongNull(versions1[2])) != 0) {
                        return ValueUtils.isLongNull(versions2[2]).compareTo(ValueUtils.isLongNull(versions1[2]));
                    }
                    return 0;
                })
                .collect(Collectors.toList());
    }


}
