/*
 * Empty extension of the recovery code JPA contract, adding no methods.
 */
package ch.horizon.user.repository;

public interface UserTwoFactorRecoveryCodeRepository extends UserTwoFactorRecoveryCodeJpaRepository {
}
