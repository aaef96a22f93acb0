/*
 * Exposes the tax-context base repository as a Spring bean without extra queries.
 */
package ch.horizon.finance.repository.tax;

import org.springframework.stereotype.Repository;

@Repository
public interface TaxContextRepository extends TaxContextJpaRepository {
}
