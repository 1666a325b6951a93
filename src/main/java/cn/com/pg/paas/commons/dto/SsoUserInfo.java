/*
 * Lombok data holder; StandInJobsTest compares two instances with the equals that @Data generates.
 */
package cn.com.pg.paas.commons.dto;

import lombok.Data;

/**
 * The signed-in user that SSO gives for an access token.
 */
@Data
public class SsoUserInfo {
    private String userId;
    private String name;
    private String email;
}
