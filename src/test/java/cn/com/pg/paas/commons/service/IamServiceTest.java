/*
 * Checks IamService's guards without a server. With no IamProperties set the test expects a 404;
 * once empty properties are set, an empty token gives a 400 even though the url is still null.
 */
package cn.com.pg.paas.commons.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.pg.paas.commons.exception.BusinessServiceException;
import cn.com.pg.paas.commons.properties.IamProperties;

import org.junit.jupiter.api.Test;

class IamServiceTest {

    @Test
    void missingSettingsGive404AndEmptyTokenGives400() {
        IamService iamService = new IamService();
        assertEquals(404, assertThrows(BusinessServiceException.class, () -> iamService.getIamUserInfo("token")).getCode());
        iamService.setIamProperties(new IamProperties());
        assertEquals(400, assertThrows(BusinessServiceException.class, () -> iamService.getIamUserInfo("")).getCode());
    }
}
