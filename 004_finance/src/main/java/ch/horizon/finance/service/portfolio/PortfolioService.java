/*
 * Manages tenant-scoped portfolios. It creates them, updates their master data, assigns a missing
 * currency, changes their type, deletes them together with their transactions and snapshots, and
 * builds read models for the summary, the dashboard and the overview. Write methods first call
 * DemoAccess.checkWriteAllowed. Existing portfolios are reloaded through
 * portfolioReferenceService.requireCurrentTenantPortfolio. Read paths load portfolios in
 * id-ordered pages, refetch them with allocations and personas, and add the latest snapshots,
 * monthly values and transactions. They then hand everything to PortfolioSummaryCalculator through
 * a PortfolioSummaryContext. Personas are always resolved by id within the current tenant, at most
 * 50 at a time. Pension types accept at most one persona.
 */
package ch.horizon.finance.service.portfolio;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.core.data.pagination.OffsetPageRequest;
import ch.horizon.core.model.Currency;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.calculator.PortfolioSummaryCalculator;
import ch.horizon.finance.calculator.PortfolioSummaryContext;
import ch.horizon.finance.domain.persona.PersonaSearch;
import ch.horizon.finance.domain.portfolio.PortfolioSearch;
import ch.horizon.finance.domain.projection.ProjectionPortfolioSearch;
import ch.horizon.finance.dto.portfolio.PortfolioInceptionDTO;
import ch.horizon.finance.dto.portfolio.PortfolioMasterDataUpdate;
import ch.horizon.finance.dto.portfolio.PortfolioOverviewItemDTO;
import ch.horizon.finance.dto.portfolio.PortfolioPersonOption;
import ch.horizon.finance.dto.portfolio.PortfolioSummaryDTO;
import ch.horizon.finance.dto.projection.MonthlyPortfolioValueProjection;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.persona.Persona_;
import ch.horizon.finance.model.portfolio.AssetAllocationEntry;
import ch.horizon.finance.model.portfolio.InvestmentProfile;
import ch.horizon.finance.model.portfolio.LiquidationParameters;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioFreshnessPolicy;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.model.portfolio.PortfolioTransaction;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.repository.persona.PersonaRepository;
import ch.horizon.finance.repository.portfolio.PortfolioRepository;
import ch.horizon.finance.service.projection.ProjectionPortfolioService;
import ch.horizon.finance.specification.persona.PersonaSpecifications;
import ch.horizon.finance.specification.portfolio.PortfolioSpecifications;
import ch.horizon.user.model.User;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Adds persona handling, tenant checks and type rules on top of the generic audited CRUD of the
 * base service; several base methods are overridden so personas are fetched along with portfolios.
 */
@Service
public class PortfolioService extends BaseEntityAuditSecurityService<User, Portfolio, PortfolioSearch> {

    /**
     * Serves as both the page size in loadPortfoliosWithAllocations and the id chunk size in
     * fetchPeople; for example, 450 portfolios give chunks of 200, 200 and 50.
     */
    private static final int SUMMARY_PORTFOLIO_BATCH_SIZE = 200;

    private final PortfolioRepository portfolioRepository;
    private final PortfolioSpecifications portfolioSpecifications;
    private final PortfolioSnapshotService snapshotService;
    private final PortfolioTransactionService transactionService;
    private final PortfolioSummaryCalculator summaryCalculator;
    private final ProjectionPortfolioService projectionPortfolioService;
    private final PortfolioReferenceService portfolioReferenceService;
    /**
     * Receives an event together with the save as a callback for portfolio creation and master
     * data saves; currency and type changes call super.saveEntity directly without it.
     */
    private final PortfolioCustomerObservationService observations;
    /**
     * Every today, first-of-year and fallback date in this class is read from this clock, so the
     * current date depends only on the injected clock.
     */
    private final Clock clock;
    private final PersonaRepository personaRepository;

