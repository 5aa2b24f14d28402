/*
 * Stores each notifier's settings in the ConfigMap "notifier-<name>": the sender JSON under the
 * key "sender" and the receiver JSON under "receiver". Fetching is empty while nothing is saved.
 */
package run.halo.app.notification;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.utils.JsonUtils;

/**
 * Holds each notifier's sender and receiver settings side by side in one ConfigMap, so a single
 * fetch or update covers both sides.
 */
@Component
@RequiredArgsConstructor
public class DefaultNotifierConfigStore implements NotifierConfigStore {
    /**
     * The data keys inside that ConfigMap; fetch and save read the same constants, so settings
     * saved under an older key would no longer be found.
     */
    private static final String SENDER = "sender";
    private static final String RECEIVER = "receiver";

    private final ReactiveExtensionClient client;

    @Override
    public Mono<ObjectNode> fetchReceiverConfig(String notifierName) {
        return fetch(notifierName, RECEIVER);
    }

    @Override
    public Mono<ObjectNode> fetchSenderConfig(String notifierName) {
        return fetch(notifierName, SENDER);
    }

    @Override
    public Mono<Void> saveReceiverConfig(String notifierName, ObjectNode config) {
        return save(notifierName, RECEIVER, config);
    }

    @Override
    public Mono<Void> saveSenderConfig(String notifierName, ObjectNode config) {
        return save(notifierName, SENDER, config);
    }

    /**
     * Empty when the ConfigMap is missing, has no data map, or has no entry under the key, because
     * each mapNotNull turns a null into completion rather than an error.
     */
    private Mono<ObjectNode> fetch(String notifierName, String key) {
        return client.fetch(ConfigMap.class, configMapName(notifierName))
            .mapNotNull(ConfigMap::getData)
            .mapNotNull(data -> data.get(key))
            .map(json -> JsonUtils.jsonToObject(json, ObjectNode.class));
    }

    /**
     * Read, modify, write: an existing ConfigMap gets a copy of its data with only this key
     * replaced. For example, saving the sender of "sms" while "notifier-sms" holds only a receiver
     * leaves it holding both keys.
     */
    private Mono<Void> save(String notifierName, String key, ObjectNode config) {
        var name = configMapName(notifierName);
        return client.fetch(ConfigMap.class, name)
            .flatMap(configMap -> {
                // Copies into a HashMap so the put below works whatever map getData returns; a
                // null data map counts as empty.
                var data = new HashMap<>(configMap.getData() == null ? java.util.Map.of()
                    : configMap.getData());
                data.put(key, JsonUtils.objectToJson(config));
                configMap.setData(data);
                return client.update(configMap);
            })
            .switchIfEmpty(Mono.defer(() -> {
                var configMap = new ConfigMap();
                var metadata = new Metadata();
                metadata.setName(name);
                configMap.setMetadata(metadata);
                var data = new HashMap<String, String>();
                data.put(key, JsonUtils.objectToJson(config));
                configMap.setData(data);
                return client.create(configMap);
            }))
            .then();
    }

    /**
     * For example, "sms" gives "notifier-sms"; fetch, update and create all go through this one
     * name.
     */
    private static String configMapName(String notifierName) {
        return "notifier-" + notifierName;
    }
}
