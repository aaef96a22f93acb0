/*
 * Empty extension of the legal acceptance JPA contract, adding no methods.
 */
package ch.horizon.user.repository;

public interface LegalAcceptanceRepository extends LegalAcceptanceJpaRepository {
}
