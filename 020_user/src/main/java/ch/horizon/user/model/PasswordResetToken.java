/*
 * JPA entity for one pending password reset, tied to one user and valid until expiryDate.
 * UserServiceTest shows a token works once and cannot be used again after a successful reset.
 */
package ch.horizon.user.model;

import ch.horizon.core.data.base.model.BaseEntityAudit;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * Password reset token of a user. Only its digest (PasswordResetTokenDigest) is stored.
 */
@Entity
@Table(name = "password_reset_token")
@Getter
@Setter
public class PasswordResetToken extends BaseEntityAudit {

    /**
     * Holds the hex SHA-256 digest, 64 characters long; the unique constraint means a lookup by
     * digest finds at most one row.
     */
    @Column(nullable = false, unique = true)
    private String token;

    /**
     * optional = false and a non-null join column mean every token has a user;
     * RegistrationServiceTest shows that deleting the user or his tenant removes his tokens.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "user_id", nullable = false)
    private User user;

    @Column(nullable = false)
    private LocalDateTime expiryDate;

    public String getLabel() {
        return "PasswordResetToken " + getId();
    }
}
