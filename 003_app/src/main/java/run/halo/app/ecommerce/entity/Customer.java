/*
 * A customer of the shop: a signed-in user (USER, whose userId is the username) or a guest (GUEST,
 * known by the email address), with contact details, a console note and a status.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * 客户实体：登录用户（USER，userId 为用户名）或游客（GUEST，以邮箱识别）。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("customers")
public class Customer {

    @Id
    private Long id;

    /**
     * 关联的 Halo 用户名；游客为空。
     */
    private String userId;

    private String email;

    private String firstName;

    private String lastName;

    private String phone;

    private String avatar;

    /**
     * 运营备注。
     */
    private String note;

    private Boolean acceptsMarketing;

    private CustomerStatus status;

    private CustomerType type;

    private Instant lastSeenAt;

    private Instant createdAt;

    private Instant updatedAt;

    public enum CustomerStatus {
        ACTIVE,
        BLOCKED
    }

    public enum CustomerType {
        GUEST,
        USER
    }
}
