/*
 * Reads one group of the system settings: the JSON stored under the group's key in the ConfigMap
 * "system".
 */
package run.halo.app.infra;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.utils.JsonUtils;

@Component
@RequiredArgsConstructor
public class SystemConfigFetcher {

    private final ReactiveExtensionClient client;

    /**
     * Empty when the ConfigMap, its data or the group is missing.
     */
    public <T> Mono<T> fetch(String group, Class<T> type) {
        return client.fetch(ConfigMap.class, SystemSetting.SYSTEM_CONFIG)
            .mapNotNull(ConfigMap::getData)
            .mapNotNull(data -> data.get(group))
            .filter(StringUtils::hasText)
            .map(json -> JsonUtils.jsonToObject(json, type));
    }
}
