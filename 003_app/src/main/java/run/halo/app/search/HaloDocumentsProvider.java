package run.halo.app.search;

import reactor.core.publisher.Flux;

/**
 * Supplies every document of one type, read when the search index is built at start.
 */
public interface HaloDocumentsProvider {

    Flux<HaloDocument> fetchAll();

    String getType();
}
