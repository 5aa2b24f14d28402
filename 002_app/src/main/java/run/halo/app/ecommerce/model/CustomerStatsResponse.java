package run.halo.app.ecommerce.model;

import lombok.Builder;

/**
 * Customer status summary for the response body.
 */
@Builder
public record CustomerStatsResponse(long total, long active, long blocked) {
}
