/*
 * Empty extension of the password reset token JPA contract, adding nothing.
 */
package ch.horizon.user.repository;

public interface PasswordResetTokenRepository extends PasswordResetTokenJpaRepository {
}