    public PortfolioService(PortfolioRepository portfolioRepository,
                            PortfolioSpecifications portfolioSpecifications,
                            PortfolioSnapshotService snapshotService,
                            PortfolioTransactionService transactionService,
                            PortfolioSummaryCalculator summaryCalculator,
                            ProjectionPortfolioService projectionPortfolioService,
                            PortfolioReferenceService portfolioReferenceService,
                            PortfolioCustomerObservationService observations,
                            TenantProvider tenantProvider,
                            Clock clock,
                            PersonaRepository personaRepository) {
        // The base service keeps the tenant provider; getCurrentTenantId and
        // addTenantFilterToSpecification below depend on it.
        super(tenantProvider);
        this.portfolioRepository = portfolioRepository;
        this.portfolioSpecifications = portfolioSpecifications;
        this.snapshotService = snapshotService;
        this.transactionService = transactionService;
        this.summaryCalculator = summaryCalculator;
        this.projectionPortfolioService = projectionPortfolioService;
        this.portfolioReferenceService = portfolioReferenceService;
        this.observations = observations;
        this.clock = clock;
        this.personaRepository = personaRepository;
    }

    @Override
    protected BaseRepository<Portfolio> getBaseRepository() {
        return portfolioRepository;
    }

    @Override
    protected BaseSpecifications<Portfolio, PortfolioSearch> getBaseSpecifications() {
        return portfolioSpecifications;
    }


    /**
     * Combines the tenant filter with the search, lets the repository order by latest valuation
     * date in the given direction, then initializes personas for the returned slice content.
     */
    @Transactional(readOnly = true)
    public Slice<Portfolio> findAllByLatestValuationDate(PortfolioSearch search, Pageable pageable, Sort.Direction direction) {
        Slice<Portfolio> result = portfolioRepository.findAllByLatestValuationDate(addTenantFilterToSpecification(bySearch(search)), pageable, direction);
        fetchPeople(result.getContent());
        return result;
    }

    @Override
    @Transactional
    public void saveEntity(Portfolio entity) {
        // A failed write check throws before any lookup or validation.
        DemoAccess.checkWriteAllowed();
        // Only new portfolios are accepted here; existing ones go through updateMasterData,
        // assignMissingCurrency or changePortfolioType.
        if (entity == null || entity.getId() != null) {
            throw new IllegalArgumentException("New portfolios must be saved without an id");
        }
        // Only the persona ids are taken from the incoming entity, and they are reloaded from the
        // database within the tenant. For example, ids {3, 7} where 7 belongs to another tenant
        // return one row for two ids, so resolvePeople rejects the request. A persona with a null
        // id puts null into the id set and is also rejected.
        Set<Persona> people = resolvePeople(entity.getPersonas().stream().map(Persona::getId).collect(java.util.stream.Collectors.toSet()));
        // Validation runs before the personas are replaced and before anything is saved, so a
        // pension portfolio with two personas fails without writing.
        validatePeople(entity.getType(), people);
        entity.setPersonas(people);
        // Inside the lambda, super.saveEntity calls the base implementation, so this overridden
        // method is not re-entered.
        observations.observe(PortfolioCustomerObservationService.Event.PORTFOLIO_CREATED, () -> super.saveEntity(entity));
    }

    @Transactional
    public Portfolio updateMasterData(Long portfolioId, PortfolioMasterDataUpdate update) {
        DemoAccess.checkWriteAllowed();
        // A name made only of whitespace counts as missing; the stored name is trimmed further
        // down.
        if (portfolioId == null || update == null || update.name() == null || update.name().isBlank()) {
            throw new IllegalArgumentException("Portfolio and name are required");
        }
        Portfolio portfolio = portfolioReferenceService.requireCurrentTenantPortfolio(portfolioId);
        // A null personaIds value keeps the current personas. An empty set clears them, because
        // resolvePeople returns an empty set for it.
        Set<Persona> people = update.personaIds() == null
            ? portfolio.getPersonas()
            : resolvePeople(update.personaIds());
        // Personas are checked against the portfolio's existing type, since this method never
        // changes the type.
        validatePeople(portfolio.getType(), people);
        observations.observe(PortfolioCustomerObservationService.Event.PORTFOLIO_SAVED, () -> {
            portfolio.setPersonas(people);
            portfolio.setName(update.name().trim());
            // Every field below is overwritten from the update, including with null values, so
            // callers must send the complete master data.
            portfolio.setDescription(update.description());
            portfolio.setInvestmentProfile(update.investmentProfile());
            portfolio.setAnnualFeeRate(update.annualFeeRate());
            portfolio.setTaxClassification(update.taxClassification());
            portfolio.setIs1ePlan(update.oneEPlan());
            portfolio.setLiquidationParameters(update.liquidationParameters());
            super.saveEntity(portfolio);
        });
        return portfolio;
    }

