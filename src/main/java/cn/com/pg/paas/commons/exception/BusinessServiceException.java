/*
 * An unchecked exception that carries a numeric status, which StandInServer and the tests set to
 * 400, 401 or 404.
 */
package cn.com.pg.paas.commons.exception;

import lombok.Getter;

import org.springframework.http.HttpStatus;

/**
 * A failed call, with the HTTP status code that tells why.
 */
@Getter
public class BusinessServiceException extends RuntimeException {
    private final int code;

    public BusinessServiceException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Keeps only the numeric value, so both constructors give the same getCode.
     */
    public BusinessServiceException(HttpStatus status, String message) {
        this(status.value(), message);
    }
}
