/*
 * Empty extension of the verification token JPA contract, adding no methods.
 */
package ch.horizon.user.repository;

public interface VerificationTokenRepository extends VerificationTokenJpaRepository {
}
