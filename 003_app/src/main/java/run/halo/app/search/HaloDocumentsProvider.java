/*
 * Supplies every document of one type, read when the search index is built at start.
 */
package run.halo.app.search;

import reactor.core.publisher.Flux;

public interface HaloDocumentsProvider {

    Flux<HaloDocument> fetchAll();

    String getType();
}
