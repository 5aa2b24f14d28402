/*
 * Small request helpers.
 */
package run.halo.app.infra.utils;

import org.springframework.http.HttpHeaders;

public final class HaloUtils {

    private HaloUtils() {
    }

    /**
     * True for requests sent by script, marked with {@code X-Requested-With: XMLHttpRequest}.
     */
    public static boolean isXhr(HttpHeaders headers) {
        return "XMLHttpRequest".equalsIgnoreCase(headers.getFirst("X-Requested-With"));
    }
}
