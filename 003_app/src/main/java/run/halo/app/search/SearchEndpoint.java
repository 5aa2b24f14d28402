/*
 * Keeps every search document in memory: all documents of every HaloDocumentsProvider when the
 * application is ready, then the add and delete requests as they come. The public route
 * GET /apis/api.halo.run/v1alpha1/indices/-/search?keyword= returns the published, exposed and not
 * recycled documents whose title, description or content contains the keyword, ignoring case.
 */
package run.halo.app.search;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.search.event.HaloDocumentAddRequestEvent;
import run.halo.app.search.event.HaloDocumentDeleteRequestEvent;

@Component
@RequiredArgsConstructor
public class SearchEndpoint implements CustomEndpoint {

    /**
     * ObjectProvider allows zero providers: orderedStream is then empty and the index starts
     * empty.
     */
    private final ObjectProvider<HaloDocumentsProvider> providers;

    /**
     * A ConcurrentHashMap lets search iterate values while add or delete events change entries,
     * without ConcurrentModificationException.
     */
    private final Map<String, HaloDocument> documents = new ConcurrentHashMap<>();

    /**
     * concatMap reads providers one after another in their order, so for a duplicate id the later
     * provider wins. blockLast holds the event thread until every document is stored and rethrows
     * a provider's error. Existing entries are not cleared first.
     */
    @EventListener(ApplicationReadyEvent.class)
    void rebuild() {
        Flux.fromStream(providers.orderedStream())
            .concatMap(HaloDocumentsProvider::fetchAll)
            .doOnNext(document -> documents.put(document.getId(), document))
            .blockLast();
    }

    /**
     * Puts each document under its id, replacing any with the same id; nothing is removed.
     */
    @EventListener
    void onAdd(HaloDocumentAddRequestEvent event) {
        event.getDocuments().forEach(document -> documents.put(document.getId(), document));
    }

    /**
     * Ids that are not in the map are ignored by remove.
     */
    @EventListener
    void onDelete(HaloDocumentDeleteRequestEvent event) {
        event.getDocIds().forEach(documents::remove);
    }

    /**
     * Puts the route under api.halo.run/v1alpha1 instead of CustomEndpoint's default group
     * version.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("api.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
            .GET("/indices/-/search", this::search, builder -> builder
                .operationId("SearchIndices")
                .tag("api.halo.run/v1alpha1/Index")
                .description("Search published documents by keyword.")
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("keyword")
                    .required(true)
                    .implementation(String.class))
                .response(responseBuilder().implementationArray(HaloDocument.class)))
            .build();
    }

    /**
     * A missing or blank keyword answers an empty list, not an error. Example: " Halo " becomes
     * "halo" and matches a published, exposed, not recycled document titled "My HALO blog"; null
     * fields never match. Sorting by id gives repeated searches the same order although map values
     * have none.
     */
    private Mono<ServerResponse> search(ServerRequest request) {
        var keyword = request.queryParam("keyword").filter(StringUtils::hasText)
            .map(text -> text.trim().toLowerCase(Locale.ROOT));
        var hits = keyword.map(text -> documents.values().stream()
                .filter(doc -> doc.isPublished() && doc.isExposed() && !doc.isRecycled())
                .filter(doc -> Stream.of(doc.getTitle(), doc.getDescription(), doc.getContent())
                    .anyMatch(field -> field != null
                        && field.toLowerCase(Locale.ROOT).contains(text)))
                .sorted(Comparator.comparing(HaloDocument::getId))
                .toList())
            .orElseGet(List::of);
        // The hits are whole documents, content included.
        return ServerResponse.ok().bodyValue(hits);
    }
}
