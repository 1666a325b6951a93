/*
 * Runs one sign-in round against an in-process StandInServer. It points the gateway, SSO and IAM
 * settings at that server. For each code it validates the code, then looks up the user with the
 * returned access token, once bare and once with a Bearer prefix, and checks the token with IAM,
 * printing every result. Last, it sends one templated GET through ApimService and prints what the
 * server echoes back.
 */
package cn.com.pg.paas.example;

import cn.com.pg.paas.commons.dto.SsoTokenResult;
import cn.com.pg.paas.commons.properties.ApimProperties;
import cn.com.pg.paas.commons.properties.IamProperties;
import cn.com.pg.paas.commons.properties.SsoProperties;
import cn.com.pg.paas.commons.service.ApimService;
import cn.com.pg.paas.commons.service.IamService;
import cn.com.pg.paas.commons.service.SsoService;
import cn.com.pg.paas.stubs.StandInServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;

/**
 * A caller's part, against the stand-in servers: arguments are the app and the sign-in codes.
 */
public class SignInExample {
    public static void main(String[] args) throws Exception {
        String app = args.length > 0 ? args[0] : "demo-app";
        // Every argument after the first is a sign-in code; with fewer than two arguments the two
        // sample codes are used instead.
        List<String> codes = args.length > 1 ? Arrays.asList(args).subList(1, args.length) : Arrays.asList("alice", "bob");
        // Port 0 lets the system pick a free port, which getUrl reads back. The key, secret and
        // subscription key must equal the ones set below, because the server answers calls that
        // don't match with 401.
        StandInServer server = new StandInServer(0, "example-api-key", "example-secret", "example-subscription-key");
        try {
            ApimProperties apimProperties = new ApimProperties();
            apimProperties.setUrl(server.getUrl());
            apimProperties.setApiKey("example-api-key");
            apimProperties.setSecret("example-secret");
            SsoProperties ssoProperties = new SsoProperties();
            ssoProperties.setCodeValidateUrl(StandInServer.CODE_VALIDATE_PATH);
            ssoProperties.setUserInfoUrl(StandInServer.USER_INFO_PATH);
            ssoProperties.setRedirectUrl("http://127.0.0.1/signed-in");
            ssoProperties.setSubscriptionKey("example-subscription-key");
            IamProperties iamProperties = new IamProperties();
            // IAM gets a whole url built from the server's url, while the SSO settings above hold
            // only paths; the server answers this path without the gateway check.
            iamProperties.setTokenValidationUrl(server.getUrl() + StandInServer.IAM_PATH);

            SsoService ssoService = new SsoService();
            ssoService.setApimProperties(apimProperties);
            ssoService.setSsoProperties(ssoProperties);
            IamService iamService = new IamService();
            iamService.setIamProperties(iamProperties);

            for (String code : codes) {
                // The server takes the code as the user's name, so the user info lines print a
                // user named after the code.
                SsoTokenResult tokens = ssoService.codeValidate(app, code);
                System.out.println("codeValidate(" + app + ", " + code + "): " + tokens);
                System.out.println("getUserInfoByAccessToken(token): " + ssoService.getUserInfoByAccessToken(tokens.getAccessToken()));
                System.out.println("getUserInfoByAccessToken(Bearer token): " + ssoService.getUserInfoByAccessToken("Bearer " + tokens.getAccessToken()));
                System.out.println("getIamUserInfo(token): " + iamService.getIamUserInfo(tokens.getAccessToken()));
            }
            // {app} is filled from pathVariables, and the server answers a path it doesn't serve
            // by echoing the method, path, query and body.
            Map<String, Object> echo = ApimService.builder()
                    .apimProperties(apimProperties)
                    .path("/apps/{app}")
                    .pathVariables(new Object[] {app})
                    .queryVariables(Collections.singletonMap("lang", "en"))
                    .responseTypeReference(new ParameterizedTypeReference<Map<String, Object>>() { })
                    .build()
                    .<Map<String, Object>>request()
                    .getBody();
            System.out.println("ApimService GET /apps/{app}: " + echo);
        } finally {
            // Stops the server even when a call above throws.
            server.stop();
        }
    }
}
