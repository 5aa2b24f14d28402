/*
 * Builds an .xlsx order export by streaming rows into a temporary file that is capped in size,
 * then returns the finished file's bytes. Nothing is created until the first write: that call
 * creates the temp file, writes a localized header row, and keeps the worksheet open so later
 * batches append rows below it. Each cell value comes from value(), which maps an export field to
 * a number, a localized status, a zone-formatted timestamp or joined text. The expected call order
 * is write one or more times, then finish, then close, which deletes the temp file. All three
 * methods share one lock, so a close from another thread cancels any later write or finish.
 */
package run.halo.app.ecommerce.service.impl;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;
import org.springframework.context.MessageSource;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.model.OrderExportField;

final class OrderExportWorkbook implements AutoCloseable {

    /**
     * Upper limit, in bytes, for the spooled workbook file; LimitedOutputStream enforces it on
     * every write.
     */
    static final long MAX_BYTES = 16L * 1024 * 1024;
    private final List<OrderExportField> fields;
    private final ZoneId zone;
    private final Locale locale;
    private final MessageSource messages;
    /**
     * These stay null until the first write calls open(); path() returns null before then.
     */
    private Path path;
    private OutputStream output;
    private Workbook workbook;
    private Worksheet sheet;
    /**
     * Next worksheet row to fill. It starts at 1 because row 0 holds the header, so a value of 1
     * at finish time means no order rows were written.
     */
    private int rowIndex = 1;
    /**
     * Set by close() and never cleared, so any write or finish after a cancel throws.
     */
    private boolean closed;

    /**
     * One order and the data it needs for a single spreadsheet row; customer may be null, and then
     * the customer columns stay blank.
     */
    record Row(Order order, Collection<OrderItem> items, Customer customer) {
    }

    OrderExportWorkbook(List<OrderExportField> fields, ZoneId zone, Locale locale,
        MessageSource messages) {
        this.fields = fields;
        this.zone = zone;
        this.locale = locale;
        this.messages = messages;
    }

    /**
     * If any step fails, the stream is closed and the temp file deleted before the error is
     * rethrown, so a failed open leaves no file behind.
     */
    private void open() throws IOException {
        path = Files.createTempFile("halo-order-export-", ".xlsx");
        OutputStream stream = null;
        try {
            stream = new LimitedOutputStream(Files.newOutputStream(path));
            output = stream;
            workbook = new Workbook(output, "Halo Pro", null);
            workbook.properties().setDescription("Order records exported in " + zone);
            sheet = workbook.newWorksheet("Orders");
            // Keeps the header row and the first column in view while scrolling.
            sheet.freezePane(1, 1);

            for (var column = 0; column < fields.size(); column++) {
                var field = fields.get(column);
                var label = messages.getMessage("ecommerce.orderExport.field." + field.name(),
                    null, locale);
                // Time columns get the zone in their label and more width, because date() renders
                // them in that zone with an offset.
                if (field.getGroup().equals("time")) {
                    label += " (" + zone + ")";
                }
                sheet.inlineString(0, column, label);
                sheet.width(column, field.getGroup().equals("time") ? 30 : 24);
            }
            // Bolds the header cells from column 0 to the last field column.
            sheet.range(0, 0, 0, fields.size() - 1).style().bold().set();
        } catch (Exception e) {
            if (stream != null) {
                stream.close();
            }
            Files.deleteIfExists(path);
            throw e;
        }
    }

    /**
     * Appends each staged row below the rows already written, then flushes so the worksheet does
     * not hold them in memory. Numbers are stored as numeric cells, and BigDecimal amounts get a
     * two-decimal format. A null value leaves the cell empty.
     */
    synchronized void write(List<Row> stagedRows) throws IOException {
        if (closed) {
            throw new IOException("Export was cancelled");
        }
        if (path == null) {
            open();
        }
        for (var exportRow : stagedRows) {
            for (var column = 0; column < fields.size(); column++) {
                var value = value(fields.get(column), exportRow);
                if (value instanceof Number number) {
                    sheet.value(rowIndex, column, number);
                    if (number instanceof BigDecimal) {
                        sheet.style(rowIndex, column).format("0.00").set();
                    }
                } else if (value != null) {
                    var text = value.toString();
                    // 32,767 characters is Excel's limit for text in one cell.
                    if (text.length() > 32_767) {
                        throw OrderExportService.error("cellTooLong",
                            "An exported cell exceeds the Excel text limit");
                    }
                    sheet.inlineString(rowIndex, column, text);
                }
            }
            rowIndex++;
        }
        sheet.flush();
    }

    /**
     * Closes the stream so the workbook is complete on disk, then reads the whole file, which is
     * at most MAX_BYTES. The empty check runs first, so an export that never wrote a row fails as
     * "empty" before the workbook, which might still be null, is used.
     */
    synchronized byte[] finish() throws IOException {
        if (closed) {
            throw new IOException("Export was cancelled");
        }
        if (rowIndex == 1) {
            throw OrderExportService.error("empty", "No matching orders");
        }
        workbook.finish();
        output.close();
        return Files.readAllBytes(path);
    }

