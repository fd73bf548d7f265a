/*
 * Stand-in for the maker's common library (stoneComEx common), which is not available here.
 */
package com.gitee.telrolor.stoneComEx.common.filter.server;

import org.springframework.web.server.WebFilter;

/**
 * A server filter, {@code Mono<Void> filter(ServerWebExchange, WebFilterChain)}; as a WebFilter
 * bean it runs on every request before the gateway's routing.
 */
public interface ReactiveFilter extends WebFilter {
}
