/*
 * The saved state of one index: each extension name with its values as text.
 */
package run.halo.app.extension.index;

import java.util.List;
import java.util.Map;

public record IndexSnapshot(String name, Map<String, List<String>> entries) {
}
