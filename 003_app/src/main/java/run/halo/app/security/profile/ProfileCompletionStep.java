/*
 * A step a signed-in user must finish before using the site.
 */
package run.halo.app.security.profile;

import java.net.URI;

/**
 * @param location the page that completes the step; browser page loads are redirected there
 * @param problemType the problem type of the 403 answer to other requests; the detail text is
 * looked up under {@code problemDetail.profile.<problemType>}
 * @param problemDetail the detail text when no message exists for that key
 */
public record ProfileCompletionStep(URI location, URI problemType, String problemDetail) {
}
