/*
 * Asks the search index to add the documents, replacing those with the same id.
 */
package run.halo.app.search.event;

import java.util.List;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

import run.halo.app.search.HaloDocument;

@Getter
public class HaloDocumentAddRequestEvent extends ApplicationEvent {

    private final List<HaloDocument> documents;

    public HaloDocumentAddRequestEvent(Object source, List<HaloDocument> documents) {
        super(source);
        this.documents = documents;
    }
}
