/*
 * Serializes objects to JSON through one shared Jackson ObjectMapper.
 */
package cn.com.pg.paas.commons.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.SneakyThrows;

public final class JsonUtils {
    /**
     * ObjectMapper is thread-safe once configured, so a single static instance serves all calls.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JsonUtils() {
    }

    /**
     * The object as JSON; null gives null, so no body is sent.
     */
    @SneakyThrows
    public static String obj2Json(Object object) {
        // @SneakyThrows lets a JsonProcessingException escape without a throws clause.
        return object == null ? null : OBJECT_MAPPER.writeValueAsString(object);
    }
}
