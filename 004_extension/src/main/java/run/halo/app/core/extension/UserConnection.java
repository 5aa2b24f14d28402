/*
 * Links a user account to an account at an outside sign-in provider (such as a WeChat mini
 * program openId), so a sign-in through that provider finds the user.
 */
package run.halo.app.core.extension;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@GVK(group = "", version = "v1alpha1", kind = "UserConnection", plural = "userconnections",
    singular = "userconnection")
public class UserConnection extends AbstractExtension {

    private UserConnectionSpec spec;

    @Data
    public static class UserConnectionSpec {

        /**
         * The provider, e.g. {@code weixin-mp}.
         */
        private String registrationId;

        /**
         * The account's id at the provider, e.g. the openId.
         */
        private String providerUserId;

        private String username;
    }
}
