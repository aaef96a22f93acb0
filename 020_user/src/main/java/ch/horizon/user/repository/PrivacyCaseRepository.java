/*
 * Empty extension of the privacy case JPA contract, adding no methods.
 */
package ch.horizon.user.repository;

public interface PrivacyCaseRepository extends PrivacyCaseJpaRepository {
}
