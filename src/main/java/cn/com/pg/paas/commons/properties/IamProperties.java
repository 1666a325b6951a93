/*
 * Lombok bean with one url; the example and tests set it to a whole url, not a path.
 */
package cn.com.pg.paas.commons.properties;

import lombok.Data;

/**
 * IAM settings: the url that access tokens are posted to for validation.
 */
@Data
public class IamProperties {
    private String tokenValidationUrl;
}
