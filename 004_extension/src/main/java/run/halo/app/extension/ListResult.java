/*
 * One page of a list, as a response body and a template model. page is 1-based.
 */
package run.halo.app.extension;

import java.util.List;

import lombok.Data;

import org.springframework.data.domain.Page;

@Data
public class ListResult<T> {

    private int page;

    private int size;

    private long total;

    private List<T> items;

    private boolean hasNext;

    private boolean hasPrevious;

    private long totalPages;

    public ListResult(int page, int size, long total, List<T> items) {
        this.page = page;
        this.size = size;
        this.total = total;
        this.items = items;
        // totalPages is a ceiling division, so total 25 with size 10 gives (25 + 9) / 10 = 3; a
        // size of 0 or less counts all items as one page, or zero pages when total is 0.
        this.totalPages = size > 0 ? (total + size - 1) / size : (total > 0 ? 1 : 0);
        this.hasPrevious = page > 1;
        // hasNext is false on the last page, such as page 3 of 3, and for a page of 0 or less.
        this.hasNext = page > 0 && page < totalPages;
    }

    public static <T> ListResult<T> fromPage(Page<T> page) {
        // Spring's Page numbers pages from 0, so adding 1 keeps page 1-based here.
        return new ListResult<>(page.getNumber() + 1, page.getSize(), page.getTotalElements(),
            page.getContent());
    }
}
