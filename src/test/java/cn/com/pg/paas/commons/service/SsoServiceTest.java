/*
 * Steps SsoService through its settings checks without any server. Each step supplies the setting
 * that the previous 404 named, so the expected messages fix the order in which the checks run.
 */
package cn.com.pg.paas.commons.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.pg.paas.commons.exception.BusinessServiceException;
import cn.com.pg.paas.commons.properties.ApimProperties;
import cn.com.pg.paas.commons.properties.SsoProperties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class SsoServiceTest {

    @Test
    void missingSettingsAndBlankTokenGive404BeforeAnyCall() {
        SsoService ssoService = new SsoService();
        assertNotFound(() -> ssoService.codeValidate("app", "code"), "can not find sso config");
        ssoService.setSsoProperties(new SsoProperties());
        assertNotFound(() -> ssoService.getUserInfoByAccessToken("token"), "can not find sso config");
        ssoService.setApimProperties(new ApimProperties());
        // With both settings beans present, the blank subscription key is the first thing
        // reported.
        assertNotFound(() -> ssoService.getUserInfoByAccessToken("token"), "sso apim subscriptionKey can not be empty");
        ssoService.getSsoProperties().setSubscriptionKey("key");
        assertNotFound(() -> ssoService.codeValidate("app", "code", "http://back"), "sso codeValidateUrl can not be empty");
        ssoService.getSsoProperties().setCodeValidateUrl("/sso/code");
        // The two-argument form falls back to the redirect url setting, which is still unset here.
        assertNotFound(() -> ssoService.codeValidate("app", "code"), "sso redirectUrl can not be empty");
        // A whitespace-only token counts as empty and is reported before the missing user info
        // url.
        assertNotFound(() -> ssoService.getUserInfoByAccessToken(" "), "sso access_token can not be empty");
        assertNotFound(() -> ssoService.getUserInfoByAccessToken("token"), "sso user info url can not be empty");
    }

    /**
     * Demands code 404 and the exact message, unlike the StandInJobsTest helper, which only checks
     * containment.
     */
    static void assertNotFound(Executable call, String message) {
        BusinessServiceException e = assertThrows(BusinessServiceException.class, call);
        assertEquals(404, e.getCode());
        assertEquals(message, e.getMessage());
    }
}
