/*
 * The REST API of the registered kinds: /apis/{group}/{version}/{plural}[/{name}], or
 * /api/{version}/{plural}[/{name}] for the empty group. GET lists (with optional 1-based page
 * and size) or reads one, POST creates, PUT updates (metadata.version must be current), PATCH
 * applies a JSON merge patch to the stored extension and DELETE deletes. A path of no registered
 * kind is left to the other routes.
 */
package run.halo.app.extension;

import java.util.List;

import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.server.HandlerFunction;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.infra.exception.NotFoundException;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * route parses the request path itself, looks the kind up in the SchemeManager, and picks a
 * handler from the HTTP method and whether a name segment is present. The handlers all go through
 * ReactiveExtensionClient. A missing extension surfaces through fetch's NotFoundException, bad
 * input is rejected with ServerWebInputException, and every writing handler turns
 * OptimisticLockingFailureException into 409 Conflict.
 */
class ExtensionRouterFunction implements RouterFunction<ServerResponse> {

    private final SchemeManager schemeManager;

    private final ReactiveExtensionClient client;

    private final JsonMapper jsonMapper;

    ExtensionRouterFunction(SchemeManager schemeManager, ReactiveExtensionClient client,
        JsonMapper jsonMapper) {
        this.schemeManager = schemeManager;
        this.client = client;
        this.jsonMapper = jsonMapper;
    }

    @Override
    public Mono<HandlerFunction<ServerResponse>> route(ServerRequest request) {
        // The limit -1 keeps trailing empty segments, so "/apis/g/v1/items/a" gives [apis, g, v1,
        // items, a]. A trailing slash leaves an empty last segment, which the check below rejects.
        var segments = List.of(request.path().substring(1).split("/", -1));
        List<String> rest;
        String group;
        // The size minimums guarantee that rest holds at least a version and a plural. For /apis
        // the group comes from the path; for /api it is empty.
        if (segments.getFirst().equals("apis") && segments.size() >= 4) {
            group = segments.get(1);
            rest = segments.subList(2, segments.size());
        } else if (segments.getFirst().equals("api") && segments.size() >= 3) {
            group = "";
            rest = segments.subList(1, segments.size());
        } else {
            return Mono.empty();
        }
        // More than version, plural and name, or any empty segment such as one from "//", is not a
        // path of this API.
        if (rest.size() > 3 || rest.stream().anyMatch(String::isEmpty)) {
            return Mono.empty();
        }
        var scheme = schemeManager.fetch(group, rest.get(0), rest.get(1)).orElse(null);
        if (scheme == null) {
            return Mono.empty();
        }
        var name = rest.size() == 3 ? rest.get(2) : null;
        var method = request.method();
        HandlerFunction<ServerResponse> handler = null;
        // Combinations not listed, such as PUT without a name or POST with one, leave handler null
        // and fall through to other routes.
        if (name == null && HttpMethod.GET.equals(method)) {
            handler = req -> list(scheme, req);
        } else if (name == null && HttpMethod.POST.equals(method)) {
            handler = req -> create(scheme, req);
        } else if (name != null && HttpMethod.GET.equals(method)) {
            handler = req -> get(scheme, name);
        } else if (name != null && HttpMethod.PUT.equals(method)) {
            handler = req -> update(scheme, name, req);
        } else if (name != null && HttpMethod.PATCH.equals(method)) {
            handler = req -> patch(scheme, name, req);
        } else if (name != null && HttpMethod.DELETE.equals(method)) {
            handler = req -> delete(scheme, name);
        }
        return Mono.justOrEmpty(handler);
    }

    /**
     * All extensions of the kind are loaded and sliced in memory. Without a positive page and
     * size, the whole list comes back with page and size reported as 0.
     */
    private Mono<ServerResponse> list(Scheme scheme, ServerRequest request) {
        var page = intParam(request, "page");
        var size = intParam(request, "size");
        return client.listAll(scheme.type(), new ListOptions(), ExtensionUtil.defaultSort())
            .collectList()
            .map(all -> {
                if (page < 1 || size < 1) {
                    return new ListResult<>(0, 0, all.size(), all);
                }
                // The long cast keeps (page - 1) * size from overflowing. For 25 items, page 2
                // with size 10 gives items 10 to 19, and page 5 gives from = 25, an empty slice.
                var from = (int) Math.min((long) (page - 1) * size, all.size());
                return new ListResult<>(page, size, all.size(),
                    all.subList(from, Math.min(from + size, all.size())));
            })
            .flatMap(result -> ServerResponse.ok().bodyValue(result));
    }

