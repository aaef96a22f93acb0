/*
 * Reads and writes portfolio valuation snapshots on top of the generic audited base service. Read
 * methods resolve the tenant from the current context and pass it to repository queries. Write
 * paths first check DemoAccess and load the portfolio through PortfolioReferenceService.
 * Single-value writes funnel into saveValuation, which validates and saves inside an observation
 * of the VALUE_SAVED event. Bulk import checks every reviewed row against the stored values before
 * saving any of them.
 */
package ch.horizon.finance.service.portfolio;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.portfolio.PortfolioSnapshotSearch;
import ch.horizon.finance.dto.portfolio.PortfolioInceptionDTO;
import ch.horizon.finance.dto.portfolio.importing.PensionImportRow;
import ch.horizon.finance.dto.projection.MonthlyPortfolioValueProjection;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.repository.portfolio.PortfolioSnapshotRepository;
import ch.horizon.finance.specification.portfolio.PortfolioSnapshotSpecifications;
import ch.horizon.user.model.User;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PortfolioSnapshotService extends BaseEntityAuditSecurityService<User, PortfolioSnapshot, PortfolioSnapshotSearch> {

    private final PortfolioSnapshotRepository portfolioSnapshotRepository;
    private final PortfolioSnapshotSpecifications portfolioSnapshotSpecifications;
    private final Clock clock;
    private final PortfolioReferenceService portfolioReferenceService;
    private final PortfolioCustomerObservationService observations;

    public PortfolioSnapshotService(PortfolioSnapshotRepository portfolioSnapshotRepository,
                                    PortfolioSnapshotSpecifications portfolioSnapshotSpecifications,
                                    TenantProvider tenantProvider,
                                    Clock clock,
                                    PortfolioReferenceService portfolioReferenceService,
                                    PortfolioCustomerObservationService observations) {
        super(tenantProvider);
        this.portfolioSnapshotRepository = portfolioSnapshotRepository;
        this.portfolioSnapshotSpecifications = portfolioSnapshotSpecifications;
        this.clock = clock;
        this.portfolioReferenceService = portfolioReferenceService;
        this.observations = observations;
    }

    @Override
    protected BaseRepository<PortfolioSnapshot> getBaseRepository() {
        return portfolioSnapshotRepository;
    }

    @Override
    protected BaseSpecifications<PortfolioSnapshot, PortfolioSnapshotSearch> getBaseSpecifications() {
        return portfolioSnapshotSpecifications;
    }

    /**
     * Unlike most readers here, this method takes the tenant id from the caller instead of the
     * current context and runs without an explicit transaction.
     */
    public List<MonthlyPortfolioValueProjection> getMonthlyPortfolioValues(Long tenantId) {
        return portfolioSnapshotRepository.findMonthlyPortfolioValues(tenantId);
    }

    @Transactional(readOnly = true)
    public List<MonthlyPortfolioValueProjection> getMonthlyPortfolioValuesForPortfolios(Collection<Long> portfolioIds) {
        if (portfolioIds == null || portfolioIds.isEmpty()) {
            return List.of();
        }
        Long tenantId = getCurrentTenantId().orElseThrow(() -> new IllegalStateException("No tenant context"));
        // Removing duplicate ids first keeps a portfolio from being queried twice and its values
        // from appearing twice. Chunks of 200 bound each query. For example, 450 ids are queried
        // as sublists 0–200, 200–400 and 400–450.
        List<Long> ids = portfolioIds.stream().distinct().toList();
        List<MonthlyPortfolioValueProjection> values = new ArrayList<>();
        // Query in chunks of 200 portfolio ids
        for (int offset = 0; offset < ids.size(); offset += 200) {
            values.addAll(portfolioSnapshotRepository.findMonthlyPortfolioValues(
                    tenantId,
                    true,
                    ids.subList(offset, Math.min(ids.size(), offset + 200))));
        }
        return values;
    }

    /**
     * Returns null when the portfolio has no snapshot, and throws IllegalStateException when there
     * is no tenant context.
     */
    public PortfolioSnapshot getLatestSnapshot(Long portfolioId) {
        Long tenantId = getCurrentTenantId()
                .orElseThrow(() -> new IllegalStateException("No tenant context"));
        return portfolioSnapshotRepository.findLatestSnapshotsForPortfolios(List.of(portfolioId), tenantId).stream()
                .findFirst()
                .orElse(null);
    }

    @Transactional
    public int deleteForPortfolio(Long portfolioId) {
        DemoAccess.checkWriteAllowed();
        Portfolio portfolio = portfolioReferenceService.requireCurrentTenantPortfolio(portfolioId);
        Long tenantId = getCurrentTenantId().orElseThrow(() -> new IllegalStateException("No tenant context"));
        return portfolioSnapshotRepository.deleteByTenantIdAndPortfolioId(tenantId, portfolio.getId());
    }

    @Override
    @Transactional
    public void saveEntity(PortfolioSnapshot snapshot) {
        DemoAccess.checkWriteAllowed();
        saveValuation(snapshot);
    }

    @Transactional
    public void saveValuation(PortfolioSnapshot snapshot) {
        DemoAccess.checkWriteAllowed();
        observations.observe(PortfolioCustomerObservationService.Event.VALUE_SAVED, () -> {
            validateSnapshot(snapshot);
            super.saveEntity(snapshot);
        });
    }

    @Transactional
    public PortfolioSnapshot recordCurrentValue(Long portfolioId, LocalDate valuationDate, BigDecimal amount) {
        DemoAccess.checkWriteAllowed();
        PortfolioSnapshot candidate = new PortfolioSnapshot();
        candidate.setPortfolio(portfolioReferenceService.requireCurrentTenantPortfolio(portfolioId));
        candidate.setSnapshotDate(valuationDate);
        candidate.setAmount(amount);
        validateSnapshot(candidate);
        boolean firstValue = getLatestSnapshot(candidate.getPortfolio().getId()) == null;

        Long tenantId = getCurrentTenantId()
                .orElseThrow(() -> new IllegalStateException("No tenant context"));
        PortfolioSnapshot snapshot = portfolioSnapshotRepository
                .findFirstByTenantIdAndPortfolioIdAndSnapshotDateOrderByIdDesc(tenantId, candidate.getPortfolio().getId(), valuationDate)
                .orElseGet(PortfolioSnapshot::new);

        snapshot.setPortfolio(candidate.getPortfolio());
        snapshot.setSnapshotDate(valuationDate);
        snapshot.setAmount(amount);
        saveValuation(snapshot);

        // FIRST_VALUE_RECORDED is recorded only when the portfolio had no snapshot before this
        // call, after the save has succeeded.
        if (firstValue) {
            observations.record(PortfolioCustomerObservationService.Event.FIRST_VALUE_RECORDED);
        }
        return snapshot;
    }

    @Transactional
    public PortfolioSnapshot saveValuation(Long snapshotId,
                                           Long portfolioId,
                                           Integer expectedVersion,
                                           LocalDate valuationDate,
                                           BigDecimal amount) {
        DemoAccess.checkWriteAllowed();
        Portfolio portfolio = portfolioReferenceService.requireCurrentTenantPortfolio(portfolioId);
        PortfolioSnapshot snapshot;
        if (snapshotId == null) {
            snapshot = new PortfolioSnapshot();
        } else {
            PortfolioSnapshotSearch search = new PortfolioSnapshotSearch();
            search.setId(snapshotId);
            snapshot = findOneBy(search)
                    .orElseThrow(() -> new IllegalArgumentException("Portfolio value was not found"));
            if (snapshot.getPortfolio() == null || !portfolioId.equals(snapshot.getPortfolio().getId())) {
                throw new IllegalArgumentException("Portfolio value does not belong to portfolio");
            }
            if (expectedVersion == null || snapshot.getVersion() != expectedVersion) {
                throw new ObjectOptimisticLockingFailureException(PortfolioSnapshot.class, snapshotId);
            }
        }
        snapshot.setPortfolio(portfolio);
        snapshot.setSnapshotDate(valuationDate);
        snapshot.setAmount(amount);
        saveValuation(snapshot);
        return snapshot;
    }

    @Transactional(readOnly = true)
    public List<PortfolioSnapshot> importValues(Collection<Long> portfolioIds, Collection<LocalDate> dates) {
        if (portfolioIds.isEmpty() || dates.isEmpty()) return List.of();
        if (portfolioIds.size() > 100 || dates.size() > 100) throw new PensionImportException("invalid");
        PortfolioSnapshotSearch search = new PortfolioSnapshotSearch();
        search.setPortfolioIds(portfolioIds);
        search.setDates(dates);
        return findAllEntities(search, PageRequest.of(0, 10_000)).toList();
    }

    @Transactional
    public void importReviewedValues(Long portfolioId, List<PensionImportRow> rows) {
        DemoAccess.checkWriteAllowed();
        if (rows == null || rows.isEmpty() || rows.size() > 100) throw new PensionImportException("invalid");
        Set<LocalDate> uniqueDates = new HashSet<>();
        for (PensionImportRow row : rows) {
            if (row == null || row.value() == null
                    || row.value().date() == null || row.value().amount() == null
                    || !uniqueDates.add(row.value().date())) {
                throw new PensionImportException("invalid");
            }
        }
        Portfolio portfolio = portfolioReferenceService.requireCurrentTenantPortfolio(portfolioId);
        List<PortfolioSnapshot> existing = importValues(List.of(portfolioId),
                rows.stream().map(importRow -> importRow.value().date()).distinct().toList());
        // If two stored snapshots share a date, Collectors.toMap throws IllegalStateException
        // here.
        Map<LocalDate, PortfolioSnapshot> byDate = existing.stream()
                .collect(Collectors.toMap(PortfolioSnapshot::getSnapshotDate, snapshot -> snapshot));
        for (PensionImportRow row : rows) {
            PortfolioSnapshot current = byDate.get(row.value().date());
            // A row for a date with no stored value must carry no snapshotId. A row for an
            // existing date must match its id, its version and its amount. compareTo ignores
            // scale, so a previous amount of 100.0 matches a stored 100.00.
            if (current == null ? row.snapshotId() != null
                    : !Objects.equals(current.getId(), row.snapshotId())
                    || !Objects.equals(current.getVersion(), row.snapshotVersion())
                    || row.previousAmount() == null
                    || current.getAmount().compareTo(row.previousAmount()) != 0) {
                throw new PensionImportException("stale");
            }
            // The value must not be dated after today per the injected clock. Its amount must be
            // non-negative, have 0 to 2 decimal places and at most 17 integer digits. For example,
            // 123.45 has precision 5 and scale 2, giving 3 integer digits.
            if (row.value().date().isAfter(LocalDate.now(clock))
                    || row.value().amount().signum() < 0
                    || row.value().amount().scale() > 2
                    || row.value().amount().scale() < 0
                    || row.value().amount().precision() - row.value().amount().scale() > 17) {
                throw new PensionImportException("invalid");
            }
        }
        List<PortfolioSnapshot> changed = new ArrayList<>();
        for (PensionImportRow row : rows) {
            // Unchanged rows were still validated above, but they are not written.
            if (row.unchanged()) continue;
            // Dates with no stored value get a fresh snapshot, and existing dates reuse the loaded
            // entity so its id and version carry into the save.
            PortfolioSnapshot value = byDate.getOrDefault(row.value().date(), new PortfolioSnapshot());
            value.setPortfolio(portfolio);
            value.setSnapshotDate(row.value().date());
            value.setAmount(row.value().amount());
            changed.add(value);
        }
        // All changed values are saved in one inherited saveEntities call under a single
        // VALUE_SAVED observation. This path does not go through validateSnapshot; the row checks
        // above apply instead.
        if (!changed.isEmpty()) {
            observations.observe(PortfolioCustomerObservationService.Event.VALUE_SAVED,
                    () -> super.saveEntities(changed));
        }
    }

    /**
     * Requires a portfolio id that the reference service can load, and a date no later than today
     * per the injected clock. The amount must be non-null, non-negative and have at most two
     * decimal places. The date check and the amount check each throw IllegalArgumentException.
     */
    private void validateSnapshot(PortfolioSnapshot snapshot) {
        if (snapshot == null || snapshot.getPortfolio() == null || snapshot.getPortfolio().getId() == null) {
            throw new IllegalArgumentException("Portfolio is required");
        }
        Portfolio portfolio = portfolioReferenceService.requireCurrentTenantPortfolio(snapshot.getPortfolio().getId());
        snapshot.setPortfolio(portfolio);
        if (snapshot.getSnapshotDate() == null
                || snapshot.getSnapshotDate().isAfter(LocalDate.now(clock))) {
            throw new IllegalArgumentException("Valuation date must not be in the future");
        }
        BigDecimal amount = snapshot.getAmount();
        if (amount == null || amount.signum() < 0 || amount.scale() > 2) {
            throw new IllegalArgumentException("Amount must be non-negative with at most two decimal places");
        }
    }

    /**
     * Uses the tenant id given by the caller, whereas the overload below takes it from the current
     * context.
     */
    public List<PortfolioSnapshot> findLatestSnapshotsForPortfolios(Collection<Long> portfolioIds, Long tenantId) {
        return portfolioSnapshotRepository.findLatestSnapshotsForPortfolios(portfolioIds, tenantId);
    }

    public List<PortfolioSnapshot> findLatestSnapshotsForPortfolios(Collection<Long> portfolioIds) {
        Long tenantId = getCurrentTenantId().orElseThrow(() -> new IllegalStateException("No tenant context"));
        return portfolioSnapshotRepository.findLatestSnapshotsForPortfolios(portfolioIds, tenantId);
    }

    public List<PortfolioSnapshot> findLatestSnapshotsOnOrBeforeDateForPortfolios(Collection<Long> portfolioIds, LocalDate date) {
        Long tenantId = getCurrentTenantId().orElseThrow(() -> new IllegalStateException("No tenant context"));
        return portfolioSnapshotRepository.findLatestSnapshotsOnOrBeforeDateForPortfolios(portfolioIds, tenantId, date);
    }

    /**
     * Results are ordered newest snapshot date first.
     */
    public List<PortfolioSnapshot> findSnapshotsForPortfolio(Long portfolioId) {
        PortfolioSnapshotSearch search = new PortfolioSnapshotSearch();
        search.setPortfolioId(portfolioId);
        return findAllEntities(search, Sort.by(Sort.Direction.DESC, "snapshotDate"));
    }

    /**
     * Grouping preserves the descending date order within each portfolio's list. Portfolios
     * without snapshots have no key in the map.
     */
    public Map<Long, List<PortfolioSnapshot>> findSnapshotsForPortfolios(Collection<Long> portfolioIds) {
        PortfolioSnapshotSearch search = new PortfolioSnapshotSearch();
        search.setPortfolioIds(portfolioIds);
        List<PortfolioSnapshot> allSnapshots = findAllEntities(search, Sort.by(Sort.Direction.DESC, "snapshotDate"));
        return allSnapshots.stream()
                .collect(Collectors.groupingBy(s -> s.getPortfolio().getId()));
    }

    /**
     * Keyed by portfolio id. If the repository returned two rows for one portfolio, toMap would
     * throw IllegalStateException.
     */
    public Map<Long, PortfolioInceptionDTO> findEarliestSnapshotDatesForPortfolios(Collection<Long> portfolioIds) {
        Long tenantId = getCurrentTenantId().orElseThrow(() -> new IllegalStateException("No tenant context"));
        List<PortfolioInceptionDTO> results = portfolioSnapshotRepository.findEarliestSnapshotDatesForPortfolios(portfolioIds, tenantId);
        return results.stream().collect(Collectors.toMap(PortfolioInceptionDTO::portfolioId, dto -> dto));
    }
}
