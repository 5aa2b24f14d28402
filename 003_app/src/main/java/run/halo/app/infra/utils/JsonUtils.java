/*
 * JSON helpers on Jackson 2, shared by the SMS, notifier and settings code.
 */
package run.halo.app.infra.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public final class JsonUtils {

    /**
     * Knows java.time types, writes dates as ISO strings and ignores unknown properties, so
     * replies of outside services with extra fields still read.
     */
    public static final ObjectMapper DEFAULT_JSON_MAPPER = new ObjectMapper()
        .registerModule(new JavaTimeModule())
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private JsonUtils() {
    }

    public static String objectToJson(Object source) {
        try {
            return DEFAULT_JSON_MAPPER.writeValueAsString(source);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Failed to write JSON", e);
        }
    }

    public static <T> T jsonToObject(String json, Class<T> type) {
        try {
            return DEFAULT_JSON_MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Failed to read JSON as " + type.getName(), e);
        }
    }
}
