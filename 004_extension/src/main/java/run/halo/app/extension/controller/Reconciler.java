/*
 * Brings the world in line with one extension, named by the request. setupWith says which
 * extensions it watches; reconcile returning null means done.
 */
package run.halo.app.extension.controller;

import java.time.Duration;

public interface Reconciler<R> {

    Result reconcile(R request);

    Controller setupWith(ControllerBuilder builder);

    record Request(String name) {
    }

    /** Asks for the request to be queued again, after retryAfter when given. */
    record Result(boolean reEnqueue, Duration retryAfter) {
    }
}
