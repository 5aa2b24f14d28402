package run.halo.app.ecommerce.config;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A value stored in one column as the JSON text of its data. Each subtype gives a static
 * {@code @JsonCreator} factory taking the data, and is listed among the JSON types of
 * {@link EcommerceR2dbcConfiguration}.
 *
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
