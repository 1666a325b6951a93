/*
 * Runs each service job end to end against one StandInServer started on a free port before all
 * tests. It covers ApimService signing and response forms, SSO code validation with the default or
 * a given redirect url, user info with a bare or Bearer token, and IAM validation. The services
 * are static and configured once in start, so every test shares one server and the tokens it has
 * issued.
 */
package cn.com.pg.paas.commons.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.pg.paas.commons.dto.SsoTokenResult;
import cn.com.pg.paas.commons.exception.BusinessServiceException;
import cn.com.pg.paas.commons.properties.ApimProperties;
import cn.com.pg.paas.commons.properties.IamProperties;
import cn.com.pg.paas.commons.properties.SsoProperties;
import cn.com.pg.paas.stubs.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Each job through the services, against the stand-in servers started in-process.
 */
class StandInJobsTest {
    private static StandInServer server;
    private static final ApimProperties apimProperties = new ApimProperties();
    private static final SsoService ssoService = new SsoService();
    private static final IamService iamService = new IamService();

    @BeforeAll
    static void start() throws Exception {
        // The key, secret and subscription key given here must equal those set below, or the
        // server answers 401.
        server = new StandInServer(0, "key", "secret", "subscription");
        apimProperties.setUrl(server.getUrl());
        apimProperties.setApiKey("key");
        apimProperties.setSecret("secret");
        SsoProperties ssoProperties = new SsoProperties();
        ssoProperties.setCodeValidateUrl(StandInServer.CODE_VALIDATE_PATH);
        ssoProperties.setUserInfoUrl(StandInServer.USER_INFO_PATH);
        ssoProperties.setRedirectUrl("http://127.0.0.1/back");
        ssoProperties.setSubscriptionKey("subscription");
        ssoService.setApimProperties(apimProperties);
        ssoService.setSsoProperties(ssoProperties);
        IamProperties iamProperties = new IamProperties();
        // IAM takes a whole url; the server serves this path without the gateway's api_key and
        // sign check.
        iamProperties.setTokenValidationUrl(server.getUrl() + StandInServer.IAM_PATH);
        iamService.setIamProperties(iamProperties);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void apimRequestIsSignedAndReadIntoEachResponseForm() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now 15 o'clock, so that the timestamp is sent in the afternoon.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset in hours is (15 - hour + 36) % 24 - 12, which always falls between -12 and
        // 11; the +36 keeps the left operand positive. At 20 UTC this gives 31 % 24 - 12 = -5,
        // which is 15 o'clock; at 3 UTC it gives 48 % 24 - 12 = -12, which is 15 o'clock the day
        // before. In the afternoon, an hour written on a 12-hour clock would be 12 hours off from
        // HH, and the 60-second check catches that.
        TimeZone.setDefault(new SimpleTimeZone(((15 - hour + 36) % 24 - 12) * 3600000, "afternoon"));
        Map<String, Object> get = ApimService.builder().apimProperties(apimProperties)
                .path("/orders/{id}").pathVariables(new Object[] {42})
                .queryVariables(Collections.singletonMap("lang", "en"))
                .responseTypeReference(new ParameterizedTypeReference<Map<String, Object>>() { })
                .build().<Map<String, Object>>request().getBody();
        // The echo keeps the query the server received, minus the sign, so the timestamp that
        // ApimService added can be read back.
        String timestamp = (String) ((Map<?, ?>) get.get("query")).get("timestamp");
        long sent = DateUtils.parseDate(timestamp, "yyyy-MM-dd HH:mm:ss").getTime();
        // Restored only after parsing, because parseDate reads the text in the default zone, which
        // must be the zone the text was written in.
        TimeZone.setDefault(zone);
        assertTrue(Math.abs(sent - System.currentTimeMillis()) < 60000, timestamp);
        assertEquals("GET", get.get("method"));
        assertEquals("/orders/42", get.get("path"));
        assertEquals("en", ((Map<?, ?>) get.get("query")).get("lang"));

        Map<?, ?> post = ApimService.builder().apimProperties(apimProperties).path("/orders").method(HttpMethod.POST)
                .body(Collections.singletonMap("amount", 3)).responseClass(Map.class).build().<Map<?, ?>>request().getBody();
        // The echo holds the raw request body, so this checks that compact JSON was sent. Getting
        // past the gateway also shows the sign covered the body, since the server adds body=... to
        // the signed parameters whenever the body isn't blank.
        assertEquals("{\"amount\":3}", post.get("body"));

        ApimProperties elsewhere = new ApimProperties();
        elsewhere.setUrl("http://127.0.0.1:9/nowhere");
        elsewhere.setApiKey("key");
        elsewhere.setSecret("secret");
        // The path is a whole url pointing at the server, and the echoed path shows the request
        // went there rather than to the base url; with no response type given, the body still
        // reads as a Map.
        Object whole = ApimService.builder().apimProperties(elsewhere).path(server.getUrl() + "/whole").build().request().getBody();
        assertEquals("/whole", ((Map<?, ?>) whole).get("path"));

        elsewhere.setUrl(server.getUrl());
        elsewhere.setSecret("wrong");
        // With a wrong secret the sign no longer matches; the test expects Spring's own
        // HttpClientErrorException with the 401, not a BusinessServiceException.
        HttpClientErrorException refused = assertThrows(HttpClientErrorException.class,
                () -> ApimService.builder().apimProperties(elsewhere).build().request());
        assertEquals(401, refused.getRawStatusCode());
    }

