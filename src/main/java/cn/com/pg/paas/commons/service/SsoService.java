/*
 * Talks to an SSO provider through signed ApimService requests: one method exchanges an
 * authorization code for a token result, the other looks up user info for an access token. Each
 * public method first checks that the APIM and SSO properties exist and that a subscription key is
 * set, and reports missing settings as 404. Each request carries the subscription key header. An
 * HTTP error status becomes a BusinessServiceException with the same status.
 */
package cn.com.pg.paas.commons.service;

import cn.com.pg.paas.commons.dto.SsoTokenResult;
import cn.com.pg.paas.commons.dto.SsoUserInfo;
import cn.com.pg.paas.commons.exception.BusinessServiceException;
import cn.com.pg.paas.commons.properties.ApimProperties;
import cn.com.pg.paas.commons.properties.SsoProperties;
import cn.com.pg.paas.commons.utils.ExceptionUtils;
import cn.com.pg.paas.commons.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;

@Slf4j
@Getter
@Setter
public class SsoService {
    private static final String PARAM_TOKEN = "token";
    private static final String HEADER_AUTH_TYPE_NAME = "Auth-Type";
    private static final String HEADER_AUTH_TYPE_SSOFED = "ssofed";
    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String TOKEN_TYPE = "Bearer ";

    /**
     * Both property beans are optional; parameterValidate turns their absence into a 404 at call
     * time.
     */
    @Autowired(required = false)
    ApimProperties apimProperties;
    @Autowired(required = false)
    private SsoProperties ssoProperties;


    /**
     * Validation runs before ssoProperties is read, so missing config gives a 404 instead of a
     * NullPointerException; the overload validates again.
     */
    public SsoTokenResult codeValidate(String app, String code) {
        this.parameterValidate();
        return codeValidate(app, code, ssoProperties.getRedirectUrl());
    }

    /**
     * The explicit redirectUrl replaces the configured one; app and code are sent without being
     * checked.
     */
    public SsoTokenResult codeValidate(String app, String code, String redirectUrl) {
        this.parameterValidate();
        if (StringUtils.isBlank(ssoProperties.getCodeValidateUrl())) {
            throw new BusinessServiceException(HttpStatus.NOT_FOUND.value(), "sso codeValidateUrl can not be empty");
        }
        if (StringUtils.isBlank(redirectUrl)) {
            throw new BusinessServiceException(HttpStatus.NOT_FOUND.value(), "sso redirectUrl can not be empty");
        }
        Map<String, String> requestBody = new HashMap<>(3);
        requestBody.put("app", app);
        requestBody.put("code", code);
        requestBody.put("redirectUri", redirectUrl);
        Map<String, String> headers = new HashMap<>(2);
        headers.put(ApimService.APIM_SUBSCRIPTION_KEY, ssoProperties.getSubscriptionKey());
        headers.put("Content-Type", "application/json;charset=UTF-8");
        try {
            // The body is passed already as a JSON string, so ApimService sends and signs it as it
            // is instead of converting it again.
            ResponseEntity<SsoTokenResult> responseEntity = ApimService.builder()
                    .apimProperties(apimProperties)
                    .path(ssoProperties.getCodeValidateUrl())
                    .method(HttpMethod.POST)
                    .responseClass(SsoTokenResult.class)
                    .headers(headers)
                    .body(JsonUtils.obj2Json(requestBody))
                    .build()
                    .request();
            return responseEntity.getBody();
        } catch (HttpStatusCodeException e) {
            log.error(e.getMessage(), e);
            throw new BusinessServiceException(e.getStatusCode(), ExceptionUtils.extractMessage(e));
        }
    }

    /**
     * Only presence and the subscription key are checked here; each endpoint URL is checked by the
     * method that uses it.
     */
    private void parameterValidate() {
        if (apimProperties == null || ssoProperties == null) {
            throw new BusinessServiceException(HttpStatus.NOT_FOUND.value(), "can not find sso config");
        }
        if (StringUtils.isBlank(ssoProperties.getSubscriptionKey())) {
            throw new BusinessServiceException(HttpStatus.NOT_FOUND.value(), "sso apim subscriptionKey can not be empty");
        }
    }

    /**
     * Uses the "ssofed" Auth-Type by default.
     */
    public SsoUserInfo getUserInfoByAccessToken(String accessToken) {
        return this.getUserInfoByAccessToken(accessToken, HEADER_AUTH_TYPE_SSOFED);
    }

    public SsoUserInfo getUserInfoByAccessToken(String accessToken, String ssoAuthType) {
        this.parameterValidate();
        if (StringUtils.isBlank(accessToken)) {
            throw new BusinessServiceException(HttpStatus.NOT_FOUND.value(), "sso access_token can not be empty");
        }
        if (StringUtils.isBlank(ssoProperties.getUserInfoUrl())) {
            throw new BusinessServiceException(HttpStatus.NOT_FOUND.value(), "sso user info url can not be empty");
        }
        Map<String, String> headers = new HashMap<>(4);
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        // The token is accepted with or without the prefix: "abc" becomes "Bearer abc", and
        // "Bearer abc" is left unchanged.
        headers.put(HEADER_AUTHORIZATION, StringUtils.startsWith(accessToken, TOKEN_TYPE) ? accessToken : TOKEN_TYPE + accessToken);
        headers.put(HEADER_AUTH_TYPE_NAME, ssoAuthType);
        headers.put(ApimService.APIM_SUBSCRIPTION_KEY, ssoProperties.getSubscriptionKey());
        try {
            ResponseEntity<SsoUserInfo> responseEntity = ApimService.builder()
                    .apimProperties(apimProperties)
                    .path(ssoProperties.getUserInfoUrl())
                    .method(HttpMethod.POST)
                    .body(PARAM_TOKEN + "=" + StringUtils.removeStart(accessToken, TOKEN_TYPE))
                    .headers(headers)
                    .responseClass(SsoUserInfo.class)
                    .build()
                    .request();
            return responseEntity.getBody();
        } catch (HttpStatusCodeException e) {
            log.error(e.getMessage(), e);
            throw new BusinessServiceException(e.getStatusCode(), ExceptionUtils.extractMessage(e));
        }
    }
}
