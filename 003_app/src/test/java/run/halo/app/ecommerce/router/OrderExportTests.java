/*
 * Tests the console's order export to XLSX, signed in as the super admin set up by the test
 * properties. The first test builds one live and one deleted order with items and checks the
 * options endpoint, response headers, column order, cell values, number format and cell types of
 * the produced sheet. The second test runs through the refused requests, matching the 400 detail
 * text to short codes. It then bulk-inserts 10,000 orders to check the size cap and that only one
 * export runs at a time. readSheet unpacks the XLSX with the JDK's zip and DOM parsers into a
 * Sheet record, mapping cell references to elements and style indexes to number formats.
 */
package run.halo.app.ecommerce.router;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.server.ResponseStatusException;
import org.w3c.dom.Element;

import run.halo.app.TestSupport;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.OrderExportField;
import run.halo.app.ecommerce.model.OrderExportRequest;
import run.halo.app.ecommerce.model.OrderShippingAddress;
import run.halo.app.ecommerce.model.ProductVariantSnapshot;
import run.halo.app.ecommerce.service.impl.OrderExportService;

@SpringBootTest(properties = {
    "spring.r2dbc.url=r2dbc:h2:mem:///order-export-tests;DB_CLOSE_DELAY=-1",
    "halo.work-dir=${java.io.tmpdir}/order-export-tests",
    "halo.security.initializer.super-admin-username=root",
    "halo.security.initializer.super-admin-password=root-pass"})
@AutoConfigureWebTestClient
class OrderExportTests {

    // Base path of the console ecommerce API that both export endpoints sit under.
    private static final String API = "/apis/console.api.ecommerce.halo.run/v1alpha1";

    @Autowired
    WebTestClient webClient;

    @Autowired
    R2dbcEntityTemplate template;

    @Autowired
    DatabaseClient databaseClient;

    @Autowired
    OrderExportService exportService;