    @Transactional
    public Portfolio assignMissingCurrency(Long portfolioId, Currency currency) {
        DemoAccess.checkWriteAllowed();
        if (portfolioId == null || currency == null) {
            throw new IllegalArgumentException("Portfolio and currency are required");
        }
        Portfolio portfolio = portfolioReferenceService.requireCurrentTenantPortfolio(portfolioId);
        // A currency can be set only once; a second call throws, even when it passes the same
        // currency.
        if (portfolio.getCurrency() != null) {
            throw new IllegalStateException("Portfolio currency is already assigned");
        }
        portfolio.setCurrency(currency);
        super.saveEntity(portfolio);
        return portfolio;
    }

    @Transactional
    public Portfolio changePortfolioType(Long portfolioId, PortfolioType newType, boolean incompatibleDataResetConfirmed) {
        DemoAccess.checkWriteAllowed();
        if (portfolioId == null || newType == null) {
            throw new IllegalArgumentException("Portfolio and portfolio type are required");
        }
        Portfolio portfolio = portfolioReferenceService.requireCurrentTenantPortfolio(portfolioId);
        // If the type is unchanged, the portfolio is returned without a save, but only after the
        // demo write check and the tenant lookup.
        if (portfolio.getType() == newType) {
            return portfolio;
        }
        // Without the confirmation flag, any data the new type cannot keep aborts the change
        // before anything is modified.
        if (hasIncompatibleTypeData(portfolio, newType) && !incompatibleDataResetConfirmed) {
            throw new IllegalStateException("Portfolio type change requires confirmation to reset incompatible data");
        }
        // The persona rule applies to the target type; for example, a two-persona portfolio cannot
        // become PENSION_3A.
        validatePeople(newType, portfolio.getPersonas());
        // Reset must happen before setType, because resetIncompatibleTypeData decides by the
        // target type it is given, not by the stored one.
        resetIncompatibleTypeData(portfolio, newType);
        portfolio.setType(newType);
        super.saveEntity(portfolio);
        return portfolio;
    }

    @Transactional(readOnly = true)
    public Page<Persona> personOptions(String filter, Pageable pageable) {
        // Rejects unpaged or oversized requests, so a single call returns at most 100 personas.
        if (pageable == null || pageable.isUnpaged() || pageable.getPageSize() > 100) {
            throw new IllegalArgumentException("Bounded person page required");
        }
        PersonaSearch search = new PersonaSearch();
        search.setFilter(filter);
        // The offset and size come from the pageable, but its sort is replaced by firstName then
        // id, which gives a stable order across pages.
        return personaRepository.findAllPageBy(personSpecification(search), new OffsetPageRequest(pageable.getOffset(), pageable.getPageSize(), Sort.by("firstName", "id")));
    }

    @Transactional(readOnly = true)
    public Page<PortfolioPersonOption> personFilterOptions(String filter, Pageable pageable) {
        // Reduces each persona to its id and label for filter drop-downs; it inherits the
        // page-size bounds of personOptions.
        return personOptions(filter, pageable).map(person -> new PortfolioPersonOption(person.getId(), person.getLabel()));
    }

    private Specification<Persona> personSpecification(PersonaSearch search) {
        // Fails when no tenant is bound, so a persona query never runs without a tenant
        // restriction.
        Long tenantId = getCurrentTenantId().orElseThrow(() -> new IllegalStateException("No tenant context"));
        return new PersonaSpecifications().findByCriteria(search).and((root, query, cb) -> cb.equal(root.get(BaseEntityAuditSecurity_.tenantId), tenantId));
    }

