/*
 * Table and column names are written unquoted, so they match the unquoted names of schema.sql
 * whatever their case; Spring Data would otherwise quote them and H2 would look for the exact
 * case.
 */
package run.halo.app.infra;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.r2dbc.convert.R2dbcCustomConversions;
import org.springframework.data.r2dbc.mapping.R2dbcMappingContext;
import org.springframework.data.relational.RelationalManagedTypes;
import org.springframework.data.relational.core.mapping.DefaultNamingStrategy;
import org.springframework.data.relational.core.mapping.NamingStrategy;

@Configuration(proxyBeanMethods = false)
public class R2dbcConfiguration {

    @Bean
    R2dbcMappingContext r2dbcMappingContext(ObjectProvider<NamingStrategy> namingStrategy,
        R2dbcCustomConversions conversions, RelationalManagedTypes managedTypes) {
        var context = new R2dbcMappingContext(
            namingStrategy.getIfAvailable(() -> DefaultNamingStrategy.INSTANCE));
        context.setForceQuote(false);
        context.setSimpleTypeHolder(conversions.getSimpleTypeHolder());
        context.setManagedTypes(managedTypes);
        return context;
    }
}
