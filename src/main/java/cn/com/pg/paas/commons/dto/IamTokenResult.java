/*
 * Lombok data holder for the IAM user; @Data adds accessors, equals and toString.
 */
package cn.com.pg.paas.commons.dto;

import lombok.Data;

/**
 * The user that IAM gives for a valid access token.
 */
@Data
public class IamTokenResult {
    private String userId;
    private String name;
    private String email;
}