    private Set<Persona> resolvePeople(Set<Long> ids) {
        // Null or empty input yields an immutable empty set with no query.
        if (ids == null || ids.isEmpty()) return Set.of();
        // The 50-id cap matches the page size below, so every match fits in a single page and the
        // count comparison stays meaningful.
        if (ids.size() > 50 || ids.stream().anyMatch(java.util.Objects::isNull)) {
            throw new BusinessValidationException("#portfolio.form.validation.people");
        }
        // Looks up only the requested ids among the current tenant's personas, limited to 50 rows.
        var people = personaRepository.findAllPageBy(
            personSpecification(new PersonaSearch()).and((root, query, cb) -> root.get(Persona_.id).in(ids)),
            PageRequest.of(0, 50)
        ).getContent();
        // Any id that is missing, deleted or owned by another tenant shrinks the result; for
        // example, ids {4, 9, 12} with only 4 and 9 found gives 2 against 3 and throws.
        if (people.size() != ids.size()) {
            throw new BusinessValidationException("#portfolio.form.validation.people");
        }
        // Copies the rows into a mutable set before returning.
        return new java.util.HashSet<>(people);
    }

    private void validatePeople(PortfolioType type, Set<Persona> people) {
        // The pension types are PENSION_3A, VESTED_BENEFITS and PENSION_FUND; they accept zero or
        // one persona, and all other types have no limit here.
        if (isPensionPortfolio(type) && people.size() > 1) {
            throw new BusinessValidationException("#portfolio.form.validation.people-pension");
        }
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Portfolio> findOneBy(PortfolioSearch search) {
        // The caller's search object is modified to request personas; a null search becomes an
        // unrestricted search.
        PortfolioSearch effective = search == null ? new PortfolioSearch() : search;
        effective.setFetchPersonas(true);
        return super.findOneBy(effective);
    }

    @Override
    protected Specification<Portfolio> getEntitySpecification(Long id) {
        // Single-entity lookups by id also fetch personas, so callers can read them after the
        // lookup returns.
        PortfolioSearch search = new PortfolioSearch();
        search.setId(id);
        search.setFetchPersonas(true);
        return portfolioSpecifications.findByCriteria(search);
    }

    @Override
    @Transactional(readOnly = true)
    public Stream<Portfolio> findAllEntities(PortfolioSearch search, Pageable pageable) {
        // Materializes the base stream into a list so personas can be loaded before the caller
        // consumes the result.
        java.util.List<Portfolio> result = super.findAllEntities(search, pageable).toList();
        fetchPeople(result);
        return result.stream();
    }

    // Loads the personas of the given portfolios in batches so they are initialized in the persistence context.
    private void fetchPeople(List<Portfolio> portfolios) {
        // Portfolios without an id are skipped. Ids are split into subLists of at most 200; for
        // example, 450 ids give ranges 0–200, 200–400 and 400–450.
        var ids = portfolios.stream().map(Portfolio::getId).filter(java.util.Objects::nonNull).toList();
        for (int start = 0; start < ids.size(); start += SUMMARY_PORTFOLIO_BATCH_SIZE) {
            PortfolioSearch search = new PortfolioSearch();
            search.setPortfolioIds(ids.subList(start, Math.min(ids.size(), start + SUMMARY_PORTFOLIO_BATCH_SIZE)));
            search.setFetchPersonas(true);
            // The query result is discarded; the call is made only for the fetch it triggers.
            portfolioRepository.findAllBy(addTenantFilterToSpecification(bySearch(search)));
        }
    }

    private boolean hasIncompatibleTypeData(Portfolio portfolio, PortfolioType newType) {
        var liquidation = portfolio.getLiquidationParameters();
        // Counts as investment data if any investment-profile field or the annual fee rate is set.
        boolean hasInvestmentData = portfolio.getInvestmentProfile().getRiskRating() != null || portfolio.getInvestmentProfile().getInvestmentRegion() != null ||
            portfolio.getInvestmentProfile().getEsgClassification() != null || portfolio.getInvestmentProfile().getInvestmentStrategy() != null ||
            portfolio.getInvestmentProfile().getLiquidityProfile() != null || portfolio.getAnnualFeeRate() != null;
        // Counts as liquidation data if any of the four liquidation fields is set.
        boolean hasLiquidationData = liquidation.getEarliestWithdrawalAge() != null || liquidation.getPlannedLiquidationAge() != null ||
            liquidation.getLiquidationFee() != null || liquidation.getConversionRate() != null;
        // Returns true when the cash account target would drop investment or liquidation data. It
        // also returns true when a non-pension target would drop the earliest withdrawal age, or
        // when a non-PENSION_FUND target would drop the 1e flag or the conversion rate. The last
        // case is a tax classification that differs from the target's default. That last check
        // alone requires confirmation for most changes away from a portfolio that kept its type's
        // default tax classification.
        return (newType == PortfolioType.CASH_ACCOUNT && (hasInvestmentData || hasLiquidationData))
            || (!isPensionPortfolio(newType) && liquidation.getEarliestWithdrawalAge() != null)
            || (newType != PortfolioType.PENSION_FUND && (portfolio.is1ePlan() || liquidation.getConversionRate() != null))
            || portfolio.getTaxClassification() != newType.getDefaultTaxClassification();
    }

    private void resetIncompatibleTypeData(Portfolio portfolio, PortfolioType newType) {
        var liquidation = portfolio.getLiquidationParameters();
        // Overwrites the tax classification unconditionally, matching the last clause of
        // hasIncompatibleTypeData.
        portfolio.setTaxClassification(newType.getDefaultTaxClassification());
        if (newType == PortfolioType.CASH_ACCOUNT) {
            portfolio.setInvestmentProfile(new InvestmentProfile());
            portfolio.setAnnualFeeRate(null);
            portfolio.setLiquidationParameters(new LiquidationParameters());
            // Points the local variable at the new parameters so the clears below affect the
            // object now attached to the portfolio instead of the discarded one.
            liquidation = portfolio.getLiquidationParameters();
        }
        // Only pension types keep an earliest withdrawal age.
        if (!isPensionPortfolio(newType)) liquidation.setEarliestWithdrawalAge(null);
        // Only PENSION_FUND keeps the 1e flag and the conversion rate.
        if (newType != PortfolioType.PENSION_FUND) {
            portfolio.setIs1ePlan(false);
            liquidation.setConversionRate(null);
        }
    }

    private boolean isPensionPortfolio(PortfolioType type) {
        return type == PortfolioType.PENSION_3A || type == PortfolioType.VESTED_BENEFITS || type == PortfolioType.PENSION_FUND;
    }


    @Override
    @Transactional
    public void deleteEntity(Portfolio entity) {
        DemoAccess.checkWriteAllowed();
        if (entity == null || entity.getId() == null) {
            throw new IllegalArgumentException("Portfolio is required");
        }
        // Reloads by id within the current tenant, so only the id of the passed entity is used; a
        // portfolio of another tenant is rejected by the reference service.
        Portfolio existing = portfolioReferenceService.requireCurrentTenantPortfolio(entity.getId());
        // Portfolios referenced by any projection are never deleted, and neither are their
        // transactions or snapshots.
        if (hasProjectionLinks(existing.getId())) {
            throw new IllegalStateException("Portfolio is used by a projection and cannot be deleted");
        }
        // Transactions and snapshots are deleted before the portfolio itself, all within this
        // transaction.
        transactionService.deleteForPortfolio(existing.getId());
        snapshotService.deleteForPortfolio(existing.getId());
        super.deleteEntity(existing);
    }

    @Transactional(readOnly = true)
    public boolean hasProjectionLinks(Long portfolioId) {
        // A null id has no links by definition.
        if (portfolioId == null) {
            return false;
        }
        ProjectionPortfolioSearch search = new ProjectionPortfolioSearch();
        search.setPortfolioId(portfolioId);
        return projectionPortfolioService.countEntity(search) > 0;
    }

    @Transactional(readOnly = true)
    public boolean isCurrencyChangeAllowed(Long portfolioId) {
        // A null id, as for a portfolio not yet saved, always allows a change. Otherwise the
        // currency is locked as soon as a snapshot, a transaction or a projection link exists; the
        // checks short-circuit in that order.
        return portfolioId == null
            || (snapshotService.getLatestSnapshot(portfolioId) == null
                && !transactionService.hasTransactions(portfolioId)
                && !hasProjectionLinks(portfolioId));
    }

    @Transactional(readOnly = true)
    public PortfolioSummaryDTO getSummary() {
        // A null persona means the summary covers every portfolio of the tenant.
        return getSummary(null);
    }

    @Transactional(readOnly = true)
    public PortfolioSummaryDTO getSummary(Long personaId) {
        // Rejects a persona id outside the current tenant before any portfolio data is loaded.
        requireSelectedPerson(personaId);
        List<Portfolio> portfolios = loadPortfoliosWithAllocations(personaId);
        List<Long> portfolioIds = portfolios.stream().map(Portfolio::getId).collect(java.util.stream.Collectors.toList());
        Map<Long, PortfolioSnapshot> latestSnapshots = getLatestSnapshotsPerPortfolio(portfolios);
        Long tenantId = getCurrentTenantId().orElseThrow(() -> new IllegalStateException("No tenant context"));
        // Without a persona, monthly values come from the tenant-wide query; with one, they are
        // limited to the selected portfolio ids.
        List<MonthlyPortfolioValueProjection> monthlyPortfolioValues = personaId == null
            ? snapshotService.getMonthlyPortfolioValues(tenantId)
            : snapshotService.getMonthlyPortfolioValuesForPortfolios(portfolioIds);
        LocalDate firstOfYear = firstDayOfCurrentYear();
        // These are the last snapshots on or before the first day of the current year; they serve
        // as the year-to-date starting values.
        List<PortfolioSnapshot> ytdStartSnapshots = snapshotService.findLatestSnapshotsOnOrBeforeDateForPortfolios(portfolioIds, firstOfYear);
        Map<Long, PortfolioInceptionDTO> inceptionData = snapshotService.findEarliestSnapshotDatesForPortfolios(portfolioIds);
        // Transactions start at the earliest inception date among the portfolios. If no portfolio
        // has one, they start 31 days before the first day of the current year.
        LocalDate transactionFrom = inceptionData.values().stream()
            .map(PortfolioInceptionDTO::earliestDate)
            .filter(java.util.Objects::nonNull)
            .min(LocalDate::compareTo)
            .orElse(firstOfYear.minusDays(31));
        // Transactions end at the newest latest-snapshot date among the portfolios, or today from
        // the clock when no snapshot exists.
        LocalDate transactionTo = latestSnapshots.values().stream()
            .map(PortfolioSnapshot::getSnapshotDate)
            .filter(java.util.Objects::nonNull)
            .max(LocalDate::compareTo)
            .orElse(LocalDate.now(clock));
        List<PortfolioTransaction> transactions = transactionService.findTransactionsForPortfolios(portfolioIds, transactionFrom, transactionTo);

        PortfolioSummaryContext context = new PortfolioSummaryContext(
            portfolios,
            monthlyPortfolioValues,
            latestSnapshots,
            ytdStartSnapshots,
            java.util.List.of(),
            java.util.List.of(),
            inceptionData,
            transactions
        );

        return summaryCalculator.calculateSummary(context);
    }

    @Transactional(readOnly = true)
    public PortfolioSummaryDTO getDashboardSummary() {
        // Unlike getSummary, the dashboard always covers the whole tenant and has no persona
        // filter.
        List<Portfolio> portfolios = loadPortfoliosWithAllocations();
        List<Long> portfolioIds = portfolios.stream().map(Portfolio::getId).collect(java.util.stream.Collectors.toList());
        Map<Long, PortfolioSnapshot> latestSnapshots = getLatestSnapshotsPerPortfolio(portfolios);
        Long tenantId = getCurrentTenantId().orElseThrow(() -> new IllegalStateException("No tenant context"));
        List<MonthlyPortfolioValueProjection> monthlyPortfolioValues = snapshotService.getMonthlyPortfolioValues(tenantId);
        LocalDate firstOfYear = firstDayOfCurrentYear();
        List<PortfolioSnapshot> ytdStartSnapshots = snapshotService.findLatestSnapshotsOnOrBeforeDateForPortfolios(portfolioIds, firstOfYear);
        LocalDate transactionTo = latestSnapshots.values().stream()
            .map(PortfolioSnapshot::getSnapshotDate)
            .filter(java.util.Objects::nonNull)
            .max(LocalDate::compareTo)
            .orElse(LocalDate.now(clock));
        // The transaction window always starts 31 days before the first day of the current year,
        // regardless of inception dates, so it is usually narrower than in getSummary.
        List<PortfolioTransaction> transactions = transactionService.findTransactionsForPortfolios(portfolioIds, firstOfYear.minusDays(31), transactionTo);

        PortfolioSummaryContext context = PortfolioSummaryContext.dashboardWithTransactions(
            portfolios,
            monthlyPortfolioValues,
            latestSnapshots,
            ytdStartSnapshots,
            transactions
        );

        return summaryCalculator.calculateDashboardSummary(context);
    }

    @Transactional(readOnly = true)
    public List<PortfolioOverviewItemDTO> getOverview() {
        return getOverview(null);
    }

    @Transactional(readOnly = true)
    public List<PortfolioOverviewItemDTO> getOverview(Long personaId) {
        // Rejects a persona outside the tenant before loading, the same as in getSummary.
        requireSelectedPerson(personaId);
        List<Portfolio> portfolios = loadPortfoliosWithAllocations(personaId);
        Map<Long, PortfolioSnapshot> latestSnapshots = getLatestSnapshotsPerPortfolio(portfolios);
        LocalDate today = LocalDate.now(clock);
        // Sorts case-insensitively by name, with portfolios without a name last.
        return portfolios.stream()
            .sorted(Comparator.comparing(Portfolio::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)))
            .map(portfolio -> {
                PortfolioSnapshot snapshot = latestSnapshots.get(portfolio.getId());
                // Without a snapshot, both the amount and the valuation date are null, and
                // staleness is judged from a null date.
                LocalDate valuationDate = snapshot != null ? snapshot.getSnapshotDate() : null;
                boolean allocationMissing = portfolio.getAssetAllocations() == null || portfolio.getAssetAllocations().isEmpty();
                // Review is required when any non-null asset class is not a customer exposure
                // class; a missing allocation never requires review.
                boolean allocationReviewRequired = !allocationMissing && portfolio.getAssetAllocations().stream()
                    .filter(java.util.Objects::nonNull)
                    .map(AssetAllocationEntry::getAssetClass)
                    .filter(java.util.Objects::nonNull)
                    .anyMatch(assetClass -> !assetClass.isCustomerExposureClass());
                // Sums only the percentages of customer exposure classes and skips nulls; for
                // example, entries of 60 and 30 exposure plus 10 non-exposure give a total of 90
                // and review required.
                BigDecimal allocationTotal = allocationMissing ? BigDecimal.ZERO : portfolio.getAssetAllocations().stream()
                    .filter(java.util.Objects::nonNull)
                    .filter(entry -> entry.getAssetClass() != null && entry.getAssetClass().isCustomerExposureClass())
                    .map(AssetAllocationEntry::getPercentage)
                    .filter(java.util.Objects::nonNull)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                return new PortfolioOverviewItemDTO(
                    portfolio.getId(),
                    portfolio.getName(),
                    portfolio.getType(),
                    portfolio.getCurrency(),
                    snapshot != null ? snapshot.getAmount() : null,
                    valuationDate,
                    PortfolioFreshnessPolicy.isStale(portfolio.getType(), valuationDate, today),
                    allocationMissing,
                    allocationTotal,
                    allocationReviewRequired,
                    PortfolioFreshnessPolicy.maxAgeDays(portfolio.getType()),
                    portfolio.getPersonas().stream().map(Persona::getLabel).sorted(String.CASE_INSENSITIVE_ORDER).toList()
                );
            })
            .toList();
    }


