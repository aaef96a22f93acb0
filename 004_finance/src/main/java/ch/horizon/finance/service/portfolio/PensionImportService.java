/*
 * Imports pension fund values for people in two steps. preview validates up to 100 targets and 100
 * values, resolves the people and the existing CHF pension fund portfolios, and pairs each value
 * with any snapshot already stored for that portfolio and date. importReviewed takes that preview
 * back together with the selected and replacement value keys. It locks the people and portfolios
 * in id order, rebuilds the preview and rejects it as stale if it differs. It then creates new
 * portfolios or links an unowned one to the person, and passes the selected rows to the snapshot
 * service. Failures throw PensionImportException with a short reason code. Only importReviewed
 * opens a read-write transaction.
 */
package ch.horizon.finance.service.portfolio;

import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.core.model.Currency;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.portfolio.PortfolioSearch;
import ch.horizon.finance.dto.portfolio.PortfolioMasterDataUpdate;
import ch.horizon.finance.dto.portfolio.importing.PensionImportPreview;
import ch.horizon.finance.dto.portfolio.importing.PensionImportResult;
import ch.horizon.finance.dto.portfolio.importing.PensionImportRow;
import ch.horizon.finance.dto.portfolio.importing.PensionImportTarget;
import ch.horizon.finance.dto.portfolio.importing.PensionImportValue;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.service.persona.PersonaService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class PensionImportService {

    private final PortfolioService portfolios;
    private final PortfolioSnapshotService snapshots;
    private final PersonaService people;
    private final TenantProvider tenantProvider;
    private final EntityManager entityManager;
    private final Clock clock;

    public PensionImportService(
            PortfolioService portfolios,
            PortfolioSnapshotService snapshots,
            PersonaService people,
            TenantProvider tenantProvider,
            EntityManager entityManager,
            Clock clock) {
        this.portfolios = portfolios;
        this.snapshots = snapshots;
        this.people = people;
        this.tenantProvider = tenantProvider;
        this.entityManager = entityManager;
        this.clock = clock;
    }

    /**
     * Lists CHF pension fund portfolios for one person, or, with unassigned set, those owned by no
     * persona. The page is rebuilt with a separate count so its total covers the whole search.
     */
    public Page<Portfolio> portfolioOptions(
            Long personId,
            boolean unassigned,
            String filter,
            Pageable page) {
        // Fails with the person reason before any search when the id is null or unknown.
        requirePerson(personId);
        PortfolioSearch search = new PortfolioSearch();
        search.setType(PortfolioType.PENSION_FUND);
        search.setCurrency(Currency.CHF);
        search.setPersonaId(unassigned ? null : personId);
        search.setWithoutPersonas(unassigned);
        search.setFilter(filter);
        return new PageImpl<>(
                portfolios.findAllEntities(search, page).toList(),
                page,
                portfolios.countEntity(search));
    }

    public PensionImportPreview preview(List<PensionImportTarget> targets) {
        requireTenant();
        // Limits the request to 1 to 100 non-null targets; a second limit below caps the values
        // across all targets at 100.
        if (targets == null || targets.isEmpty() || targets.size() > 100
                || targets.stream().anyMatch(Objects::isNull)) {
            throw invalid();
        }
        int count = targets.stream().mapToInt(target -> target.values().size()).sum();
        if (count < 1 || count > 100) {
            throw invalid();
        }
        Map<Long, Persona> persons = people.findReferences(targets.stream()
                .map(PensionImportTarget::personId)
                .filter(Objects::nonNull)
                .toList());
        Map<Long, Portfolio> destinations = resolvePortfolios(targets);
        // targetKeys keeps target keys unique, keys keeps value keys unique across all targets,
        // and dates keeps each destination-and-date pair unique.
        Set<String> targetKeys = new HashSet<>();
        Set<String> keys = new HashSet<>();
        Set<String> dates = new HashSet<>();
        Map<Long, Integer> versions = new HashMap<>();
        Set<Long> ids = new HashSet<>();
        Set<LocalDate> requestedDates = new HashSet<>();
        for (PensionImportTarget target : targets) {
            if (target.key() == null || target.key().isBlank()
                    || target.key().length() > 80 || !targetKeys.add(target.key())
                    || target.values().isEmpty()) {
                throw invalid();
            }
            if (target.personId() == null || !persons.containsKey(target.personId())) {
                throw new PensionImportException("person");
            }
            if (target.portfolioId() != null) {
                // The portfolio version is recorded so that the preview rebuilt in importReviewed
                // differs if the portfolio changed meanwhile.
                Portfolio portfolio = validateTarget(target, destinations.get(target.portfolioId()));
                versions.put(portfolio.getId(), portfolio.getVersion());
                ids.add(portfolio.getId());
            } else if (target.newName() == null || target.newName().isBlank()
                    || target.newName().length() > 255) {
                throw new PensionImportException("name");
            }
            // New portfolios are keyed by target key and existing ones by id. Two targets pointing
            // at portfolio 7 with the same date therefore collide as duplicateDate, while two new
            // portfolios may share a date.
            String destination = target.portfolioId() == null
                                 ? "new:" + target.key()
                                 : "id:" + target.portfolioId();
            for (PensionImportValue value : target.values()) {
                validateValue(value);
                if (!keys.add(value.key()) || !dates.add(destination + ":" + value.date())) {
                    throw new PensionImportException("duplicateDate");
                }
                requestedDates.add(value.date());
            }
        }
        // Loads the stored snapshots for all referenced portfolios and requested dates in one
        // call, keyed below by portfolio id and date.
        List<PortfolioSnapshot> current = snapshots.importValues(ids, requestedDates);
        Map<String, PortfolioSnapshot> byKey = current.stream()
                .collect(Collectors.toMap(
                        snapshot -> snapshot.getPortfolio().getId()
                                + ":"
                                + snapshot.getSnapshotDate(),
                        snapshot -> snapshot));
        List<PensionImportRow> rows = new ArrayList<>();
        for (PensionImportTarget target : targets) {
            for (PensionImportValue value : target.values()) {
                // The lookup key matches the byKey format; for a new target the portfolio id part
                // is the text null.
                PortfolioSnapshot old = byKey.get(target.portfolioId() + ":" + value.date());
                rows.add(new PensionImportRow(
                        target.key(),
                        value,
                        old == null ? null : old.getId(),
                        old == null ? null : old.getVersion(),
                        old == null ? null : old.getAmount()));
            }
        }
        // The versions map is part of the preview, so version changes also count when
        // importReviewed compares previews.
        return new PensionImportPreview(targets, rows, versions);
    }

    @Transactional(isolation = Isolation.READ_COMMITTED)
    public PensionImportResult importReviewed(
            PensionImportPreview reviewed,
            Set<String> selected,
            Set<String> replacements) {
        DemoAccess.checkWriteAllowed();
        requireTenant();
        // Requires 1 to 100 selected keys, and every replacement key must also be selected.
        if (reviewed == null || selected == null || replacements == null || selected.isEmpty()
                || selected.size() > 100 || !selected.containsAll(replacements)) {
            throw invalid();
        }
        Set<String> known = reviewed.rows().stream()
                .map(row -> row.value().key())
                .collect(Collectors.toSet());
        if (!known.containsAll(selected)) {
            throw invalid();
        }

        // People and then portfolios are locked in ascending id order, so concurrent imports
        // acquire the locks in the same sequence.
        reviewed.targets().stream()
                .map(PensionImportTarget::personId)
                .distinct()
                .sorted()
                .forEach(id -> {
                    Persona person = requirePerson(id);
                    entityManager.lock(person, LockModeType.PESSIMISTIC_WRITE);
                });
        reviewed.targets().stream()
                .filter(target -> target.portfolioId() != null)
                .sorted((first, second) -> first.portfolioId().compareTo(second.portfolioId()))
                .forEach(target -> entityManager.lock(requireTarget(target), LockModeType.PESSIMISTIC_WRITE));
        // The preview is rebuilt under the locks from the same targets; any difference in rows or
        // versions from the reviewed copy means data changed since review.
        PensionImportPreview current = preview(reviewed.targets());
        if (!reviewed.equals(current)) {
            throw new PensionImportException("stale");
        }
        // A selected row that reports a conflict must also be listed in replacements, or the whole
        // import is refused.
        for (PensionImportRow row : reviewed.rows()) {
            if (selected.contains(row.value().key())
                    && row.conflict() && !replacements.contains(row.value().key())) {
                throw new PensionImportException("conflict");
            }
        }

        Map<String, List<PensionImportRow>> selectedRows = reviewed.rows().stream()
                .filter(row -> selected.contains(row.value().key()))
                .collect(Collectors.groupingBy(PensionImportRow::targetKey));
        // For each new portfolio being created, the stripped name must be unique for that person
        // within this request and must not match an existing pension fund portfolio of the person.
        Set<String> names = new HashSet<>();
        for (PensionImportTarget target : reviewed.targets()) {
            if (!selectedRows.containsKey(target.key()) || target.portfolioId() != null) {
                continue;
            }
            String name = target.newName().strip();
            if (!names.add(target.personId() + ":" + name)) {
                throw new PensionImportException("nameExists");
            }
            PortfolioSearch search = new PortfolioSearch();
            search.setType(PortfolioType.PENSION_FUND);
            search.setPersonaId(target.personId());
            search.setExactName(name);
            if (portfolios.countEntity(search) > 0) {
                throw new PensionImportException("nameExists");
            }
        }

        // Insertion order keeps the affected portfolio ids in target order for the result.
        Set<Long> affected = new LinkedHashSet<>();
        for (PensionImportTarget target : reviewed.targets()) {
            List<PensionImportRow> rows = selectedRows.get(target.key());
            if (rows == null) {
                continue;
            }
            Portfolio portfolio;
            if (target.portfolioId() == null) {
                portfolio = new Portfolio();
                portfolio.setName(target.newName().strip());
                portfolio.setType(PortfolioType.PENSION_FUND);
                portfolio.setCurrency(Currency.CHF);
                portfolio.setTaxClassification(
                        PortfolioType.PENSION_FUND.getDefaultTaxClassification());
                portfolio.setPersonas(Set.of(requirePerson(target.personId())));
                portfolios.saveEntity(portfolio);
            } else {
                portfolio = requireTarget(target);
                // validateTarget already required linkPerson for an unowned portfolio, so its
                // master data is rewritten unchanged except for the person now linked.
                if (portfolio.getPersonas().isEmpty()) {
                    PortfolioMasterDataUpdate old = PortfolioMasterDataUpdate.from(portfolio);
                    portfolios.updateMasterData(portfolio.getId(), new PortfolioMasterDataUpdate(
                            old.name(),
                            old.description(),
                            old.investmentProfile(),
                            old.annualFeeRate(),
                            old.taxClassification(),
                            old.oneEPlan(),
                            old.liquidationParameters(),
                            Set.of(target.personId())));
                }
            }
            snapshots.importReviewedValues(portfolio.getId(), rows);
            affected.add(portfolio.getId());
        }
        // Created and replaced counts cover selected rows only, while the unchanged count covers
        // all reviewed rows.
        return new PensionImportResult(
                (int) reviewed.rows().stream()
                        .filter(row -> selected.contains(row.value().key())
                                && row.snapshotId() == null)
                        .count(),
                (int) reviewed.rows().stream()
                        .filter(row -> selected.contains(row.value().key()) && row.conflict())
                        .count(),
                (int) reviewed.rows().stream().filter(PensionImportRow::unchanged).count(),
                List.copyOf(affected));
    }

    private Persona requirePerson(Long id) {
        if (id == null) {
            throw new PensionImportException("person");
        }
        // A null id and an unknown id both fail with the same person reason.
        return people.getEntity(id).orElseThrow(() -> new PensionImportException("person"));
    }

    /**
     * Reloads the portfolio by id and applies the same target rules that preview applied.
     */
    private Portfolio requireTarget(PensionImportTarget target) {
        return validateTarget(target, portfolios.getEntity(target.portfolioId()).orElse(null));
    }

    private Map<Long, Portfolio> resolvePortfolios(List<PensionImportTarget> targets) {
        List<Long> ids = targets.stream()
                .map(PensionImportTarget::portfolioId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        if (ids.isEmpty()) {
            return Map.of();
        }
        PortfolioSearch search = new PortfolioSearch();
        search.setPortfolioIds(ids);
        // The page size equals the number of distinct ids so that one page holds them all; ids not
        // found are absent from the map and then fail validateTarget.
        return portfolios.findAllEntities(search, PageRequest.of(0, ids.size()))
                .collect(Collectors.toMap(
                        AbstractBaseEntity::getId,
                        portfolio -> portfolio));
    }

    /**
     * Accepts only a CHF pension fund with no persona or exactly one persona. That one persona
     * must be the target person, and an unowned portfolio needs linkPerson set; && binds tighter
     * than || here.
     */
    private Portfolio validateTarget(PensionImportTarget target, Portfolio portfolio) {
        if (portfolio == null || portfolio.getType() != PortfolioType.PENSION_FUND
                || portfolio.getCurrency() != Currency.CHF || portfolio.getPersonas().size() > 1
                || !portfolio.getPersonas().isEmpty()
                && portfolio.getPersonas().stream().noneMatch(
                person -> Objects.equals(person.getId(), target.personId()))
                || portfolio.getPersonas().isEmpty() && !target.linkPerson()) {
            throw new PensionImportException("portfolio");
        }
        return portfolio;
    }

    /**
     * Dates may not be after today by the injected clock.
     */
    private void validateValue(PensionImportValue value) {
        if (value == null || value.key() == null || value.key().isBlank()
                || value.key().length() > 80 || value.date() == null
                || value.date().isAfter(LocalDate.now(clock)) || value.amount() == null) {
            throw invalid();
        }
        BigDecimal amount = value.amount();
        // Amounts must be non-negative with a scale of 0 to 2 and at most 17 integer digits, so
        // 1234.567 (scale 3) and 1E+3 (scale -3) both fail.
        if (amount.signum() < 0 || amount.scale() > 2 || amount.precision() - amount.scale() > 17
                || amount.scale() < 0) {
            throw invalid();
        }
    }

    /**
     * A missing tenant is reported with the person reason code.
     */
    private void requireTenant() {
        if (tenantProvider.getCurrentTenantId().isEmpty()) {
            throw new PensionImportException("person");
        }
    }

    private PensionImportException invalid() {
        return new PensionImportException("invalid");
    }
}
