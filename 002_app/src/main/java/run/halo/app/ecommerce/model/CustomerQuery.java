/*
 * Carries the filters for customer list and stats requests and declares their matching query
 * parameters in springdoc operation metadata. Only keyword, status and type are declared as
 * parameters; userId and email are record fields with no parameter entry.
 */
package run.halo.app.ecommerce.model;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;

import org.springdoc.core.fn.builders.operation.Builder;

import run.halo.app.ecommerce.entity.Customer;

/**
 * Customer list query.
 */
@lombok.Builder
@Schema(description = "客户查询条件")
public record CustomerQuery(
    @Schema(description = "关联的 Halo 用户 ID") String userId,
    @Schema(description = "客户 email") String email,
    @Schema(description = "模糊搜索关键字，匹配展示名、邮箱、电话") String keyword,
    @Schema(description = "客户状态") Customer.CustomerStatus status,
    @Schema(description = "客户类型") Customer.CustomerType type) {

    /**
     * Declares all three parameters, status included, which is the form the customer list route
     * uses.
     */
    public static void buildParameters(Builder builder) {
        buildParameters(builder, true);
    }

    public static void buildParameters(Builder builder, boolean includeStatus) {
        builder.parameter(parameterBuilder()
            .in(ParameterIn.QUERY)
            .name("keyword")
            .description("The keyword to search customers by name, email, or phone.")
            .required(false)
            .implementation(String.class));
        // Passing false leaves status out of the documented parameters, as the stats route does.
        if (includeStatus) {
            builder.parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("status")
                .description("Customer status")
                .required(false)
                .implementation(Customer.CustomerStatus.class));
        }
        builder.parameter(parameterBuilder()
            .in(ParameterIn.QUERY)
            .name("type")
            .description("Customer type")
            .required(false)
            .implementation(Customer.CustomerType.class));
    }
}
