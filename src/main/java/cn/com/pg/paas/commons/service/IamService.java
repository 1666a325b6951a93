/*
 * Checks an IAM access token by POSTing it as JSON {"accessToken": token} to the configured
 * validation URL and returns the parsed IamTokenResult. It uses ApimService's shared RestTemplate
 * directly, so no api_key, nonce or sign is added. The properties are injected as optional, and
 * their absence is only detected when a call is made.
 */
package cn.com.pg.paas.commons.service;

import cn.com.pg.paas.commons.dto.IamTokenResult;
import cn.com.pg.paas.commons.exception.BusinessServiceException;
import cn.com.pg.paas.commons.properties.IamProperties;
import cn.com.pg.paas.commons.utils.ExceptionUtils;
import cn.com.pg.paas.commons.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;

@Slf4j
public class IamService {
    @Autowired(required = false)
    IamProperties iamProperties;

    /**
     * Config is checked before the token, so a missing config gives 404 even when the token is
     * also empty, which alone gives 400.
     */
    public IamTokenResult getIamUserInfo(String iamToken) {
        if (iamProperties == null) {
            throw new BusinessServiceException(HttpStatus.NOT_FOUND.value(), "can not find iam config");
        }
        if (StringUtils.isEmpty(iamToken)) {
            throw new BusinessServiceException(HttpStatus.BAD_REQUEST, "iam access token is empty");
        }
        Map<String, String> requestBody = new HashMap<>(1);
        requestBody.put("accessToken", iamToken);
        Map<String, String> headers = new HashMap<>(2);
        headers.put("Content-Type", "application/json;charset=UTF-8");
        try {
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.setAll(headers);
            HttpEntity<String> httpEntity = new HttpEntity<>(JsonUtils.obj2Json(requestBody), httpHeaders);
            // Error statuses raise HttpStatusCodeException under RestTemplate's default error
            // handler; other failures, such as connection errors, are not caught here and reach
            // the caller unchanged.
            ResponseEntity<IamTokenResult> responseEntity = ApimService.getRestTemplate().exchange(iamProperties.getTokenValidationUrl(), HttpMethod.POST, httpEntity, IamTokenResult.class);
            return responseEntity.getBody();
        } catch (HttpStatusCodeException e) {
            log.error(e.getMessage(), e);
            // Keeps the upstream HTTP status and passes on the message ExceptionUtils extracts
            // from the error.
            throw new BusinessServiceException(e.getStatusCode(), ExceptionUtils.extractMessage(e));
        }
    }

    public IamProperties getIamProperties() {
        return iamProperties;
    }

    /**
     * Lets the properties be supplied when the bean is not built by Spring injection.
     */
    public void setIamProperties(IamProperties iamProperties) {
        this.iamProperties = iamProperties;
    }
}
