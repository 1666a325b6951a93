/*
 * Reduces a Spring HTTP status exception to one message string.
 */
package cn.com.pg.paas.commons.utils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.client.HttpStatusCodeException;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /**
     * The error text the server sent in the response body, or the status text when it sent none.
     */
    public static String extractMessage(HttpStatusCodeException e) {
        // defaultIfBlank also falls back when the body is only whitespace, so an empty error
        // response still yields a message.
        return StringUtils.defaultIfBlank(e.getResponseBodyAsString(), e.getStatusText());
    }
}
