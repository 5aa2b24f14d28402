package run.halo.app.ecommerce.config;

import io.r2dbc.spi.ConnectionFactory;

import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;
import org.springframework.data.r2dbc.convert.R2dbcCustomConversions;
import org.springframework.data.r2dbc.dialect.DialectResolver;

import tools.jackson.databind.json.JsonMapper;

import run.halo.app.ecommerce.model.SpecDefinitions;
import run.halo.app.ecommerce.model.SpecValues;
import run.halo.app.ecommerce.model.SubscriptionEntitlements;

/**
 * Registers the R2DBC converters of the shop's JSON columns: every {@link DefaultJsonColumn} is
 * written as the JSON text of its data and read back into the column type of the property.
 */
@Configuration(proxyBeanMethods = false)
public class EcommerceR2dbcConfiguration {

    /**
     * The {@link DefaultJsonColumn} types that entities hold; each needs its reading converter.
     */
    static final List<Class<? extends DefaultJsonColumn<?>>> JSON_COLUMN_TYPES =
        List.of(SpecDefinitions.class, SpecValues.class, SubscriptionEntitlements.class);

    private static final JsonMapper JSON = JsonMapper.shared();

    @Bean
    R2dbcCustomConversions r2dbcCustomConversions(ConnectionFactory connectionFactory) {
        return R2dbcCustomConversions.of(DialectResolver.getDialect(connectionFactory),
            new JsonColumnWriter(), new JsonColumnReader());
    }

    @WritingConverter
    static class JsonColumnWriter implements Converter<DefaultJsonColumn<?>, String> {

        @Override
        public String convert(DefaultJsonColumn<?> source) {
            return JSON.writeValueAsString(source);
        }
    }

    @ReadingConverter
    static class JsonColumnReader implements GenericConverter {

        @Override
        public Set<ConvertiblePair> getConvertibleTypes() {
            return Set.copyOf(JSON_COLUMN_TYPES.stream()
                .map(type -> new ConvertiblePair(String.class, type))
                .toList());
        }

        @Override
        public Object convert(Object source, TypeDescriptor sourceType,
            TypeDescriptor targetType) {
            return source == null ? null : JSON.readValue((String) source, targetType.getType());
        }
    }
}
