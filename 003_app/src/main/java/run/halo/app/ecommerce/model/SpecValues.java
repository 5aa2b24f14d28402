/*
 * JSON column of a variant's specification values.
 */
package run.halo.app.ecommerce.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

import run.halo.app.ecommerce.config.DefaultJsonColumn;
import run.halo.app.ecommerce.entity.ProductVariant;

public class SpecValues extends DefaultJsonColumn<List<ProductVariant.SpecValue>> {

    /**
     * The constructor is private, so instances only come from create. A SpecValues never wraps a
     * null list.
     */
    private SpecValues(List<ProductVariant.SpecValue> data) {
        super(data);
    }

    /**
     * Jackson calls this when reading the column. A null list gives null rather than a wrapper, so
     * a variant without specification values stores NULL.
     */
    @JsonCreator
    public static SpecValues create(List<ProductVariant.SpecValue> data) {
        return data == null ? null : new SpecValues(data);
    }
}
