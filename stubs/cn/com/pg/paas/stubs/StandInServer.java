/*
 * Stand-in, not the real servers: the API gateway (APIM), the SSO server behind it and the IAM
 * server that this library calls, which can't be had here. A plain loopback HTTP server for the
 * tests and the README's example; the sign-in parts are not a rebuilt sign-in service.
 */
package cn.com.pg.paas.stubs;

import cn.com.pg.paas.commons.exception.BusinessServiceException;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.util.StreamUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Every path but {@link #IAM_PATH} goes through the gateway check (api_key, sign) first; a checked
 * call to a path that no service here answers is echoed back.
 */
public class StandInServer {
    public static final String CODE_VALIDATE_PATH = "/sso/code";
    public static final String USER_INFO_PATH = "/sso/userinfo";
    public static final String IAM_PATH = "/iam/validate";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String apiKey;
    private final String secret;
    private final String subscriptionKey;
    /** The user that each issued access token belongs to. */
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final HttpServer server;

    public StandInServer(int port, String apiKey, String secret, String subscriptionKey) throws IOException {
        this.apiKey = apiKey;
        this.secret = secret;
        this.subscriptionKey = subscriptionKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        Object answer;
        int status = 200;
        try {
            if (IAM_PATH.equals(path)) {
                answer = user(MAPPER.readValue(body, Map.class).get("accessToken"));
            } else {
                Map<String, String> query = checkGateway(exchange.getRequestURI().getQuery(), body);
                if (CODE_VALIDATE_PATH.equals(path)) {
                    answer = validateCode(exchange, body);
                } else if (USER_INFO_PATH.equals(path)) {
                    answer = userInfo(exchange, body);
                } else {
                    Map<String, Object> echo = new LinkedHashMap<>();
                    echo.put("method", exchange.getRequestMethod());
                    echo.put("path", path);
                    echo.put("query", query);
                    echo.put("body", body);
                    answer = echo;
                }
            }
        } catch (BusinessServiceException e) {
            status = e.getCode();
            answer = Collections.singletonMap("message", e.getMessage());
        }
        byte[] bytes = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * The gateway's check: the api key, and the sign recomputed from the query and the body that
     * arrived. Gives the query without the sign.
     */
    private Map<String, String> checkGateway(String rawQuery, String body) {
        Map<String, String> query = new TreeMap<>();
        for (String pair : StringUtils.split(StringUtils.defaultString(rawQuery), '&')) {
            query.put(StringUtils.substringBefore(pair, "="), StringUtils.substringAfter(pair, "="));
        }
        String sign = query.remove("sign");
        if (!Objects.equals(apiKey, query.get("api_key"))) {
            throw unauthorized("unknown api_key");
        }
        List<String> params = new ArrayList<>();
        query.forEach((key, value) -> params.add(key + "=" + value));
        if (StringUtils.isNotBlank(body)) {
            params.add("body=" + body);
        }
        Collections.sort(params);
        if (!DigestUtils.sha256Hex(secret + String.join("&", params) + secret).toUpperCase().equals(sign)) {
            throw unauthorized("sign does not match");
        }
        return query;
    }

    /** The code is taken as the name of the user who signed in. */
    private Map<String, Object> validateCode(HttpExchange exchange, String body) throws IOException {
        checkSubscriptionKey(exchange);
        Map<?, ?> request = MAPPER.readValue(body, Map.class);
        for (String field : new String[] {"app", "code", "redirectUri"}) {
            if (StringUtils.isBlank((String) request.get(field))) {
                throw new BusinessServiceException(400, field + " is blank");
            }
        }
        String accessToken = UUID.randomUUID().toString();
        users.put(accessToken, (String) request.get("code"));
        Map<String, Object> tokens = new LinkedHashMap<>();
        tokens.put("accessToken", accessToken);
        tokens.put("refreshToken", UUID.randomUUID().toString());
        tokens.put("idToken", UUID.randomUUID().toString());
        tokens.put("tokenType", "Bearer");
        tokens.put("expiresIn", 3600);
        return tokens;
    }

    private Map<String, String> userInfo(HttpExchange exchange, String body) throws UnsupportedEncodingException {
        checkSubscriptionKey(exchange);
        String token = URLDecoder.decode(StringUtils.substringAfter(body, "token="), "UTF-8");
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            throw unauthorized("Authorization does not carry the token");
        }
        return user(token);
    }

    private Map<String, String> user(Object accessToken) {
        String name = users.get(String.valueOf(accessToken));
        if (name == null) {
            throw unauthorized("unknown access token");
        }
        Map<String, String> user = new LinkedHashMap<>();
        user.put("userId", DigestUtils.sha256Hex(name).substring(0, 12));
        user.put("name", name);
        user.put("email", name + "@example.com");
        return user;
    }

    private void checkSubscriptionKey(HttpExchange exchange) {
        if (!Objects.equals(subscriptionKey, exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key"))) {
            throw unauthorized("unknown subscription key");
        }
    }

    private static BusinessServiceException unauthorized(String message) {
        return new BusinessServiceException(401, message);
    }
}
