/*
 * Blocking form of ReactiveExtensionClient, for code that runs off the event loop.
 */
package run.halo.app.extension;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Sort;

public interface ExtensionClient {

    <E extends Extension> Optional<E> fetch(Class<E> type, String name);

    <E extends Extension> List<E> listAll(Class<E> type, ListOptions options, Sort sort);

    <E extends Extension> void update(E extension);
}