    /**
     * Called only for validation: the resolved set is discarded, and a persona outside the tenant
     * throws BusinessValidationException.
     */
    private void requireSelectedPerson(Long personaId) {
        if (personaId != null) resolvePeople(java.util.Set.of(personaId));
    }

    private List<Portfolio> loadPortfoliosWithAllocations() {
        return loadPortfoliosWithAllocations(null);
    }

    /**
     * Walks the tenant's portfolios in pages of 200 sorted by id, optionally limited to one
     * persona, and refetches each page with asset allocations and personas.
     */
    private List<Portfolio> loadPortfoliosWithAllocations(Long personaId) {
        List<Portfolio> portfolios = new ArrayList<>();
        int pageNumber = 0;
        Slice<Portfolio> portfolioPage;
        do {
            PortfolioSearch pageSearch = new PortfolioSearch();
            pageSearch.setPersonaId(personaId);
            portfolioPage = portfolioRepository.findAllBy(
                addTenantFilterToSpecification(bySearch(pageSearch)),
                PageRequest.of(pageNumber++, SUMMARY_PORTFOLIO_BATCH_SIZE, Sort.by("id"))
            );
            List<Long> portfolioIds = portfolioPage.getContent().stream()
                .map(Portfolio::getId)
                .filter(java.util.Objects::nonNull)
                .toList();
            // In a do-while loop, continue jumps to the hasNext check, so an empty page still
            // stops or advances the loop correctly.
            if (portfolioIds.isEmpty()) {
                continue;
            }
            PortfolioSearch allocationSearch = new PortfolioSearch();
            allocationSearch.setPortfolioIds(portfolioIds);
            allocationSearch.setFetchAssetAllocations(true);
            allocationSearch.setFetchPersonas(true);
            Map<Long, Portfolio> fetchedById = new HashMap<>();
            // Indexes the refetched portfolios by id because the refetch query does not guarantee
            // the page's order.
            findAllEntities(allocationSearch).forEach(portfolio -> fetchedById.put(portfolio.getId(), portfolio));
            // Rebuilds the page in id order from the first query and drops ids the refetch did not
            // return, so the result stays ordered by id.
            portfolioIds.stream()
                .map(fetchedById::get)
                .filter(java.util.Objects::nonNull)
                .forEach(portfolios::add);
        } while (portfolioPage.hasNext());
        return portfolios;
    }

