/*
 * Routes served under /apis/{group}/{version} of groupVersion().
 */
package run.halo.app.core.extension.endpoint;

import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.extension.GroupVersion;

/**
 * Supplies a router function of routes. groupVersion() defaults to api.console.halo.run/v1alpha1,
 * and an implementation may override it to serve under another group.
 */
public interface CustomEndpoint {

    RouterFunction<ServerResponse> endpoint();

    default GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("api.console.halo.run/v1alpha1");
    }
}
