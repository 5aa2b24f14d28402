/*
 * Blocking extension client: each call waits for the reactive client.
 */
package run.halo.app.extension;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * Each method subscribes to the matching ReactiveExtensionClient call and blocks the calling
 * thread until it finishes, with no timeout, rethrowing any error. It must not be called on a
 * Reactor non-blocking thread, where block throws.
 */
@Component
public class ExtensionClientImpl implements ExtensionClient {

    private final ReactiveExtensionClient client;

    public ExtensionClientImpl(ReactiveExtensionClient client) {
        this.client = client;
    }

    @Override
    public <E extends Extension> Optional<E> fetch(Class<E> type, String name) {
        // A missing extension gives Optional.empty().
        return client.fetch(type, name).blockOptional();
    }

    @Override
    public <E extends Extension> List<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        return client.listAll(type, options, sort).collectList().block();
    }

    @Override
    public <E extends Extension> void update(E extension) {
        client.update(extension).block();
    }
}
