/*
 * Runs DigitalResourceService against an in-memory H2 database. The first test creates, updates,
 * reads, lists and deletes resources tied to product variants, and checks that a resource held by
 * a customer cannot be deleted and that a missing one gives 404. The second test sends requests
 * that break the rules for name and type and expects a ServerWebInputException from both create
 * and update. Both tests share one database, so listAll is checked with contains rather than an
 * exact list.
 */
package run.halo.app.ecommerce.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebInputException;

import run.halo.app.ecommerce.entity.CustomerDigitalResource;
import run.halo.app.ecommerce.entity.DigitalResource.ResourceType;
import run.halo.app.ecommerce.exception.DeleteConstraintException;
import run.halo.app.ecommerce.model.DigitalResourceRequest;
import run.halo.app.ecommerce.model.DigitalResourceResponse;
import run.halo.app.ecommerce.repository.CustomerDigitalResourceRepository;

@SpringBootTest(properties = {
    "spring.r2dbc.url=r2dbc:h2:mem:///digital-resources;DB_CLOSE_DELAY=-1",
    "halo.work-dir=${java.io.tmpdir}/digital-resource-tests"})
class DigitalResourceServiceTests {

    @Autowired
    DigitalResourceService service;

    @Autowired
    CustomerDigitalResourceRepository customerResources;

    @Test
    void managesResourcesOfAVariant() {
        // The name "  Manual " is trimmed to "Manual" on create.
        var created = service.create(request(7L, "  Manual ", ResourceType.STATIC_URL,
            "https://example.com/manual.pdf", null)).block();
        assertThat(created.name()).isEqualTo("Manual");

        // Switching the type to ATTACHMENT with an attachment id and no URL is a valid change.
        var change = request(7L, "Archive", ResourceType.ATTACHMENT, null, "attachment-1");
        var updated = service.update(created.id(), change).block();
        // After the switch the stored URL is cleared, so a resource never carries both a URL and
        // an attachment.
        assertThat(updated.resourceUrl()).isNull();
        // getById returns the same response that update produced, so the update was stored in
        // full.
        assertThat(service.getById(created.id()).block()).isEqualTo(updated);
        var other = service.create(request(8L, "Key", ResourceType.ATTACHMENT, null, "a2")).block();
        // Only the first resource is on variant 7; the other one sits on variant 8.
        assertThat(service.listByProductVariantId(7L).map(DigitalResourceResponse::id)
            .collectList().block()).containsExactly(created.id());
        assertThat(service.listAll().map(DigitalResourceResponse::id).collectList().block())
            .contains(created.id(), other.id());

        // A resource that a customer holds stays.
        customerResources.save(CustomerDigitalResource.builder().customerId(1L)
            .publicId(UUID.randomUUID().toString()).digitalResourceId(other.id()).build()).block();
        // A CustomerDigitalResource row pointing at the resource blocks its deletion with
        // DeleteConstraintException.
        assertThatThrownBy(() -> service.delete(other.id()).block())
            .isInstanceOf(DeleteConstraintException.class);
        service.delete(created.id()).block();
        // getById completes empty for a deleted id, so block returns null rather than throwing.
        assertThat(service.getById(created.id()).block()).isNull();
        // Deleting or updating an id that no longer exists fails with 404.
        assertThatThrownBy(() -> service.delete(created.id()).block())
            .isInstanceOf(ResponseStatusException.class).hasMessageContaining("404");
        assertThatThrownBy(() -> service.update(created.id(), change).block())
            .isInstanceOf(ResponseStatusException.class).hasMessageContaining("404");
    }

    @Test
    void rejectsRequestsThatBreakTheTypeRules() {
        // The cases are a null request, a blank name, a missing type, STATIC_URL with a blank URL
        // and an attachment id set, and ATTACHMENT with a URL and no attachment id.
        var invalid = new DigitalResourceRequest[] {null,
            request(1L, " ", ResourceType.STATIC_URL, "https://example.com", null),
            request(1L, "No type", null, "https://example.com", null),
            request(1L, "Url", ResourceType.STATIC_URL, " ", "attachment-1"),
            request(1L, "Attachment", ResourceType.ATTACHMENT, "https://example.com", null)};
        for (var request : invalid) {
            assertThatThrownBy(() -> service.create(request).block())
                .isInstanceOf(ServerWebInputException.class);
        }
        // Update applies the same input check as create and rejects the ATTACHMENT request that
        // carries a URL.
        assertThatThrownBy(() -> service.update(1L, invalid[4]).block())
            .isInstanceOf(ServerWebInputException.class);
    }

    // Fills a request through its setters; any argument may be null or blank to test the checks.
    private static DigitalResourceRequest request(Long variantId, String name, ResourceType type,
        String url, String attachmentId) {
        var request = new DigitalResourceRequest();
        request.setProductVariantId(variantId);
        request.setName(name);
        request.setResourceType(type);
        request.setResourceUrl(url);
        request.setAttachmentId(attachmentId);
        return request;
    }
}
