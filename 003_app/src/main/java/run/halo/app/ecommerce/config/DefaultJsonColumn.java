/*
 * A value stored in one column as the JSON text of its data. Each subtype gives a static
 * `@JsonCreator` factory taking the data, and is listed among the JSON types of
 * EcommerceR2dbcConfiguration.
 */
package run.halo.app.ecommerce.config;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * @param <T> the data type
 */
public abstract class DefaultJsonColumn<T> {

    private final T data;

    protected DefaultJsonColumn(T data) {
        this.data = data;
    }

    @JsonValue
    public T getData() {
        return data;
    }
}
