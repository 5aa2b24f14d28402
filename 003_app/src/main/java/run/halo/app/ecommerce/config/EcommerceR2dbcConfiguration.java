/*
 * Registers the R2DBC converters of the shop's JSON columns: each type of JSON_TYPES is written as
 * its JSON text (a DefaultJsonColumn as the JSON of its data) and read back into the column type of
 * the property.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.spi.ConnectionFactory;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;
import org.springframework.data.r2dbc.convert.R2dbcCustomConversions;
import org.springframework.data.r2dbc.dialect.DialectResolver;

import run.halo.app.ecommerce.model.OrderShippingAddress;
import run.halo.app.ecommerce.model.ProductVariantSnapshot;
import run.halo.app.ecommerce.model.SpecDefinitions;
import run.halo.app.ecommerce.model.SpecValues;
import run.halo.app.ecommerce.model.SubscriptionEntitlements;
import run.halo.app.ecommerce.model.SubscriptionLineMetadata;

import tools.jackson.databind.json.JsonMapper;

/**
 * No bean method here calls another, so the configuration needs no proxying.
 */
@Configuration(proxyBeanMethods = false)
public class EcommerceR2dbcConfiguration {

    /**
     * The {@link DefaultJsonColumn} types and the plain value types that entities store as JSON
     * text.
     */
    static final List<Class<?>> JSON_TYPES = List.of(SpecDefinitions.class, SpecValues.class,
        SubscriptionEntitlements.class, OrderShippingAddress.class, ProductVariantSnapshot.class,
        SubscriptionLineMetadata.class);

    /**
     * One mapper serves both converters for all JSON types.
     */
    private static final JsonMapper JSON = JsonMapper.shared();

    @Bean
    R2dbcCustomConversions r2dbcCustomConversions(ConnectionFactory connectionFactory) {
        // The dialect is looked up from the connection factory and supplies the store's own
        // conversions; the two JSON converters are added to them.
        return R2dbcCustomConversions.of(DialectResolver.getDialect(connectionFactory),
            new JsonColumnReader(), new JsonColumnWriter());
    }

    /**
     * Marked as a reading converter so Spring Data applies it only when loading rows.
     */
    @ReadingConverter
    static class JsonColumnReader implements GenericConverter {

        @Override
        public Set<ConvertiblePair> getConvertibleTypes() {
            // Builds one String-to-type pair per entry of JSON_TYPES. A type added there is read
            // and written alike, with no change to either converter.
            return JSON_TYPES.stream()
                .map(type -> new ConvertiblePair(String.class, type))
                .collect(Collectors.toSet());
        }

        @Override
        public Object convert(Object source, TypeDescriptor sourceType,
            TypeDescriptor targetType) {
            // Reads into the exact property type, and a null column stays null instead of reaching
            // the mapper. A DefaultJsonColumn subtype is rebuilt from the JSON of its data.
            return source == null ? null : JSON.readValue((String) source, targetType.getType());
        }
    }

    @WritingConverter
    static class JsonColumnWriter implements GenericConverter {

        @Override
        public Set<ConvertiblePair> getConvertibleTypes() {
            return JSON_TYPES.stream()
                .map(type -> new ConvertiblePair(type, String.class))
                .collect(Collectors.toSet());
        }

        @Override
        public Object convert(Object source, TypeDescriptor sourceType,
            TypeDescriptor targetType) {
            // A DefaultJsonColumn writes only its data, through @JsonValue: a wrapper holding the
            // list a, b is stored as ["a","b"]. Other types are written whole.
            return source == null ? null : JSON.writeValueAsString(source);
        }
    }
}
