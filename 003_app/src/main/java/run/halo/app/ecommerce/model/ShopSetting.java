/*
 * Holds the shop-wide settings stored under the "shop" group: contact entries, an optional inquiry
 * redirect URL, the shop pages switch and three feature flags. `defaultSetting` builds the
 * baseline values.
 * `toUcResponse` copies a stored setting and replaces every possibly-null flag with a concrete
 * boolean. Guest checkout ends up on only when it was explicitly true. The subscription menu and
 * the related-products fallback end up on unless they were explicitly false.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ShopSetting {

    @Schema(description = "是否开启商城前台页面。默认开启，关闭后商城页面返回 404。")
    private Boolean enabled;

    @Schema(description = "联系方式")
    private ContactInformation[] contacts;

    @Schema(description =  "询价商品跳转链接，为空时使用 contacts 展示联系方式")
    private @Nullable String inquiryRedirectUrl;

    /**
     * Boxed so an unset value stays null and can be told apart from false; `toUcResponse` resolves
     * that null into a default.
     */
    @Schema(description = "是否允许未登录顾客在主题端结账。默认关闭。")
    private Boolean guestCheckoutEnabled;

    @Schema(description = "是否显示个人中心订阅菜单。默认开启，关闭后不影响已有订阅。")
    private Boolean subscriptionMenuEnabled;

    @Schema(description = "商品未设置相关商品时，是否自动展示同类目商品。默认开启。")
    private Boolean relatedProductsFallbackEnabled;

    @Data
    @NoArgsConstructor
    private static class ContactInformation {
        @Schema(description = "联系信息标签", requiredMode = Schema.RequiredMode.REQUIRED)
        private String label;
        private String icon;
        @Schema(description = "联系信息类型", requiredMode = Schema.RequiredMode.REQUIRED)
        private ContactType type;
        private String linkLabel;
        private String linkUrl;
        private String image;
        private String imageHref;
        private String help;
    }

    private enum ContactType {
        LINK,
        IMAGE
    }

    /**
     * `inquiryRedirectUrl` is left null, and the contacts array is empty rather than null.
     */
    public static ShopSetting defaultSetting() {
        return ShopSetting.builder()
            .contacts(new ContactInformation[0])
            .guestCheckoutEnabled(false)
            .subscriptionMenuEnabled(true)
            .relatedProductsFallbackEnabled(true)
            .build();
    }

    public static final String GROUP = "shop";

    /**
     * For example, a stored setting with every flag null yields guest checkout false, subscription
     * menu true and fallback true. The contacts array is passed through as the same reference, not
     * copied.
     */
    public static ShopSetting toUcResponse(ShopSetting setting) {
        return ShopSetting.builder()
            .contacts(setting.getContacts())
            .inquiryRedirectUrl(setting.getInquiryRedirectUrl())
            .guestCheckoutEnabled(Boolean.TRUE.equals(setting.getGuestCheckoutEnabled()))
            .subscriptionMenuEnabled(!Boolean.FALSE.equals(setting.getSubscriptionMenuEnabled()))
            .relatedProductsFallbackEnabled(
                !Boolean.FALSE.equals(setting.getRelatedProductsFallbackEnabled())
            )
            .build();
    }
}
