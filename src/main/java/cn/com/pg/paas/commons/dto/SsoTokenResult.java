/*
 * Lombok data holder for the token set; expiresIn is a boxed Long and so may be null.
 */
package cn.com.pg.paas.commons.dto;

import lombok.Data;

/**
 * The tokens that SSO gives for a sign-in code.
 */
@Data
public class SsoTokenResult {
    private String accessToken;
    private String refreshToken;
    private String idToken;
    private String tokenType;
    private Long expiresIn;
}
