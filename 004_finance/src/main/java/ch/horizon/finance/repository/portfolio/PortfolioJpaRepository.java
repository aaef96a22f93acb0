package ch.horizon.finance.repository.portfolio;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.model.portfolio.Portfolio;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

/**
 * Repository interface for accessing and managing {@link Portfolio} entities.
 * This interface extends {@link BaseRepository} to provide basic CRUD operations for the {@code Portfolio} entity,
 * and additionally provides a specialized method for slice-based pagination ordered by the latest valuation date.
 */
public interface PortfolioJpaRepository extends BaseRepository<Portfolio> {

    /**
     * Returns portfolios matching the specification, ordered by latest snapshot date in the given
     * direction, with portfolios lacking snapshots last. An unpaged request returns every match in
     * one slice.
     */
    Slice<Portfolio> findAllByLatestValuationDate(Specification<Portfolio> specification, Pageable pageable, Sort.Direction direction);
}
