/*
 * A user account as an extension; the spec holds the profile, the phone number, the encoded
 * password and the role names.
 */
package run.halo.app.core.extension;

import java.time.Instant;
import java.util.Set;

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

        /**
         * Encoded with the application's PasswordEncoder (e.g. {@code {bcrypt}...}); null for
         * users who cannot sign in with a password.
         */
        private String password;

        /**
         * Role names; each gives the authority {@code ROLE_<name>}.
         */
        private Set<String> roles;
    }
}