    private Mono<ServerResponse> get(Scheme scheme, String name) {
        return fetch(scheme, name).flatMap(found -> ServerResponse.ok().bodyValue(found));
    }

    private Mono<ServerResponse> create(Scheme scheme, ServerRequest request) {
        // An empty body is a 400 Bad Request, and a version conflict from the client becomes 409.
        return request.bodyToMono(scheme.type())
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException("Request body required")))
            .flatMap(client::create)
            .onErrorMap(OptimisticLockingFailureException.class, ExtensionRouterFunction::conflict)
            .flatMap(created -> ServerResponse.ok().bodyValue(created));
    }

    private Mono<ServerResponse> update(Scheme scheme, String name, ServerRequest request) {
        return request.bodyToMono(scheme.type())
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException("Request body required")))
            .flatMap(extension -> {
                // A body without metadata still gets a Metadata object, so the name can be taken
                // from the path.
                if (extension.getMetadata() == null) {
                    extension.setMetadata(new Metadata());
                }
                if (extension.getMetadata().getName() == null) {
                    extension.getMetadata().setName(name);
                } else if (!name.equals(extension.getMetadata().getName())) {
                    return Mono.error(new ServerWebInputException(
                        "metadata.name must match the path"));
                }
                return client.update(extension);
            })
            .onErrorMap(OptimisticLockingFailureException.class, ExtensionRouterFunction::conflict)
            .flatMap(updated -> ServerResponse.ok().bodyValue(updated));
    }

    private Mono<ServerResponse> patch(Scheme scheme, String name, ServerRequest request) {
        // Both sides must emit: the body is required, and an unknown name fails fetch with
        // NotFoundException.
        return request.bodyToMono(JsonNode.class)
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException("Request body required")))
            .zipWith(fetch(scheme, name))
            .flatMap(tuple -> {
                // The stored extension, including its metadata.version, is the merge target, so
                // the version sent to update is the one just read unless the patch sets another.
                var merged = merge(jsonMapper.valueToTree(tuple.getT2()), tuple.getT1());
                var patched = jsonMapper.treeToValue(merged, scheme.type());
                // The name is forced back to the path value, so a patch cannot move the extension
                // to another name.
                patched.getMetadata().setName(name);
                return client.update(patched);
            })
            .onErrorMap(OptimisticLockingFailureException.class, ExtensionRouterFunction::conflict)
            .flatMap(updated -> ServerResponse.ok().bodyValue(updated));
    }

    /** JSON merge patch (RFC 7386): objects merge, null removes, anything else replaces. */
    private static JsonNode merge(JsonNode target, JsonNode patch) {
        // A non-object patch, arrays included, replaces the target whole.
        if (!patch.isObject()) {
            return patch;
        }
        // The copy leaves the caller's tree untouched; a target that is not an object starts from
        // an empty object.
        var result = target.isObject() ? ((ObjectNode) target).deepCopy()
            : JsonMapper.shared().createObjectNode();
        patch.properties().forEach(entry -> {
            if (entry.getValue().isNull()) {
                result.remove(entry.getKey());
            } else {
                // path returns a missing node for an absent key, which the recursion treats as a
                // non-object target. For target {a:1, b:{c:2}} and patch {b:{c:null, d:3}}, the
                // result is {a:1, b:{d:3}}.
                result.set(entry.getKey(), merge(result.path(entry.getKey()), entry.getValue()));
            }
        });
        return result;
    }

    private Mono<ServerResponse> delete(Scheme scheme, String name) {
        // Fetching first turns an unknown name into NotFoundException; the response body is what
        // client.delete emitted.
        return fetch(scheme, name)
            .flatMap(client::delete)
            .onErrorMap(OptimisticLockingFailureException.class, ExtensionRouterFunction::conflict)
            .flatMap(deleted -> ServerResponse.ok().bodyValue(deleted));
    }

    private Mono<? extends Extension> fetch(Scheme scheme, String name) {
        return client.fetch(scheme.type(), name)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                scheme.groupVersionKind().kind() + " " + name + " not found")));
    }

    private static ResponseStatusException conflict(Throwable e) {
        // The original exception stays attached as the cause, and its message becomes the 409
        // reason.
        return new ResponseStatusException(HttpStatus.CONFLICT, e.getMessage(), e);
    }

    private static int intParam(ServerRequest request, String name) {
        // An absent parameter gives 0, which list treats as not paging. Text that is not an int,
        // including a number with spaces around it, is a 400 rather than a default.
        var value = request.queryParam(name).orElse(null);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ServerWebInputException("Invalid " + name + ": " + value);
        }
    }
}
