package run.halo.app.search.event;

import java.util.List;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * Asks the search index to remove the documents with these ids.
 */
@Getter
public class HaloDocumentDeleteRequestEvent extends ApplicationEvent {

    private final List<String> docIds;

    public HaloDocumentDeleteRequestEvent(Object source, List<String> docIds) {
        super(source);
        this.docIds = docIds;
    }
}
