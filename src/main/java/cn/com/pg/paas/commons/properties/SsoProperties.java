/*
 * Lombok settings bean. The example and tests set both SSO urls to bare paths, and SsoServiceTest
 * shows each blank field rejected with 404.
 */
package cn.com.pg.paas.commons.properties;

import lombok.Data;

/**
 * SSO settings: the gateway paths (or full urls) of code validation and user info, the default
 * redirect url and the gateway subscription key.
 */
@Data
public class SsoProperties {
    private String codeValidateUrl;
    private String userInfoUrl;
    private String redirectUrl;
    private String subscriptionKey;
}
