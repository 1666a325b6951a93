/*
 * Builds and sends one signed HTTP request through a RestTemplate shared by the whole process. A
 * builder fills the per-call fields. request() then fills defaults and adds api_key, a random
 * nonce_str and a timestamp to the query. It appends a SHA-256 sign computed over those parameters
 * and the body, and runs the exchange. The RestTemplate is created once in the static block, and
 * other services reuse it through getRestTemplate, sending requests without the signing step.
 */
package cn.com.pg.paas.commons.service;

import cn.com.pg.paas.commons.properties.ApimProperties;
import cn.com.pg.paas.commons.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.ssl.SSLContexts;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Builder
public class ApimService {
    /**
     * Header name that SsoService fills with its subscription key.
     */
    public static final String APIM_SUBSCRIPTION_KEY = "Ocp-Apim-Subscription-Key";
    /**
     * Milliseconds: 60000 is 60 seconds to open a connection.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 60000;
    /**
     * Milliseconds to wait for data, applied both on the request factory and as the client's
     * socket timeout.
     */
    public static final int DEFAULT_READ_TIMEOUT = 60000;
    private ApimProperties apimProperties;
    private String path;
    private HttpMethod method;
    private Map<String, String> queryVariables;
    private Map<String, String> headers;
    private Object body;
    private Class responseClass;
    private ParameterizedTypeReference responseTypeReference;
    private Object[] pathVariables;
    /**
     * Set only by the static block; if that block throws, the error is logged and this stays null
     * for every caller.
     */
    private static RestTemplate restTemplate;

    static {
        try {
            SSLContext sslContext = SSLContexts.createDefault();
            // Client-level socket timeout, the same as the read timeout on the factory.
            SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(DEFAULT_READ_TIMEOUT).build();
            CloseableHttpClient httpClient = HttpClients.custom()
                    .setSSLContext(sslContext)
                    .setRedirectStrategy(new LaxRedirectStrategy())
                    .setDefaultSocketConfig(socketConfig)
                    .build();
            HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
            requestFactory.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            requestFactory.setReadTimeout(DEFAULT_READ_TIMEOUT);
            requestFactory.setHttpClient(httpClient);
            restTemplate = new RestTemplate(requestFactory);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public <T> ResponseEntity<T> request() {
        // Must run first: it replaces null fields and copies the caller's maps, so the puts below
        // neither fail on null nor write into the maps the caller passed.
        this.initParam();
        String nonceStr = UUID.randomUUID().toString();
        // Second precision, formatted in the JVM's default time zone.
        String timestamp = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        queryVariables.put("api_key", apimProperties.getApiKey());
        queryVariables.put("nonce_str", nonceStr);
        queryVariables.put("timestamp", timestamp);
        StringBuilder url = new StringBuilder();
        if (StringUtils.startsWithAny(path, "http", "ws")) {
            url.append(path);
        } else {
            url.append(apimProperties.getUrl()).append(path);
        }
        // The three puts above make the map non-empty, so "?" is always written and the "&sign="
        // added later always follows a parameter; keys and values go in without encoding at this
        // step.
        int index = 0;
        for (Map.Entry<String, String> entry : queryVariables.entrySet()) {
            if (index == 0) {
                url.append("?");
            } else
                url.append("&");
            url.append(entry.getKey()).append("=").append(entry.getValue());
            index++;
        }
        String bodyStr;
        // A String body is sent as is; any other object, null included, goes through
        // JsonUtils.obj2Json.
        if (body instanceof String) {
            bodyStr = body.toString();
        } else
            bodyStr = JsonUtils.obj2Json(body);
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAll(headers);
        HttpEntity httpEntity = new HttpEntity(bodyStr, httpHeaders);

        // The sign covers the same map and body string that are sent; "sign" itself is not in the
        // map, so it is not part of its own input.
        String sign = createSign(queryVariables, bodyStr);

        url.append("&sign=").append(sign);
        log.info("request url:{}", url);
        // Only header names are logged, because values can hold a subscription key or a bearer
        // token.
        log.info("request header:{}", httpEntity.getHeaders().keySet());
        // Only the length: the body can carry a sign-in code or an access token.
        log.info("request body length:{}", StringUtils.length(bodyStr));
        // A type reference takes precedence over responseClass; with neither set, the body is read
        // as a plain Object. pathVariables fill any {…} placeholders left in the URL.
        if (Objects.nonNull(responseTypeReference)) {
            return restTemplate.exchange(url.toString(), method, httpEntity, responseTypeReference, pathVariables);
        } else
            return Objects.nonNull(responseClass) ? restTemplate.exchange(url.toString(), method, httpEntity, responseClass, pathVariables) :
                    restTemplate.exchange(url.toString(), method, httpEntity, (Class) Object.class, pathVariables);
    }

    private void initParam() {
        if (Objects.isNull(path)) {
            path = "";
        }
        if (Objects.isNull(method)) {
            method = HttpMethod.GET;
        }
        if (Objects.isNull(queryVariables)) {
            queryVariables = new HashMap<>();
        } else {
            queryVariables = new HashMap<>(queryVariables);
        }
        if (Objects.isNull(headers)) {
            headers = new HashMap<>();
        } else {
            headers = new HashMap<>(headers);
        }
        if (Objects.isNull(pathVariables)) {
            pathVariables = new Object[0];
        }
    }

    /**
     * Upper-case SHA-256 of the sorted "key=value" parameters (plus the body), wrapped by the secret on both sides.
     */
    private String createSign(Map<String, String> queryVariables, String body) {
        List<String> paramList = new ArrayList<>();
        queryVariables.forEach((key, value) -> paramList.add(key + "=" + value));
        if (StringUtils.isNotBlank(body)) {
            paramList.add("body=" + body);
        }
        // Plain string order on whole "key=value" entries, so the map's iteration order does not
        // matter; e.g. api_key=K, body={"a":1}, nonce_str=N, timestamp=T are joined with "&" and
        // the secret is put before and after the joined text.
        Collections.sort(paramList);
        String paramStr = String.format("%s%s%s", apimProperties.getSecret(), StringUtils.join(paramList, "&"), apimProperties.getSecret());
        return DigestUtils.sha256Hex(paramStr).toUpperCase();
    }

    /**
     * Gives callers the shared template directly, so their requests get neither the added query
     * parameters nor the sign.
     */
    public static RestTemplate getRestTemplate() {
        return restTemplate;
    }
}
