package cn.com.pg.paas.commons.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.pg.paas.commons.dto.SsoTokenResult;
import cn.com.pg.paas.commons.exception.BusinessServiceException;
import cn.com.pg.paas.commons.properties.ApimProperties;
import cn.com.pg.paas.commons.properties.IamProperties;
import cn.com.pg.paas.commons.properties.SsoProperties;
import cn.com.pg.paas.stubs.StandInServer;

import java.util.Collections;
import java.util.Map;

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
        iamProperties.setTokenValidationUrl(server.getUrl() + StandInServer.IAM_PATH);
        iamService.setIamProperties(iamProperties);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void apimRequestIsSignedAndReadIntoEachResponseForm() {
        Map<String, Object> get = ApimService.builder().apimProperties(apimProperties)
                .path("/orders/{id}").pathVariables(new Object[] {42})
                .queryVariables(Collections.singletonMap("lang", "en"))
                .responseTypeReference(new ParameterizedTypeReference<Map<String, Object>>() { })
                .build().<Map<String, Object>>request().getBody();
        assertEquals("GET", get.get("method"));
        assertEquals("/orders/42", get.get("path"));
        assertEquals("en", ((Map<?, ?>) get.get("query")).get("lang"));

        Map<?, ?> post = ApimService.builder().apimProperties(apimProperties).path("/orders").method(HttpMethod.POST)
                .body(Collections.singletonMap("amount", 3)).responseClass(Map.class).build().<Map<?, ?>>request().getBody();
        assertEquals("{\"amount\":3}", post.get("body"));

        ApimProperties elsewhere = new ApimProperties();
        elsewhere.setUrl("http://127.0.0.1:9/nowhere");
        elsewhere.setApiKey("key");
        elsewhere.setSecret("secret");
        Object whole = ApimService.builder().apimProperties(elsewhere).path(server.getUrl() + "/whole").build().request().getBody();
        assertEquals("/whole", ((Map<?, ?>) whole).get("path"));

        elsewhere.setUrl(server.getUrl());
        elsewhere.setSecret("wrong");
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
        assertFailure(400, "redirectUri is blank", () -> ssoService.codeValidate("app", "alice", ""));
    }

    @Test
    void userInfoTakesTheTokenBareOrWithBearer() {
        String token = ssoService.codeValidate("app", "bob").getAccessToken();
        assertEquals("bob", ssoService.getUserInfoByAccessToken(token).getName());
        assertEquals(ssoService.getUserInfoByAccessToken(token), ssoService.getUserInfoByAccessToken("Bearer " + token, "ssofed"));
        assertFailure(401, "unknown access token", () -> ssoService.getUserInfoByAccessToken("forged"));
    }

    @Test
    void iamValidatesOnlyIssuedTokens() {
        String token = ssoService.codeValidate("app", "carol").getAccessToken();
        assertEquals("carol@example.com", iamService.getIamUserInfo(token).getEmail());
        assertFailure(401, "unknown access token", () -> iamService.getIamUserInfo("forged"));
    }

    private static void assertFailure(int code, String message, Executable call) {
        BusinessServiceException e = assertThrows(BusinessServiceException.class, call);
        assertEquals(code, e.getCode());
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }
}
