/*
 * Validates and stores a portfolio's asset allocation entries, either one entry at a time through
 * saveEntity or as a whole map through replaceCustomerAllocation. Both paths check that the
 * portfolio belongs to the current tenant through portfolioReferenceService. Both accept only
 * customer exposure classes with percentages from 0 to 100 and at most two decimals, and both
 * reject a portfolio total above 100. The replacement path updates, deletes or creates entries to
 * match the map, and runs inside an ALLOCATION_COMPLETED observation when the total is exactly
 * 100. Persistence goes through the base service, which gets its repository and specifications
 * from the two overridden getters.
 */
package ch.horizon.finance.service.portfolio;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.portfolio.AssetAllocationEntrySearch;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.portfolio.AssetAllocationEntry;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.repository.portfolio.AssetAllocationEntryRepository;
import ch.horizon.finance.specification.portfolio.AssetAllocationEntrySpecifications;
import ch.horizon.user.model.User;

import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AssetAllocationEntryService
        extends BaseEntityAuditSecurityService<User, AssetAllocationEntry, AssetAllocationEntrySearch> {

    private final AssetAllocationEntryRepository repository;
    private final AssetAllocationEntrySpecifications specifications;
    private final PortfolioReferenceService portfolioReferenceService;
    /**
     * Used only to wrap a replacement whose total reaches exactly 100 percent.
     */
    private final PortfolioCustomerObservationService observations;

    public AssetAllocationEntryService(
            AssetAllocationEntryRepository repository,
            AssetAllocationEntrySpecifications specifications,
            TenantProvider tenantProvider,
            PortfolioReferenceService portfolioReferenceService,
            PortfolioCustomerObservationService observations) {
        super(tenantProvider);
        this.repository = repository;
        this.specifications = specifications;
        this.portfolioReferenceService = portfolioReferenceService;
        this.observations = observations;
    }

    @Override
    protected BaseRepository<AssetAllocationEntry> getBaseRepository() {
        return repository;
    }

    @Override
    protected BaseSpecifications<AssetAllocationEntry, AssetAllocationEntrySearch> getBaseSpecifications() {
        return specifications;
    }

    /**
     * Saves a single entry after validation, a uniqueness check and a total check, all done inside
     * one transaction.
     */
    @Override
    @Transactional
    public void saveEntity(AssetAllocationEntry entity) {
        DemoAccess.checkWriteAllowed();
        // validateEntry also swaps in the tenant-checked portfolio, so the portfolio id read below
        // is known to be non-null.
        validateEntry(entity);

        AssetAllocationEntrySearch search = new AssetAllocationEntrySearch();
        search.setPortfolioId(entity.getPortfolio().getId());
        List<AssetAllocationEntry> existingEntries = findAllEntities(search);
        // The entry's own id is excluded so that updating an entry does not clash with itself; a
        // new entry has a null id, so any stored entry of the same class counts as a duplicate.
        boolean duplicate = existingEntries.stream()
                .anyMatch(existing -> existing.getAssetClass() == entity.getAssetClass()
                        && !Objects.equals(existing.getId(), entity.getId()));
        if (duplicate) {
            throw new IllegalArgumentException("Asset class must be unique per portfolio");
        }

        // The sum starts from the entity's own percentage and adds the other stored
        // customer-exposure entries, skipping the stored copy of this entry. Example: stored 60
        // and 30, updating the 30 entry to 45 gives 45 + 60 = 105, which is rejected.
        BigDecimal supportedTotal = existingEntries.stream()
                .filter(existing -> !Objects.equals(existing.getId(), entity.getId()))
                .filter(existing -> existing.getAssetClass() != null
                        && existing.getAssetClass().isCustomerExposureClass())
                .map(AssetAllocationEntry::getPercentage)
                .filter(Objects::nonNull)
                .reduce(entity.getPercentage(), BigDecimal::add);
        if (supportedTotal.compareTo(BigDecimal.valueOf(100)) > 0) {
            throw new IllegalArgumentException("Allocation total must not exceed 100 percent");
        }
        // Persisting happens only after both checks pass.
        super.saveEntity(entity);
    }

    @Transactional
    public void replaceCustomerAllocation(Long portfolioId, Map<AssetClass, BigDecimal> percentages) {
        DemoAccess.checkWriteAllowed();
        if (portfolioId == null) {
            throw new IllegalArgumentException("Portfolio is required");
        }
        final Portfolio validatedPortfolio = portfolioReferenceService.requireCurrentTenantPortfolio(portfolioId);
        // A null map is treated as empty, which deletes every existing entry for the portfolio.
        final Map<AssetClass, BigDecimal> safePercentages = new EnumMap<>(AssetClass.class);
        if (percentages != null) {
            safePercentages.putAll(percentages);
        }
        BigDecimal total = BigDecimal.ZERO;
        for (Map.Entry<AssetClass, BigDecimal> entry : safePercentages.entrySet()) {
            if (entry.getKey() == null || !entry.getKey().isCustomerExposureClass()) {
                throw new IllegalArgumentException("Unsupported customer asset class");
            }
            BigDecimal percentage = entry.getValue();
            if (percentage == null || percentage.signum() < 0
                    || percentage.compareTo(BigDecimal.valueOf(100)) > 0
                    || percentage.scale() > 2) {
                throw new IllegalArgumentException(
                        "Percentage must be between 0 and 100 with at most two decimals");
            }
            // Zero values are allowed and add nothing, but they still pass validation.
            total = total.add(percentage);
        }
        if (total.compareTo(BigDecimal.valueOf(100)) > 0) {
            throw new IllegalArgumentException("Allocation total must not exceed 100 percent");
        }
        // The writes are deferred into a Runnable so that the same steps can run either inside the
        // observation or directly.
        Runnable replace = () -> {
            AssetAllocationEntrySearch search = new AssetAllocationEntrySearch();
            search.setPortfolioId(validatedPortfolio.getId());
            Set<AssetClass> retainedAssetClasses = EnumSet.noneOf(AssetClass.class);
            findAllEntities(search).forEach(existing -> {
                BigDecimal replacement = safePercentages.get(existing.getAssetClass());
                // An existing class that is missing from the map, or set to zero, is deleted. Any
                // other existing class is updated in place and remembered as retained.
                if (replacement == null || replacement.signum() <= 0) {
                    deleteEntity(existing);
                    return;
                }
                existing.setPercentage(replacement);
                super.saveEntity(existing);
                retainedAssetClasses.add(existing.getAssetClass());
            });
            // Creates entries only for positive classes that had no existing entry, so a zero
            // value never produces a stored row.
            safePercentages.entrySet().stream()
                    .filter(entry -> entry.getValue().signum() > 0)
                    .filter(entry -> !retainedAssetClasses.contains(entry.getKey()))
                    .forEach(entry -> {
                        AssetAllocationEntry allocation = new AssetAllocationEntry();
                        allocation.setPortfolio(validatedPortfolio);
                        allocation.setAssetClass(entry.getKey());
                        allocation.setPercentage(entry.getValue());
                        super.saveEntity(allocation);
                    });
        };
        // compareTo ignores scale, so 60.00 plus 40.00 counts as exactly 100 and is observed as a
        // completed allocation.
        if (total.compareTo(BigDecimal.valueOf(100)) == 0) {
            observations.observe(PortfolioCustomerObservationService.Event.ALLOCATION_COMPLETED, replace);
        } else {
            replace.run();
        }
    }

    /**
     * Applies the portfolio, asset class and percentage rules shared with
     * replaceCustomerAllocation. The check on the portfolio id comes first, because the tenant
     * lookup needs that id.
     */
    private void validateEntry(AssetAllocationEntry entity) {
        if (entity == null || entity.getPortfolio() == null || entity.getPortfolio().getId() == null) {
            throw new IllegalArgumentException("Portfolio is required");
        }
        Portfolio portfolio = portfolioReferenceService.requireCurrentTenantPortfolio(entity.getPortfolio().getId());
        entity.setPortfolio(portfolio);
        if (entity.getAssetClass() == null || !entity.getAssetClass().isCustomerExposureClass()) {
            throw new IllegalArgumentException("Unsupported customer asset class");
        }
        BigDecimal percentage = entity.getPercentage();
        // A scale above two fails, so 12.345 is rejected while 12.5 and 12.50 pass.
        if (percentage == null
                || percentage.signum() < 0
                || percentage.compareTo(BigDecimal.valueOf(100)) > 0
                || percentage.scale() > 2) {
            throw new IllegalArgumentException(
                    "Percentage must be between 0 and 100 with at most two decimals");
        }
    }
}
