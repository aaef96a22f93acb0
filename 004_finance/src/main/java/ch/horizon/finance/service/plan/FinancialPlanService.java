/*
 * Gives access to financial plans through the shared audited, tenant-aware entity service and adds
 * a read-only, paged query for consulting case overviews. The repository and specifications are
 * handed to the base service through the two getters.
 */
package ch.horizon.finance.service.plan;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.finance.domain.plan.FinancialPlanSearch;
import ch.horizon.finance.dto.consulting.ConsultingCaseOverview;
import ch.horizon.finance.model.plan.FinancialPlan;
import ch.horizon.finance.repository.plan.FinancialPlanRepository;
import ch.horizon.finance.specification.plan.FinancialPlanSpecifications;
import ch.horizon.user.model.User;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FinancialPlanService extends BaseEntityAuditSecurityService<User, FinancialPlan, FinancialPlanSearch> {

    private final FinancialPlanRepository repository;
    private final FinancialPlanSpecifications specifications;

    public FinancialPlanService(FinancialPlanRepository repository,
                                    FinancialPlanSpecifications specifications,
                                    TenantProvider tenantProvider) {

        super(tenantProvider);

        this.repository = repository;
        this.specifications = specifications;
    }

    /**
     * The search becomes a specification with the base tenant filter added. It is then passed with
     * the page request to the repository's overview query, which returns case overview rows rather
     * than plan entities. All of this runs inside a read-only transaction.
     */
    @Transactional(readOnly = true)
    public List<ConsultingCaseOverview> findCaseOverviews(FinancialPlanSearch search, Pageable pageable) {
        return repository.findCaseOverviews(addTenantFilterToSpecification(bySearch(search)), pageable);
    }

    @Override
    protected BaseRepository<FinancialPlan> getBaseRepository() {
        return repository;
    }

    @Override
    protected BaseSpecifications<FinancialPlan, FinancialPlanSearch> getBaseSpecifications() {
        return specifications;
    }
}
