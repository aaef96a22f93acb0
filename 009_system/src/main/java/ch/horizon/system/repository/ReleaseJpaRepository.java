/*
 * Release repository contract that adds findOneForUpdate. It returns the first release matching a
 * specification and write-locks it.
 */
package ch.horizon.system.repository;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.system.model.Release;

import java.util.Optional;

import org.springframework.data.jpa.domain.Specification;

public interface ReleaseJpaRepository extends BaseRepository<Release> {

	Optional<Release> findOneForUpdate(Specification<Release> spec);
}