    @Test
    void codeValidateSendsTheDefaultOrTheGivenRedirectUrl() {
        SsoTokenResult tokens = ssoService.codeValidate("app", "alice");
        assertEquals("Bearer", tokens.getTokenType());
        assertEquals("alice", iamService.getIamUserInfo(tokens.getAccessToken()).getName());
        assertEquals("alice", iamService.getIamUserInfo(ssoService.codeValidate("app", "alice", "http://127.0.0.1/other").getAccessToken()).getName());
        // An empty explicit redirect url is rejected like a missing one, with 404.
        assertFailure(404, "sso redirectUrl can not be empty", () -> ssoService.codeValidate("app", "alice", ""));
    }

    @Test
    void userInfoTakesTheTokenBareOrWithBearer() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is captured with autoflush, so the buffer holds everything logged during
        // the two calls.
        System.setErr(new PrintStream(log, true));
        String token = ssoService.codeValidate("app", "bob").getAccessToken();
        String name = ssoService.getUserInfoByAccessToken(token).getName();
        // Put back before any assertion, so a failing one can't leave standard error redirected.
        System.setErr(err);
        assertEquals("bob", name);
        // Neither the code nor the token is written to the log.
        assertFalse(log.toString().contains("bob") || log.toString().contains(token), log.toString());
        // The results compare field by field through Lombok's equals, so the bare token and the
        // Bearer-prefixed one passed with ssofed must give the same user.
        assertEquals(ssoService.getUserInfoByAccessToken(token), ssoService.getUserInfoByAccessToken("Bearer " + token, "ssofed"));
        assertFailure(401, "unknown access token", () -> ssoService.getUserInfoByAccessToken("forged"));
    }

    @Test
    void iamValidatesOnlyIssuedTokens() {
        String token = ssoService.codeValidate("app", "carol").getAccessToken();
        assertEquals("carol@example.com", iamService.getIamUserInfo(token).getEmail());
        assertFailure(401, "unknown access token", () -> iamService.getIamUserInfo("forged"));
    }

    /**
     * Checks containment, not equality, so the message may carry more around the expected text,
     * such as the JSON body that StandInServer answers failures with.
     */
    private static void assertFailure(int code, String message, Executable call) {
        BusinessServiceException e = assertThrows(BusinessServiceException.class, call);
        assertEquals(code, e.getCode());
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }
}
