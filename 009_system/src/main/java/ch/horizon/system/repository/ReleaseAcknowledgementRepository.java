/*
 * Spring repository bean type for release acknowledgements. It adds no methods.
 */
package ch.horizon.system.repository;

import org.springframework.stereotype.Repository;

@Repository
public interface ReleaseAcknowledgementRepository extends ReleaseAcknowledgementJpaRepository {
}