    @Test
    void exportsTheChosenFieldsAsXlsx() throws Exception {
        // The name is stored as first "Dave" and last "Lee"; the export shows "Lee Dave", last
        // name first.
        var customer = template.insert(Customer.builder().userId("dave").firstName("Dave")
            .lastName("Lee").status(Customer.CustomerStatus.ACTIVE)
            .type(Customer.CustomerType.USER).acceptsMarketing(false).build()).block();
        // EXP-2 carries a deletion time, so the keyword "EXP-" matches it but the export drops it.
        var order = order("EXP-1", customer.getId(), null);
        order("EXP-2", null, Instant.now());
        // Mug has variant specs Red and L, and Plate has no variant snapshot at all, so the
        // summary covers both cases.
        item(order, "Mug", 2, List.of("Red", "L"));
        item(order, "Plate", 1, null);

        // The options state the 10,000-order cap and mark ORDER_CODE as required; the fifth field
        // is not selected by default.
        admin().get().uri(API + "/order-export-options").exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.maxOrders").isEqualTo(10000)
            .jsonPath("$.fields[0].id").isEqualTo("ORDER_CODE")
            .jsonPath("$.fields[0].required").isEqualTo(true)
            .jsonPath("$.fields[4].defaultSelected").isEqualTo(false);

        // The fields are sent out of order and with a French Accept-Language, yet the headers
        // below come in enum order and in English.
        var result = admin().post().uri(API + "/order-exports")
            .header(HttpHeaders.ACCEPT_LANGUAGE, "fr")
            .bodyValue(Map.of("scope", "FILTERED", "timeZone", "Asia/Shanghai",
                "query", Map.of("keyword", "EXP-"),
                "fields", List.of("CUSTOMER_NAME", "CREATED_AT", "PAYABLE_AMOUNT", "ORDER_CODE",
                    "ITEM_QUANTITY", "ITEM_SUMMARY", "PAYMENT_STATUS", "SHIPPING_REGION")))
            .exchange().expectStatus().isOk()
            .expectHeader().contentType(
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
            .expectHeader().valueEquals(HttpHeaders.CONTENT_DISPOSITION,
                "attachment; filename=orders.xlsx")
            .expectHeader().valueEquals(HttpHeaders.CACHE_CONTROL, "no-store")
            .expectBody(byte[].class).returnResult();
        var bytes = result.getResponseBody();
        // The response carries a Content-Length equal to the full body length.
        assertThat(result.getResponseHeaders().getContentLength()).isEqualTo(bytes.length);

        // Worked example for row 2: createdAt 2024-01-02T00:00Z in Asia/Shanghai (+08:00) reads
        // 08:00; items join as "Mug / Red / L × 2; Plate × 1" with quantity 2+1=3; the blank
        // district is left out of "Zhejiang Hangzhou".
        var sheet = readSheet(bytes);
        // Columns follow the field order of the enum; time headers name the zone.
        assertThat(sheet.row(1)).containsExactly("Order number", "Payment status", "Items",
            "Item quantity", "Payable amount", "Created at (Asia/Shanghai)", "Customer name",
            "Region");
        // Newest first; the deleted order is left out.
        assertThat(sheet.row(2)).containsExactly("EXP-1", "Paid",
            "Mug / Red / L × 2; Plate × 1", "3", "12.50", "2024-01-02T08:00:00+08:00",
            "Lee Dave", "Zhejiang Hangzhou");
        // Two rows means the header plus the single live order.
        assertThat(sheet.rows()).isEqualTo(2);
        // The payable amount cell carries the two-decimal number format.
        assertThat(sheet.format("E2")).isEqualTo("0.00");
        // Quantity and amount are stored as numeric cells so they sort and sum in a spreadsheet,
        // while the order code is an inline string.
        assertThat(List.of(sheet.type("D2"), sheet.type("E2"), sheet.type("A2")))
            .containsExactly("n", "n", "inlineStr");
    }

    @Test
    void refusesInvalidOversizedAndConcurrentExports() {
        var fields = List.of(OrderExportField.ORDER_CODE);
        // Each request breaks one rule: missing scope, no ORDER_CODE (which the options mark as
        // required), a repeated field, CURRENT_PAGE without ids, repeated ids, ids with FILTERED,
        // the given sort string, and an unknown time zone.
        var invalid = List.of(
            request(null, fields, null, null, "UTC"),
            request(OrderExportRequest.Scope.FILTERED, List.of(OrderExportField.STATUS), null,
                null, "UTC"),
            request(OrderExportRequest.Scope.FILTERED, List.of(OrderExportField.ORDER_CODE,
                OrderExportField.ORDER_CODE), null, null, "UTC"),
            request(OrderExportRequest.Scope.CURRENT_PAGE, fields, null, null, "UTC"),
            request(OrderExportRequest.Scope.CURRENT_PAGE, fields, List.of(1L, 1L), null, "UTC"),
            request(OrderExportRequest.Scope.FILTERED, fields, List.of(1L), null, "UTC"),
            request(OrderExportRequest.Scope.FILTERED, fields, null, "orderCode,asc", "UTC"),
            request(OrderExportRequest.Scope.FILTERED, fields, null, null, "Mars/Base"));
        for (var request : invalid) {
            assertThat(code(request)).isEqualTo("invalid");
        }
        // 101 ids are refused for a CURRENT_PAGE export.
        var ids = new ArrayList<Long>();
        for (long id = 1; id <= 101; id++) {
            ids.add(id);
        }
        assertThat(code(request(OrderExportRequest.Scope.CURRENT_PAGE, fields, ids, null, "UTC")))
            .isEqualTo("invalid");
        // A POST with no body is also a 400.
        admin().post().uri(API + "/order-exports").exchange().expectStatus().isBadRequest();

        // A keyword matching no order gives the separate "empty" refusal instead of a sheet with
        // only a header.
        var none = AdminOrderQuery.builder().keyword("NONE-").build();
        assertThat(code(new OrderExportRequest(OrderExportRequest.Scope.FILTERED, fields, none,
            null, null, "UTC"))).isEqualTo("empty");

        // H2's SYSTEM_RANGE inserts BULK-1 through BULK-10000 in one statement, much faster than
        // 10,000 template inserts.
        databaseClient.sql("""
            INSERT INTO orders (order_code, status, payment_status, fulfillment_status)
            SELECT CONCAT(:prefix, x), 'PENDING', 'UNPAID', 'UNFULFILLED'
            FROM SYSTEM_RANGE(1, :count)""")
            .bind("prefix", "BULK-").bind("count", 10_000).then().block();
        // BULKX-1 makes keyword "BULK" match 10,001 orders, one over the cap, while "BULK-" still
        // matches exactly 10,000.
        order("BULKX-1", null, null);
        var bulk = new OrderExportRequest(OrderExportRequest.Scope.FILTERED, fields,
            AdminOrderQuery.builder().keyword("BULK").build(), null, null, "UTC");
        assertThat(code(bulk)).isEqualTo("tooMany");

        // A second export while the first one runs is refused; the first still completes.
        var largest = new OrderExportRequest(OrderExportRequest.Scope.FILTERED, fields,
            AdminOrderQuery.builder().keyword("BULK-").build(), null, null, "UTC");
        // toFuture subscribes right away, so this export is running while the next call is made.
        var running = exportService.export(largest, Locale.ENGLISH).toFuture();
        // The service refuses a second export with 429 while one is still in progress.
        assertThatThrownBy(() -> exportService.export(largest, Locale.ENGLISH).block())
            .isInstanceOfSatisfying(ResponseStatusException.class,
                e -> assertThat(e.getStatusCode().value()).isEqualTo(429));
        // 10,001 rows are the header plus the 10,000 orders, so an export of exactly the cap is
        // allowed.
        assertThat(readSheet(running.join()).rows()).isEqualTo(10_001);
        // Once the first export is done, a new one succeeds, so the running state is cleared on
        // completion.
        assertThat(exportService.export(largest, Locale.ENGLISH).block()).isNotEmpty();
    }

    // Signs in with the super-admin credentials set in the class's test properties.
    private WebTestClient admin() {
        return TestSupport.as(webClient, "root", "root-pass");
    }

    // Expects a 400 and turns its detail text into a short code; an unknown detail comes back as
    // its own text so a failing assertion shows it.
    private String code(OrderExportRequest request) {
        var detail = admin().post().uri(API + "/order-exports").bodyValue(request).exchange()
            .expectStatus().isBadRequest().expectBody(Map.class).returnResult()
            .getResponseBody().get("detail");
        return Map.of("The export request is invalid.", "invalid",
            "No orders match the export.", "empty",
            "An export can hold at most 10,000 orders. Narrow the filter.", "tooMany")
            .getOrDefault(detail, String.valueOf(detail));
    }

    // Builds a request with no query, which is enough for checks that do not filter.
    private static OrderExportRequest request(OrderExportRequest.Scope scope,
        List<OrderExportField> fields, List<Long> ids, String sort, String zone) {
        return new OrderExportRequest(scope, fields, null, ids, sort, zone);
    }

    // Every order shares a fixed creation time, a payable amount of 12.50 and an address whose
    // district is a single space.
    private Order order(String code, Long customerId, Instant deletedAt) {
        return template.insert(Order.builder().orderCode(code).customerId(customerId)
            .status(Order.OrderStatus.PROCESSING).paymentStatus(Order.OrderPaymentStatus.PAID)
            .fulfillmentStatus(Order.OrderFulfillmentStatus.UNFULFILLED)
            .payableAmount(new BigDecimal("12.50")).deletedAt(deletedAt)
            .createdAt(Instant.parse("2024-01-02T00:00:00Z"))
            .shippingAddress(OrderShippingAddress.builder().province("Zhejiang")
                .city("Hangzhou").district(" ").build())
            .build()).block();
    }

    // The spec name "s" never appears in the export; only the values show in the item summary.
    private void item(Order order, String title, int quantity, List<String> specs) {
        var snapshot = specs == null ? null : ProductVariantSnapshot.builder()
            .specValues(specs.stream().map(value -> new ProductVariant.SpecValue("s", value))
                .toList()).build();
        template.insert(OrderItem.builder().orderId(order.getId()).itemTitle(title)
            .quantity(quantity).productVariantSnapshot(snapshot).build()).block();
    }

    /**
     * The first worksheet of an XLSX read with the JDK's zip and XML parsers.
     */
    record Sheet(Map<String, Element> cells, Map<String, String> formats, int rows) {

        /**
         * Reads cells A, B, C… of the row until the first missing reference, so an empty cell ends
         * the row early and only columns A to Z can be reached.
         */
        List<String> row(int row) {
            var values = new ArrayList<String>();
            for (var column = 'A'; cells.containsKey("" + column + row); column++) {
                values.add(cells.get("" + column + row).getTextContent());
            }
            return values;
        }

        /**
         * The "t" attribute is the cell type, such as "n" or "inlineStr".
         */
        String type(String ref) {
            return cells.get(ref).getAttribute("t");
        }

        /**
         * The "s" attribute is an index into cellXfs, which readSheet has already mapped to a
         * format code.
         */
        String format(String ref) {
            return formats.get(cells.get(ref).getAttribute("s"));
        }
    }

    private static Sheet readSheet(byte[] bytes) {
        try {
            // The bytes go to a temp file because ZipFile opens a file, not a byte array.
            var file = Files.createTempFile("order-export-test", ".xlsx");
            file.toFile().deleteOnExit();
            Files.write(file, bytes);
            var parts = new HashMap<String, org.w3c.dom.Document>();
            try (var zip = new ZipFile(file.toFile())) {
                // Every entry is parsed as XML, so the archive must contain only XML parts.
                for (var entry : Collections.list(zip.entries())) {
                    parts.put(entry.getName(), DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder().parse(zip.getInputStream(entry)));
                }
            }
            var cells = new HashMap<String, Element>();
            // Cells are keyed by their "r" reference such as "E2" for direct lookup.
            var cellList = parts.get("xl/worksheets/sheet1.xml").getElementsByTagName("c");
            for (var i = 0; i < cellList.getLength(); i++) {
                var cell = (Element) cellList.item(i);
                cells.put(cell.getAttribute("r"), cell);
            }
            var styles = parts.get("xl/styles.xml");
            var numFmts = new HashMap<String, String>();
            // Only custom formats appear as numFmt elements; a style using a built-in id maps to
            // null.
            var fmtList = styles.getElementsByTagName("numFmt");
            for (var i = 0; i < fmtList.getLength(); i++) {
                var fmt = (Element) fmtList.item(i);
                numFmts.put(fmt.getAttribute("numFmtId"), fmt.getAttribute("formatCode"));
            }
            var formats = new HashMap<String, String>();
            // The position of each xf in the first cellXfs is the style index that the cells' "s"
            // attribute refers to.
            var xfs = ((Element) styles.getElementsByTagName("cellXfs").item(0))
                .getElementsByTagName("xf");
            for (var i = 0; i < xfs.getLength(); i++) {
                formats.put(String.valueOf(i),
                    numFmts.get(((Element) xfs.item(i)).getAttribute("numFmtId")));
            }
            // The row count is the number of row elements in the sheet, header included.
            var rows = parts.get("xl/worksheets/sheet1.xml").getElementsByTagName("row")
                .getLength();
            return new Sheet(cells, formats, rows);
        } catch (Exception e) {
            // Checked zip, IO and parser exceptions are wrapped so the helper can be used inside
            // assertions.
            throw new IllegalStateException(e);
        }
    }
}
