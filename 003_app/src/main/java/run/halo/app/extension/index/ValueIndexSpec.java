/*
 * Declares one index of an extension kind: its field name, the values an extension has for it,
 * and how a value written as text (in a query or a snapshot) is read back.
 */
package run.halo.app.extension.index;

import java.util.Collection;
import java.util.function.Function;

import run.halo.app.extension.Extension;

public record ValueIndexSpec<E extends Extension, K extends Comparable<K>>(
    String name, Function<E, Collection<K>> values, Function<String, K> parser) {

    /** An index of text values. */
    public static <E extends Extension> ValueIndexSpec<E, String> of(String name,
        Function<E, Collection<String>> values) {
        return new ValueIndexSpec<>(name, values, Function.identity());
    }
}
