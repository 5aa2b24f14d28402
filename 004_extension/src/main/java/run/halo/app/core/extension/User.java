/*
 * A user account as an extension; the spec holds the profile and the phone number.
 */
package run.halo.app.core.extension;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@GVK(group = "", version = "v1alpha1", kind = "User", plural = "users", singular = "user")
public class User extends AbstractExtension {

    private UserSpec spec;

    @Data
    public static class UserSpec {

        private String displayName;

        private String avatar;

        private String email;

        private boolean emailVerified;

        private String phone;

        private Instant registeredAt;
    }
}