    private Map<Long, PortfolioSnapshot> getLatestSnapshotsPerPortfolio(List<Portfolio> portfolios) {
        // Without a tenant this throws before any snapshot query.
        Long tenantId = getCurrentTenantId().orElseThrow(() -> new IllegalStateException("No tenant context"));
        List<Long> portfolioIds = portfolios.stream().map(Portfolio::getId).collect(java.util.stream.Collectors.toList());
        // Portfolios without a snapshot are absent from the map. When the query returns several
        // snapshots for one portfolio, latestSnapshot chooses which one is kept.
        return snapshotService.findLatestSnapshotsForPortfolios(portfolioIds, tenantId)
            .stream()
            .collect(java.util.stream.Collectors.toMap(snapshot -> snapshot.getPortfolio().getId(), snapshot -> snapshot, this::latestSnapshot));
    }

    private PortfolioSnapshot latestSnapshot(PortfolioSnapshot existing, PortfolioSnapshot replacement) {
        // A snapshot without a date loses to the other one; if both lack a date, the replacement
        // is kept.
        if (existing.getSnapshotDate() == null) {
            return replacement;
        }
        if (replacement.getSnapshotDate() == null) {
            return existing;
        }
        // The later date wins; only equal dates fall through to the id comparison.
        int dateComparison = existing.getSnapshotDate().compareTo(replacement.getSnapshotDate());
        if (dateComparison != 0) {
            return dateComparison > 0 ? existing : replacement;
        }
        // For equal dates the higher id wins, and a null id loses; for example, ids 15 and 22 on
        // the same date keep 22.
        Long existingId = existing.getId();
        Long replacementId = replacement.getId();
        if (existingId == null) {
            return replacement;
        }
        if (replacementId == null) {
            return existing;
        }
        return existingId >= replacementId ? existing : replacement;
    }

    private LocalDate firstDayOfCurrentYear() {
        // Uses the clock's zone, so the year boundary follows that zone's current date.
        return LocalDate.now(clock).withDayOfYear(1);
    }
}
