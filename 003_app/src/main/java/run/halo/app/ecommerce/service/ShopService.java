/*
 * Reads the shop settings, the JSON under the "shop" key of the ConfigMap "ecommerce", and closes
 * the shop's theme routes while those settings switch the shop off.
 */
package run.halo.app.ecommerce.service;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.HandlerFilterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ShopSetting;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.exception.NotFoundException;
import run.halo.app.infra.utils.JsonUtils;

@Service
@RequiredArgsConstructor
public class ShopService {

    static final String ECOMMERCE_CONFIG = "ecommerce";

    private final ReactiveExtensionClient client;

    /**
     * Empty when the ConfigMap or its shop group is missing.
     */
    public Mono<ShopSetting> getShopConfig() {
        return client.fetch(ConfigMap.class, ECOMMERCE_CONFIG)
            .mapNotNull(ConfigMap::getData)
            .mapNotNull(data -> data.get(ShopSetting.GROUP))
            .filter(StringUtils::hasText)
            .map(json -> JsonUtils.jsonToObject(json, ShopSetting.class));
    }

    /**
     * Answers 404 while the shop is explicitly disabled; missing settings leave it open.
     */
    public HandlerFilterFunction<ServerResponse, ServerResponse> shopDisabledFilter() {
        return (request, next) -> getShopConfig()
            .map(setting -> Boolean.FALSE.equals(setting.getEnabled()))
            .defaultIfEmpty(false)
            .flatMap(disabled -> disabled
                ? Mono.error(new NotFoundException("problemDetail.ecommerce.shop.disabled", null,
                    "Shop is disabled"))
                : next.handle(request));
    }
}
