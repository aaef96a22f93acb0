/*
 * JPA entity for one two-factor recovery code of a user, kept as a hash. TwoFactorServiceTest
 * shows a code is accepted once, even when typed in lowercase, and refused after that.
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
 * Single-use two-factor recovery code. Only the hash is stored; usedAt is set once it was used.
 */
@Entity
@Table(name = "user_two_factor_recovery_code")
@Getter
@Setter
public class UserTwoFactorRecoveryCode extends BaseEntityAudit {

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "user_id", nullable = false)
    private User user;

    /**
     * Not unique, so the same hash may appear for different users; a lookup has to go through the
     * user.
     */
    @Column(nullable = false)
    private String codeHash;

    /**
     * Null means the code is still available; once set, the code no longer logs in.
     */
    private LocalDateTime usedAt;

    public String getLabel() {
        return "UserTwoFactorRecoveryCode " + getId();
    }
}
