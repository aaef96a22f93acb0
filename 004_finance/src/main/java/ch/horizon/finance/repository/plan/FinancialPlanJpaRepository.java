package ch.horizon.finance.repository.plan;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.dto.consulting.ConsultingCaseOverview;
import ch.horizon.finance.model.plan.FinancialPlan;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;

/**
 * Represents a repository interface for managing and interacting with `FinancialPlan` entities.
 * Extends the {@link BaseRepository} interface, providing additional methods for handling
 * financial plan data.
 *
 */
public interface FinancialPlanJpaRepository extends BaseRepository<FinancialPlan> {

    /**
     * Retrieves a paginated list of {@link ConsultingCaseOverview} objects for all
     * {@link FinancialPlan} records, filtered by the given specification.
     *
     * @param specification The criteria used to filter the financial plans.
     * @param pageable A pagination instruction holding page size, offset and sorting.
     * @return A list of ConsultingCaseOverview objects representing case overviews matching the given criteria.
     */
    List<ConsultingCaseOverview> findCaseOverviews(Specification<FinancialPlan> specification, Pageable pageable);
}
