/*
 * JSON column of a product's specification attributes.
 */
package run.halo.app.ecommerce.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

import run.halo.app.ecommerce.config.DefaultJsonColumn;
import run.halo.app.ecommerce.entity.Product;

public class SpecDefinitions extends DefaultJsonColumn<List<Product.SpecDefinition>> {

    private SpecDefinitions(List<Product.SpecDefinition> data) {
        super(data);
    }

    /**
     * Gives null for null, so a product without attributes stores NULL.
     */
    @JsonCreator
    public static SpecDefinitions create(List<Product.SpecDefinition> data) {
        return data == null ? null : new SpecDefinitions(data);
    }
}
