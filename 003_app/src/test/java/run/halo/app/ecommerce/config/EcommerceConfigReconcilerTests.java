/*
 * Checks that a change to the "ecommerce" ConfigMap is merged over the "ecommerce-default" map,
 * announced as an EcommerceConfigChangedEvent, and written back with a checksum annotation and a
 * data snapshot. The test adds a listener to the running context that drops each event into a
 * blocking queue. It then creates and updates the maps and polls the queue with timeouts, because
 * events come from the reconciler, not from the calling thread. The listener is removed in a
 * finally block so it does not outlive the test.
 */
package run.halo.app.ecommerce.config;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.reactive.server.SecurityMockServerConfigurers.csrf;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.utils.SystemConfigUtils;

@SpringBootTest(properties = {
    "spring.r2dbc.url=r2dbc:h2:mem:///extension-api;DB_CLOSE_DELAY=-1",
    "halo.work-dir=${java.io.tmpdir}/extension-api-tests"})
@AutoConfigureWebTestClient
@WithMockUser(roles = "super-role")
class EcommerceConfigReconcilerTests {

    @Autowired
    ConfigurableApplicationContext context;

    @Autowired
    ReactiveExtensionClient client;

    @Autowired
    WebTestClient webClient;

    @Test
    void changedEcommerceConfigIsWrittenBackAndAnnounced() throws InterruptedException {
        // An unbounded blocking queue lets poll wait up to a timeout for an event and return null
        // when none came.
        var events = new LinkedBlockingQueue<EcommerceConfigChangedEvent>();
        ApplicationListener<EcommerceConfigChangedEvent> listener = events::add;
        // The listener joins the live application context, so it sees every
        // EcommerceConfigChangedEvent published while the test runs.
        context.addApplicationListener(listener);
        try {
            // The defaults map is created first so that the first event's old data is the defaults
            // alone; "notify" exists only here, which shows the merge keeps keys the override
            // leaves out.
            client.create(configMap("ecommerce-default",
                Map.of("shop", "{\"a\":0}", "notify", "{}"))).block();
            client.create(configMap("ecommerce", Map.of("shop", "{\"a\":1}"))).block();

            // Worked example: defaults {shop: a=0, notify: {}} plus override {shop: a=1} give new
            // data {shop: a=1, notify: {}}, with "shop" replaced and "notify" carried over.
            var created = events.poll(10, SECONDS);
            assertThat(created.getOldData()).isEqualTo(Map.of("shop", "{\"a\":0}", "notify", "{}"));
            assertThat(created.getNewData()).isEqualTo(Map.of("shop", "{\"a\":1}", "notify", "{}"));

            // The map is fetched after the event arrives, so the written-back annotation should
            // already be stored.
            var stored = client.fetch(ConfigMap.class, "ecommerce").block();
            assertThat(stored.getMetadata().getAnnotations())
                .containsKey(SystemConfigUtils.CHECKSUM_ANNO);
            // The snapshot holds only the override's own data, not the merged result.
            assertThat(SystemConfigUtils.getDataSnapshot(stored))
                .isEqualTo(Map.of("shop", "{\"a\":1}"));

            // The fetched object is reused with its stored metadata, so the PUT below replaces an
            // existing ConfigMap.
            stored.setData(Map.of("shop", "{\"a\":2}"));
            // The request passes the security filter chain as the class-level mock user, so a CSRF
            // token must be added for the PUT.
            webClient.mutateWith(csrf()).put().uri("/api/v1alpha1/configmaps/ecommerce")
                .bodyValue(stored)
                .exchange().expectStatus().isOk();
            var updated = events.poll(10, SECONDS);
            assertThat(updated.getOldData()).isEqualTo(Map.of("shop", "{\"a\":1}", "notify", "{}"));
            assertThat(updated.getNewData()).isEqualTo(Map.of("shop", "{\"a\":2}", "notify", "{}"));
            // Writing back the checksum and another ConfigMap's change announce nothing.
            client.create(configMap("other", Map.of("shop", "{}"))).block();
            // A 500 ms poll that returns null shows neither the checksum write-back nor the
            // unrelated map published an event.
            assertThat(events.poll(500, MILLISECONDS)).isNull();
        } finally {
            context.removeApplicationListener(listener);
        }
    }

    // Builds a ConfigMap carrying only a name and data, which is all the reconciler needs here.
    private static ConfigMap configMap(String name, Map<String, String> data) {
        var configMap = new ConfigMap();
        configMap.setMetadata(new Metadata());
        configMap.getMetadata().setName(name);
        configMap.setData(data);
        return configMap;
    }
}
