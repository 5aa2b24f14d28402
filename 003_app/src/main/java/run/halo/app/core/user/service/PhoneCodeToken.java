/*
 * A sent phone code kept under the hash of its token, with the phone, the owning user and the
 * expiry.
 */
package run.halo.app.core.user.service;

import java.time.Instant;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Table("phone_code_tokens")
public class PhoneCodeToken {
    @Id
    private Long id;

    private String tokenHash;

    private String code;

    private String phone;

    private String username;

    private Instant expiresAt;
}
