/*
 * Lists every region libphonenumber supports with a localized name, a "+" calling code and whether
 * SMS may be sent there. That flag comes from the stored default SMS notifier settings, which
 * regions reads and validates once per request. The list is sorted with CN first and the rest
 * ordered by a locale-aware collator. regionName supplies the names, overriding four regions with
 * fixed wording per language.
 */
package run.halo.app.sms.endpoint;

import static java.util.Comparator.comparing;
import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.notification.NotifierConfigStore;
import run.halo.app.sms.SmsConfigStore;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.utils.SmsUtils;

@Component
@RequiredArgsConstructor
public class SmsRegionsEndpoint implements CustomEndpoint {
    /**
     * Each list is indexed by regionName: 0 for other languages, 1 for Spanish, 2 for Chinese, 3
     * for Chinese in traditional script. Every list must therefore keep four entries in this
     * order.
     */
    private static final Map<String, List<String>> CHINA_REGION_NAMES = Map.of(
        "CN", List.of("China mainland", "China continental", "中国大陆", "中國大陸"),
        "HK", List.of("Hong Kong, China", "Hong Kong (China)", "中国香港", "中國香港"),
        "MO", List.of("Macao, China", "Macao (China)", "中国澳门", "中國澳門"),
        "TW", List.of("Taiwan, China", "Taiwán (China)", "中国台湾", "中國台灣")
    );

    /**
     * Supplies the sender settings stored under "default-sms-notifier", read fresh on every call
     * to regions.
     */
    private final NotifierConfigStore configStore;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        var tag = "api.halo.run/v1alpha1/Sms";
        return SpringdocRouteBuilder.route()
            .GET("sms/regions", this::listRegions,
                builder -> builder.operationId("ListSmsRegions")
                    .description("List regions that can receive SMS messages.")
                    .tag(tag)
                    .response(responseBuilder().implementationArray(Region.class)))
            .build();
    }

    private Mono<ServerResponse> listRegions(ServerRequest request) {
        return regions(SmsUtils.getLocale(request.exchange()))
            .flatMap(regions -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(regions));
    }

    Mono<List<Region>> regions(Locale locale) {
        // A null locale falls back to English for both the display names and the collator.
        var displayLocale = locale == null ? Locale.ENGLISH : locale;
        return configStore.fetchSenderConfig("default-sms-notifier")
            // With no settings saved yet, only CN is enabled.
            .defaultIfEmpty(JsonUtils.DEFAULT_JSON_MAPPER.createObjectNode())
            .map(node -> {
                var config = JsonUtils.DEFAULT_JSON_MAPPER.convertValue(node, SmsProperties.class);
                var international = config.getInternational();
                boolean valid;
                // Only a ServerWebInputException from validate marks the settings as unconfigured.
                // Any other exception escapes the map and fails the response.
                try {
                    SmsConfigStore.validate(config);
                    valid = true;
                } catch (ServerWebInputException e) {
                    valid = false;
                }
                // valid is assigned in two branches and so is not effectively final; this copy
                // lets the lambda below read it.
                var configured = valid;
                // A non-CN region is enabled only if every condition holds. For example, with
                // valid settings enabled and international enabled with a provider and allowed
                // regions [US], only CN and US come out enabled. With international null, only CN
                // does. The sort key is false for CN, so CN sorts first.
                var util = PhoneNumberUtil.getInstance();
                // CN is always enabled; other regions need a valid international setup
                return util.getSupportedRegions().stream()
                    .map(region -> new Region(region, regionName(region, displayLocale),
                        "+" + util.getCountryCodeForRegion(region),
                        "CN".equals(region)
                            || configured && config.isEnable() && international != null
                            && international.isEnable() && international.getProvider() != null
                            && international.getAllowedRegions() != null
                            && international.getAllowedRegions().contains(region)))
                    .sorted(comparing((Region region) -> !"CN".equals(region.code()))
                        .thenComparing(Region::name,
                            Collator.getInstance(displayLocale)))
                    .toList();
            });
    }

    /**
     * Regions outside the map get the JDK display name of a region-only locale, rendered in the
     * requested language.
     */
    private static String regionName(String region, Locale locale) {
        var names = CHINA_REGION_NAMES.get(region);
        if (names == null) {
            return new Locale.Builder().setRegion(region).build().getDisplayCountry(locale);
        }
        return switch (locale.getLanguage()) {
            case "es" -> names.get(1);
            case "zh" -> {
                // zh-TW has no script and country TW, so it picks index 3. zh-Hant-CN picks 3 from
                // its script, and zh-Hans-HK picks 2 because its script is set.
                var traditional = "Hant".equals(locale.getScript())
                    || locale.getScript().isEmpty()
                        && List.of("TW", "HK", "MO").contains(locale.getCountry());
                yield names.get(traditional ? 3 : 2);
            }
            default -> names.get(0);
        };
    }

    @Override
    public GroupVersion groupVersion() {
        // Places the regions route under api.halo.run/v1alpha1.
        return GroupVersion.parseAPIVersion("api.halo.run/v1alpha1");
    }

    /**
     * code is the libphonenumber region code, and callingCode is "+" followed by its country code,
     * e.g. "+86" for CN.
     */
    public record Region(String code, String name, String callingCode, boolean enabled) {
    }
}
