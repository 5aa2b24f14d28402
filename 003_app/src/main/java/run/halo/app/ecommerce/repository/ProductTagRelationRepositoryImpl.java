/*
 * Runs a DISTINCT select over product_tag_relations through DatabaseClient, with one named bind
 * marker per tag ID so the IN list is fully parameterised. It streams back product IDs.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.r2dbc.core.DatabaseClient;

import reactor.core.publisher.Flux;

class ProductTagRelationRepositoryImpl implements ProductTagRelationRepositoryCustom {

    private final DatabaseClient databaseClient;

    ProductTagRelationRepositoryImpl(DatabaseClient databaseClient) {
        this.databaseClient = databaseClient;
    }

    @Override
    public Flux<Long> findProductIdsByTagIds(Collection<Long> tagIds) {
        // A null collection, null elements and duplicates are all dropped, so {3, null, 3, 7}
        // becomes [3, 7].
        List<Long> ids = tagIds == null
            ? List.of()
            : tagIds.stream().filter(Objects::nonNull).distinct().toList();
        // An empty IN () list is not valid SQL, so no query is sent at all.
        if (ids.isEmpty()) {
            return Flux.empty();
        }

        // For two IDs this builds ":tagId0, :tagId1", and the bind loop below uses the same index
        // for each name.
        String placeholders = IntStream.range(0, ids.size())
            .mapToObj(index -> ":tagId" + index)
            .collect(Collectors.joining(", "));
        var spec = databaseClient
            .sql("SELECT DISTINCT product_id FROM product_tag_relations WHERE tag_id IN ("
                + placeholders + ")");
        for (int index = 0; index < ids.size(); index++) {
            spec = spec.bind("tagId" + index, ids.get(index));
        }
        // A product that carries any one of the tags matches, and DISTINCT returns it only once.
        return spec.map((row, metadata) -> row.get("product_id", Long.class)).all();
    }
}