    @Override
    public synchronized void close() {
        closed = true;
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            try {
                if (path != null) {
                    Files.deleteIfExists(path);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    Path path() {
        return path;
    }

    /**
     * Example for ITEM_QUANTITY: items with quantities 2, null and 3 sum to the long 5.
     * CUSTOMER_NAME and SHIPPING_NAME put the last name before the first name.
     */
    private Object value(OrderExportField field, Row exportRow) {
        var order = exportRow.order();
        var customer = exportRow.customer();
        var address = order.getShippingAddress();
        return switch (field) {
            case ORDER_CODE -> order.getOrderCode();
            case STATUS -> status("status", order.getStatus());
            case PAYMENT_STATUS -> status("payment", order.getPaymentStatus());
            case FULFILLMENT_STATUS -> status("fulfillment", order.getFulfillmentStatus());
            case REFUND_STATUS -> status("refund", order.getRefundStatus());
            case ITEM_SUMMARY -> exportRow.items().stream()
                .sorted(Comparator.comparing(OrderItem::getId))
                .map(OrderExportWorkbook::itemSummary).collect(Collectors.joining("; "));
            case ITEM_QUANTITY -> exportRow.items().stream().map(OrderItem::getQuantity)
                .filter(Objects::nonNull).mapToLong(Integer::longValue).sum();
            case PAYABLE_AMOUNT -> order.getPayableAmount();
            case PAID_AMOUNT -> order.getPaidAmount();
            case SUBTOTAL_AMOUNT -> order.getSubtotalAmount();
            case DISCOUNT_AMOUNT -> order.getDiscountAmount();
            case SHIPPING_AMOUNT -> order.getShippingAmount();
            case CREATED_AT -> date(order.getCreatedAt());
            case PAID_AT -> date(order.getPaidAt());
            case FULFILLED_AT -> date(order.getFulfilledAt());
            case CONFIRM_AT -> date(order.getConfirmAt());
            case UPDATED_AT -> date(order.getUpdatedAt());
            case CUSTOMER_ID -> Objects.toString(order.getCustomerId(), null);
            case USERNAME -> customer == null ? null : customer.getUserId();
            case CUSTOMER_NAME -> customer == null ? null
                : join(customer.getLastName(), customer.getFirstName());
            case CUSTOMER_EMAIL -> customer == null ? null : customer.getEmail();
            case CUSTOMER_PHONE -> customer == null ? null : customer.getPhone();
            case SHIPPING_NAME -> address == null ? null
                : join(address.getLastName(), address.getFirstName());
            case SHIPPING_PHONE -> address == null ? null : address.getContactPhone();
            case SHIPPING_REGION -> address == null ? null
                : join(address.getProvince(), address.getCity(), address.getDistrict());
            case SHIPPING_ADDRESS -> address == null ? null : address.getStreetAddress();
            case SHIPPING_POSTAL_CODE -> address == null ? null : address.getPostalCode();
            case CUSTOMER_NOTES -> order.getCustomerNotes();
        };
    }

    /**
     * Looks up a localized label under ecommerce.orderExport.<type>.<enum name>, for example the
     * key ecommerce.orderExport.payment.<name> for a payment status.
     */
    private String status(String type, Enum<?> value) {
        return value == null ? null
            : messages.getMessage("ecommerce.orderExport." + type + "." + value.name(), null,
                locale);
    }

    private String date(Instant value) {
        return value == null ? null
            : DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value.atZone(zone));
    }

    /**
     * Example: title "Shirt" with spec values "Red" and "L", quantity 2, gives "Shirt / Red / L ×
     * 2". Without spec values it gives "Shirt × 2".
     */
    private static String itemSummary(OrderItem item) {
        var snapshot = item.getProductVariantSnapshot();
        var specs = snapshot != null && snapshot.getSpecValues() != null
            ? snapshot.getSpecValues().stream().map(value -> value.getValue())
            .filter(Objects::nonNull).collect(Collectors.joining(" / ")) : "";
        return Objects.toString(item.getItemTitle(), "") + (specs.isEmpty() ? "" : " / " + specs)
            + " × " + item.getQuantity();
    }

    /**
     * Skips null and blank parts, so join("Smith", null, " ") gives "Smith", and all-blank input
     * gives an empty string.
     */
    private static String join(String... values) {
        return Arrays.stream(values).filter(Objects::nonNull)
            .filter(value -> !value.isBlank()).collect(Collectors.joining(" "));
    }

    /** Caps the spooled workbook file at {@link #MAX_BYTES}. */
    private static final class LimitedOutputStream extends FilterOutputStream {
        private long size;

        private LimitedOutputStream(OutputStream output) {
            super(output);
        }

        @Override
        public void write(int value) throws IOException {
            checkSize(1);
            out.write(value);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            checkSize(length);
            out.write(bytes, offset, length);
        }

        /**
         * Checks before anything is written, so a rejected chunk never reaches the file. Example:
         * with size at MAX_BYTES - 10, a 20-byte chunk throws and size stays the same.
         */
        private void checkSize(int length) {
            if (size + length > MAX_BYTES) {
                throw OrderExportService.error("tooLarge",
                    "Export exceeds 16 MiB. Choose fewer fields or orders");
            }
            size += length;
        }
    }
}
