/*
 * Parses sort parameters.
 */
package run.halo.app.infra.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Sort;

public final class SortUtils {

    private SortUtils() {
    }

    /**
     * Each item is {@code property[,property...][,asc|desc]}; the direction applies to the
     * properties of its item and defaults to ascending. Blank items are skipped.
     */
    public static Sort resolve(List<String> sorts) {
        if (sorts == null) {
            return Sort.unsorted();
        }
        var orders = new ArrayList<Sort.Order>();
        for (String item : sorts) {
            if (StringUtils.isBlank(item)) {
                continue;
            }
            var parts = new ArrayList<>(List.of(item.split(",")));
            var direction = Sort.Direction.fromOptionalString(parts.getLast().trim());
            if (direction.isPresent()) {
                parts.removeLast();
            }
            for (String property : parts) {
                if (StringUtils.isNotBlank(property)) {
                    orders.add(new Sort.Order(direction.orElse(Sort.Direction.ASC),
                        property.trim()));
                }
            }
        }
        return Sort.by(orders);
    }
}
