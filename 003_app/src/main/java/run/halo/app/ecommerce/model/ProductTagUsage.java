/*
 * Three-way filter value, ALL, USED or UNUSED, for selecting tags.
 */
package run.halo.app.ecommerce.model;

public enum ProductTagUsage {
    ALL,
    USED,
    UNUSED
}
