/*
 * Plain Lombok settings bean; the example and tests fill url, apiKey and secret through its
 * setters before any call.
 */
package cn.com.pg.paas.commons.properties;

import lombok.Data;

/**
 * API gateway settings: the base url that paths are appended to, and the api key and secret that
 * every call is signed with.
 */
@Data
public class ApimProperties {
    private String url;
    private String apiKey;
    private String secret;
}
