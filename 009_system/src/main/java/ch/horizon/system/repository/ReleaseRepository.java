/*
 * Repository type for releases. It adds nothing to ReleaseJpaRepository.
 */
package ch.horizon.system.repository;

public interface ReleaseRepository extends ReleaseJpaRepository {
}
