/*
 * Reconciles the single ConfigMap named "ecommerce": when its data checksum changes it writes back
 * the new checksum and data snapshot, then publishes an EcommerceConfigChangedEvent holding the
 * previous and current data. setupWith restricts both startup sync and add, update and delete
 * events to that name, and reconcile asserts it. When an "ecommerce-default" ConfigMap exists,
 * both sides of the event are merged with its data first.
 */
package run.halo.app.ecommerce.config;

import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionMatcher;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.extension.index.query.Queries;
import run.halo.app.infra.utils.SystemConfigUtils;

/**
 * 电商插件配置重载器。
 */
@Slf4j
@Component
@AllArgsConstructor
class EcommerceConfigReconciler implements Reconciler<Reconciler.Request> {

    private static final String ECOMMERCE_CONFIG = "ecommerce";
    private static final String ECOMMERCE_CONFIG_DEFAULT = "ecommerce-default";

    private final ExtensionClient client;

    private final ApplicationEventPublisher eventPublisher;

    @Override
    public Result reconcile(Request request) {
        // Any other request name fails with IllegalStateException rather than being silently
        // ignored.
        Assert.state(Objects.equals(ECOMMERCE_CONFIG, request.name()),
            "Only ecommerce config reconciler is supported to reconcile ecommerce config.");

        // A missing ConfigMap is a no-op: nothing is updated and no event is published.
        client.fetch(ConfigMap.class, request.name()).ifPresent(configMap -> {
            // A ConfigMap being deleted is only logged; no checksum update and no event follow.
            if (ExtensionUtil.isDeleted(configMap)) {
                log.warn("Ecommerce config was attempted to be deleted");
                return;
            }
            // The snapshot is read before populateChecksum and updateDataSnapshot modify the
            // ConfigMap, so it still holds the previous data for the event's old side.
            var dataSnapshot = SystemConfigUtils.getDataSnapshot(configMap);
            if (SystemConfigUtils.populateChecksum(configMap)) {
                SystemConfigUtils.updateDataSnapshot(configMap);
                // The new checksum and snapshot are persisted before the event is published.
                client.update(configMap);
                log.info("Ecommerce config has been detected as changed");
                eventPublisher.publishEvent(computeChangedEvent(configMap, dataSnapshot));
            }
        });
        return null;
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // One matcher serves add, update and delete events, so changes to other ConfigMaps never
        // reach reconcile.
        var matcher = (ExtensionMatcher) extension -> Objects.equals(
            extension.getMetadata().getName(), ECOMMERCE_CONFIG);
        // Startup sync lists only ConfigMaps whose metadata.name equals "ecommerce", matching the
        // event matchers.
        return builder
            .extension(new ConfigMap())
            .syncAllOnStart(true)
            .syncAllListOptions(ListOptions.builder()
                .fieldQuery(Queries.equal("metadata.name", ECOMMERCE_CONFIG))
                .build()
            )
            .onAddMatcher(matcher)
            .onUpdateMatcher(matcher)
            .onDeleteMatcher(matcher)
            .build();
    }

    private EcommerceConfigChangedEvent computeChangedEvent(ConfigMap configMap,
        @Nullable Map<String, String> oldData) {
        return client.fetch(ConfigMap.class, ECOMMERCE_CONFIG_DEFAULT)
            .map(defaultConfigMap -> {
                // A default ConfigMap with null data is treated as an empty map.
                var defaultData = Objects.requireNonNullElse(defaultConfigMap.getData(), Map.<String, String>of());
                // Old and new data are both merged with the same default data, so the event
                // compares them on the same footing.
                var mergedOldData = SystemConfigUtils.mergeMap(defaultData,
                    Objects.requireNonNullElse(oldData, Map.of()));
                var mergedNewData = SystemConfigUtils.mergeMap(defaultData,
                    Objects.requireNonNullElse(configMap.getData(), Map.of()));
                return new EcommerceConfigChangedEvent(this, mergedOldData, mergedNewData);
            })
            .orElseGet(() -> new EcommerceConfigChangedEvent(this, oldData,
                Objects.requireNonNullElse(configMap.getData(), Map.of())));
    }
}
