/*
 * Plugs the portfolio repository and specifications into the generic audited base service, so its
 * inherited find and save operations work on Portfolio. It adds one lookup that loads a portfolio
 * by id, with its personas fetched, and fails loudly instead of returning empty. The snapshot
 * service relies on this lookup before every write.
 */
package ch.horizon.finance.service.portfolio;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.finance.domain.portfolio.PortfolioSearch;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.repository.portfolio.PortfolioRepository;
import ch.horizon.finance.specification.portfolio.PortfolioSpecifications;
import ch.horizon.user.model.User;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PortfolioReferenceService extends BaseEntityAuditSecurityService<User, Portfolio, PortfolioSearch> {

    private final PortfolioRepository repository;
    private final PortfolioSpecifications specifications;

    public PortfolioReferenceService(PortfolioRepository repository, PortfolioSpecifications specifications, TenantProvider tenantProvider) {
        super(tenantProvider);
        this.repository = repository;
        this.specifications = specifications;
    }

    @Override
    protected BaseRepository<Portfolio> getBaseRepository() {
        return repository;
    }

    @Override
    protected BaseSpecifications<Portfolio, PortfolioSearch> getBaseSpecifications() {
        return specifications;
    }

    @Transactional(readOnly = true)
    public Portfolio requireCurrentTenantPortfolio(Long portfolioId) {
        if (portfolioId == null) {
            throw new IllegalArgumentException("Portfolio is required");
        }
        PortfolioSearch search = new PortfolioSearch();
        search.setId(portfolioId);
        search.setFetchPersonas(true);
        return findOneBy(search).orElseThrow(() -> new IllegalArgumentException("Portfolio not found"));
    }
}
