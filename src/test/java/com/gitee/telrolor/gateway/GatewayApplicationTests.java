/*
 * Tests the gateway end to end. Routes are created, refreshed and deleted through the actuator
 * gateway endpoints, and requests then go through the gateway to small in-process HTTP servers.
 * Each backend replies with its name and the versionInfo header it received, so one response
 * string shows both the chosen route and the header that reached it. Routes in Redis are wiped
 * before each test, and saved routes only serve requests after refresh() is called.
 */
package com.gitee.telrolor.gateway;

import com.gitee.telrolor.gateway.component.route.RedisRouteDefinitionRepository;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.reactive.server.WebTestClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the gateway against the Redis on localhost:6379 (database 1) and backends started here.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "spring.redis.database=1")
public class GatewayApplicationTests {
    /**
     * Each backend binds a free port when the class loads, so ports differ per run and route URIs
     * are built from these values.
     */
    static final int V1 = backend("v1"), V2 = backend("v2"), V21 = backend("v21"), PLAIN = backend("plain");

    @Autowired
    WebTestClient client;

    @Autowired
    StringRedisTemplate stringRedisTemplate;

    @Before
    public void clearRoutes() {
        // Removing the whole hash key drops every stored route, so one test's routes never leak
        // into the next.
        stringRedisTemplate.delete(RedisRouteDefinitionRepository.GATEWAY_ROUTES);
    }

    @Test
    public void routesAreKeptInRedis() {
        save("orders", "/orders/**", V1, null, null);
        assertTrue(stringRedisTemplate.opsForHash().hasKey(RedisRouteDefinitionRepository.GATEWAY_ROUTES, "orders"));
        refresh();
        // The refresh makes the gateway reload its routes from Redis, so the saved route becomes
        // the only entry in the list.
        client.get().uri("/actuator/gateway/routes").exchange().expectBody().jsonPath("$[0].route_id").isEqualTo("orders");

        client.delete().uri("/actuator/gateway/routes/orders").exchange().expectStatus().isOk();
        assertFalse(stringRedisTemplate.opsForHash().hasKey(RedisRouteDefinitionRepository.GATEWAY_ROUTES, "orders"));
        refresh();
        client.get().uri("/actuator/gateway/routes").exchange().expectBody().json("[]");
        // A second delete of the same id finds no field, so the repository's error must surface as
        // 404.
        client.delete().uri("/actuator/gateway/routes/orders").exchange().expectStatus().isNotFound();
    }

    @Test
    public void versionIsChosenFromHeader() {
        saveVersions();
        // With regexps 1.0.0, 2.0.0 and 2.1.0, the Header predicates alone match neither a missing
        // header nor 2.3.1. The assertions still expect the 2.1.0 route for both, with 2.1.0
        // delivered as the header when none was sent, and an exact 2.0.0 selects v2.
        assertEquals("v21 [2.1.0]", get("/orders/1", null));
        assertEquals("v2 [2.0.0]", get("/orders/1", "2.0.0"));
        assertEquals("v21 [2.1.0]", get("/orders/1", "2.3.1"));
    }

    @Test
    public void unservedMajorVersionAnswers426() {
        saveVersions();
        // No route serves major version 3, so the expected reply is 426 with a JSON body made of
        // code and message.
        client.get().uri("/orders/1").header("versionInfo", "3.0.0").exchange()
                .expectStatus().isEqualTo(HttpStatus.UPGRADE_REQUIRED)
                .expectHeader().contentType(MediaType.APPLICATION_JSON)
                .expectBody().json("{\"code\":\"426 UPGRADE_REQUIRED\",\"message\":\"版本太低，需要升级\"}");
    }

    @Test
    public void unversionedAndVersionCheckRoutesPassThrough() {
        save("plain", "/plain/**", PLAIN, null, null);
        // This route combines the Header predicate with the VersionCheck filter, and the request
        // must still reach v1 with its header unchanged.
        save("checked", "/checked/**", V1, "1.0.0", "VersionCheck");
        refresh();
        // The route has no version predicate, so no versionInfo header is added and the backend
        // prints null.
        assertEquals("plain null", get("/plain/1", null));
        assertEquals("v1 [1.0.0]", get("/checked/1", "1.0.0"));
        // No predicate matches this path, so the gateway answers 404.
        client.get().uri("/nothing").exchange().expectStatus().isNotFound();
    }

    void saveVersions() {
        // These three routes share one path and differ only in the version their Header predicate
        // accepts.
        save("orders-1.0.0", "/orders/**", V1, "1.0.0", null);
        save("orders-2.0.0", "/orders/**", V2, "2.0.0", null);
        save("orders-2.1.0", "/orders/**", V21, "2.1.0", null);
        refresh();
    }

    void save(String id, String path, int port, String version, String filter) {
        // Values are joined into JSON without escaping, so they must not contain quotes. Version
        // 1.0.0 adds {"name":"Header","args":{"header":"versionInfo","regexp":"1.0.0"}} after the
        // Path predicate.
        String header = version == null ? "" : ",{\"name\":\"Header\",\"args\":{\"header\":\"versionInfo\",\"regexp\":\"" + version + "\"}}";
        String filters = filter == null ? "" : ",\"filters\":[{\"name\":\"" + filter + "\"}]";
        // Expecting 201 Created confirms the repository stored the route under this id.
        client.post().uri("/actuator/gateway/routes/" + id).contentType(MediaType.APPLICATION_JSON)
                .syncBody("{\"uri\":\"http://127.0.0.1:" + port + "\",\"predicates\":[{\"name\":\"Path\",\"args\":{\"pattern\":\"" + path + "\"}}" + header + "]" + filters + "}")
                .exchange().expectStatus().isCreated();
    }

    void refresh() {
        client.post().uri("/actuator/gateway/refresh").exchange().expectStatus().isOk();
    }

    String get(String path, String versionInfo) {
        // A null versionInfo sends no header at all, which the gateway treats differently from any
        // value.
        return client.get().uri(path).headers(h -> {
            if (versionInfo != null) {
                h.set("versionInfo", versionInfo);
            }
        }).exchange().expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
    }

    /**
     * Starts a backend that answers with its name and the versionInfo values it got.
     */
    static int backend(String name) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // The header lookup returns a List or null, so the body reads as "v1 [1.0.0]" or
                // "plain null".
                byte[] body = (name + " " + exchange.getRequestHeaders().get("versionInfo")).getBytes();
                // The response length is fixed to the body size before writing, so the client
                // reads exactly these bytes.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            // Binding port 0 lets the OS pick a free port, read back here for the route URI.
            return server.getAddress().getPort();
        } catch (IOException e) {
            // The checked exception is wrapped because this method runs inside a static field
            // initializer.
            throw new IllegalStateException(e);
        }
    }
}
