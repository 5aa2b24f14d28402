/*
 * Turns admin order queries into a workbook byte array, one export at a time. export validates the
 * request, claims a shared busy flag, resolves the query through AdminOrderQueries and selects at
 * most MAX_ORDERS + 1 ids. write then loads orders in batches, together with their items and
 * customers when the chosen fields need them, and feeds rows to OrderExportWorkbook before
 * finishing it into bytes. usingWhen cleanup closes the workbook and releases the flag whether the
 * export succeeds, fails or is cancelled.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.context.MessageSource;
import org.springframework.data.domain.Sort;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.OrderExportField;
import run.halo.app.ecommerce.model.OrderExportOptions;
import run.halo.app.ecommerce.model.OrderExportRequest;
import run.halo.app.ecommerce.repository.CustomerRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;

@Service
@RequiredArgsConstructor
public class OrderExportService {

    /**
     * Also passed as the message argument of every export error.
     */
    public static final int MAX_ORDERS = 10_000;

    /**
     * Number of ids per order load and per workbook write.
     */
    private static final int BATCH_SIZE = 200;
    private final R2dbcEntityTemplate template;
    private final OrderItemRepository items;
    private final CustomerRepository customers;
    private final AdminOrderQueries queries;
    private final MessageSource messages;
    /**
     * Shared by every export on this bean; while it is set, further exports get 429.
     */
    private final AtomicBoolean exporting = new AtomicBoolean();

    public OrderExportOptions options() {
        // The last flag is true only for ORDER_CODE, the field validate makes mandatory.
        return new OrderExportOptions(MAX_ORDERS, Arrays.stream(OrderExportField.values())
            .map(field -> new OrderExportOptions.Field(
                field,
                field.getGroup(),
                field.isDefaultSelected(),
                field == OrderExportField.ORDER_CODE))
            .toList());
    }

    public Mono<byte[]> export(OrderExportRequest request, Locale locale) {
        return Mono.defer(() -> {
            // Validation runs inside defer and before the busy flag is claimed, so a bad request
            // becomes an error signal and never takes the export slot.
            var fields = validate(request);
            var zone = ZoneId.of(request.timeZone());
            var query = request.query() == null ? AdminOrderQuery.builder().build() : request.query();
            // Only one export may run at a time
            if (!exporting.compareAndSet(false, true)) {
                return Mono.error(new ResponseStatusException(HttpStatus.TOO_MANY_REQUESTS,
                    messages.getMessage("problemDetail.ecommerce.orderExport.busy", null,
                        locale)));
            }
            return Mono.usingWhen(Mono.just(new OrderExportWorkbook(fields, zone, locale, messages)),
                workbook -> queries.resolve(query)
                    .flatMap(resolved -> selectIds(request, resolved))
                    .defaultIfEmpty(List.of())
                    .flatMap(ids -> {
                        if (ids.isEmpty()) {
                            return Mono.error(error("empty", "No matching orders"));
                        }
                        // selectIds asks for MAX_ORDERS + 1 rows, so getting 10001 ids is how an
                        // oversized export is detected.
                        if (ids.size() > MAX_ORDERS) {
                            return Mono.error(
                                error("tooMany", "Too many orders. Narrow the date range"));
                        }
                        return write(workbook, ids, fields);
                    }),
                workbook -> Mono.fromRunnable(() -> {
                    try {
                        workbook.close();
                    } finally {
                        exporting.set(false);
                    }
                }).subscribeOn(Schedulers.boundedElastic()));
        });
    }

    private List<OrderExportField> validate(OrderExportRequest request) {
        // Requires a scope and a field list with no nulls, no duplicates and ORDER_CODE included.
        if (request.scope() == null || request.fields() == null
            || request.fields().stream().anyMatch(Objects::isNull)
            || !request.fields().contains(OrderExportField.ORDER_CODE)
            || new HashSet<>(request.fields()).size() != request.fields().size()) {
            throw error("invalid", "Choose valid fields including the order number");
        }
        if (request.scope() == OrderExportRequest.Scope.CURRENT_PAGE) {
            // The current page must send 1 to 100 distinct positive ids; a filtered export must
            // send none.
            if (request.orderIds() == null || request.orderIds().isEmpty()
                || request.orderIds().size() > 100
                || request.orderIds().stream().anyMatch(id -> id == null || id <= 0)
                || new HashSet<>(request.orderIds()).size() != request.orderIds().size()) {
                throw error("invalid", "Provide the current page's order IDs");
            }
        } else if (request.orderIds() != null && !request.orderIds().isEmpty()) {
            throw error("invalid", "Filtered exports must not contain order IDs");
        }
        // Called only so that an unsupported sort is rejected here; the result is discarded.
        exportSort(request.sort());
        try {
            ZoneId.of(request.timeZone());
        } catch (Exception e) {
            throw error("invalid", "Invalid time zone");
        }
        // Sorted by enum declaration order, so the column order stays the same whatever order the
        // client sent.
        return request.fields().stream().sorted().toList();
    }

    private Mono<List<Long>> selectIds(OrderExportRequest request, AdminOrderQuery query) {
        // One more than the maximum so that oversized exports can be detected
        return queries.selectIds(query,
            request.scope() == OrderExportRequest.Scope.CURRENT_PAGE ? request.orderIds() : null,
            exportSort(request.sort()), MAX_ORDERS + 1, 0L);
    }

    private Sort exportSort(String sort) {
        // Only three sort strings are accepted, and null means id descending. createdAt sorts add
        // id as a tie-breaker so rows with equal timestamps keep a stable order.
        if (sort == null || sort.equals("id,desc")) {
            return Sort.by("id").descending();
        }
        return switch (sort) {
            case "createdAt,desc" -> Sort.by("createdAt", "id").descending();
            case "createdAt,asc" -> Sort.by("createdAt", "id").ascending();
            default -> throw error("invalid", "Unsupported order export sort");
        };
    }

    private Mono<byte[]> write(OrderExportWorkbook workbook, List<Long> ids,
        List<OrderExportField> fields) {
        // 450 ids become batches of 200, 200 and 50. concatMap with prefetch 1 loads and writes
        // one batch at a time, in order, because the workbook is written sequentially; finish
        // yields the bytes after the last batch.
        return Flux.fromIterable(ids)
            .buffer(BATCH_SIZE)
            .concatMap(batch -> loadRows(batch, fields)
                .flatMap(rows -> Mono.fromCallable(() -> {
                    workbook.write(rows);
                    return true;
                }).subscribeOn(Schedulers.boundedElastic())), 1)
            .then(Mono.fromCallable(workbook::finish).subscribeOn(Schedulers.boundedElastic()));
    }

    private Mono<List<OrderExportWorkbook.Row>> loadRows(List<Long> ids,
        List<OrderExportField> fields) {
        // Deleted orders are excluded again, since an order may be deleted after its id was
        // selected.
        return template.select(Query.query(Criteria.where("id").in(ids).and("deletedAt").isNull()),
                Order.class)
            .collectList()
            .flatMap(orders -> {
                var orderMap = orders.stream().collect(
                    Collectors.toMap(Order::getId, Function.identity()));
                // Items are loaded only for item fields, and customers only for customer-group
                // fields other than CUSTOMER_ID, which the order itself already carries.
                var needItems = fields.contains(OrderExportField.ITEM_SUMMARY)
                    || fields.contains(OrderExportField.ITEM_QUANTITY);
                var needCustomers = fields.stream().anyMatch(
                    field -> field.getGroup().equals("customer")
                        && field != OrderExportField.CUSTOMER_ID);
                var customerIds = orders.stream().map(Order::getCustomerId)
                    .filter(Objects::nonNull).distinct().toList();
                // Skips the item query when no orders were found, rather than querying with an
                // empty id set.
                var itemMap = needItems && !orders.isEmpty()
                    ? items.findAllByOrderIdIn(orderMap.keySet()).collectMultimap(
                        OrderItem::getOrderId)
                    : Mono.just(Map.<Long, Collection<OrderItem>>of());
                var customerMap = needCustomers && !customerIds.isEmpty()
                    ? customers.findAllById(customerIds).collectMap(Customer::getId)
                    : Mono.just(Map.<Long, Customer>of());
                // Rows keep the order of the requested ids
                return Mono.zip(itemMap, customerMap).map(tuple -> ids.stream()
                    .filter(orderMap::containsKey)
                    .map(id -> {
                        var order = orderMap.get(id);
                        return new OrderExportWorkbook.Row(order,
                            tuple.getT1().getOrDefault(id, List.of()),
                            order.getCustomerId() == null ? null
                                : tuple.getT2().get(order.getCustomerId()));
                    }).toList());
            });
    }

    /**
     * Appends the code to the message key prefix, so "tooMany" becomes
     * "problemDetail.ecommerce.orderExport.tooMany", and always passes MAX_ORDERS as the message
     * argument.
     */
    static BadRequestException error(String code, String reason) {
        return new BadRequestException("problemDetail.ecommerce.orderExport." + code,
            new Object[] { MAX_ORDERS }, reason);
    }
}
