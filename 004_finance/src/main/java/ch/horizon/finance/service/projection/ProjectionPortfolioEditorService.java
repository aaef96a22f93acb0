/*
 * Backs an editor for one portfolio member of a projection. Callers load the projection, page
 * through a portfolio's snapshots, take a detached copy of the member with draft, edit it, and
 * submit it to save with the version they started from. save validates the draft's values, checks
 * the tenant and the version, and resolves the persona, the liquidation target and the reference
 * snapshot against the projection's own collections or the snapshot service. It then copies the
 * values onto the managed member, derives its start value, marks the projection's asset simulation
 * stale and saves the projection. Failures raise business errors with one of two message keys.
 */
package ch.horizon.finance.service.projection;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.portfolio.PortfolioSnapshotSearch;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.portfolio.InvestmentProfile;
import ch.horizon.finance.model.portfolio.LiquidationParameters;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionSimulationChangeArea;
import ch.horizon.finance.service.portfolio.PortfolioSnapshotService;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import org.springframework.data.domain.Pageable;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectionPortfolioEditorService {
    private final ProjectionService projections;
    private final PortfolioSnapshotService snapshots;
    private final Clock clock;

    public ProjectionPortfolioEditorService(ProjectionService projections, PortfolioSnapshotService snapshots, Clock clock) {
        this.projections = projections; this.snapshots = snapshots; this.clock = clock;
    }

    /**
     * Read-only lookup used by save as well. A missing projection gives the invalid-reference
     * error rather than an empty result.
     */
    @Transactional(readOnly = true)
    public Projection loadPlanning(Long id) { return projections.getEntity(id).orElseThrow(ProjectionPortfolioEditorService::invalidReference); }

    /**
     * Snapshot paging and countSnapshots build the same portfolio-id search, so the count matches
     * the total across all pages.
     */
    @Transactional(readOnly = true)
    public List<PortfolioSnapshot> snapshots(Long portfolioId, Pageable page) {
        PortfolioSnapshotSearch search = new PortfolioSnapshotSearch();
        search.setPortfolioId(portfolioId);
        return snapshots.findAllEntities(search, page).toList();
    }

    @Transactional(readOnly = true)
    public long countSnapshots(Long portfolioId) {
        PortfolioSnapshotSearch search = new PortfolioSnapshotSearch();
        search.setPortfolioId(portfolioId);
        return snapshots.countEntity(search);
    }

    /**
     * Static value checks run first, so a malformed draft fails before any database read. The
     * member to update is found by the draft's id among this projection's members, which means an
     * id belonging to another projection fails as an invalid reference.
     */
    @Transactional
    public Projection save(Long projectionId, ProjectionPortfolio draft, int expectedVersion) {
        DemoAccess.checkWriteAllowed();
        validate(draft);
        Projection planning = loadPlanning(projectionId);
        ProjectionPortfolio current = planning.getMembers().stream()
                .filter(member -> Objects.equals(member.getId(), draft.getId()))
                .findFirst().orElseThrow(ProjectionPortfolioEditorService::invalidReference);
        if (!Objects.equals(current.getTenantId(), planning.getTenantId())) throw invalidReference();
        // Repeats the age-order check, this time with the earliest age taken from merging the
        // portfolio's stored liquidation parameters with the draft's. For example, a planned age
        // of 60 against a merged earliest age of 62 fails.
        Integer plannedAge = draft.getLiquidationParameters().getPlannedLiquidationAge();
        Integer earliestAge = current.getPortfolio().getLiquidationParameters()
                .merge(draft.getLiquidationParameters()).getEarliestWithdrawalAge();
        if (plannedAge != null && earliestAge != null && plannedAge < earliestAge) throw invalidValues();
        // The version compared is the member's own, not the projection's. A mismatch surfaces as
        // Spring's optimistic locking failure.
        if (current.getVersion() != expectedVersion) throw new ObjectOptimisticLockingFailureException("Planning member changed concurrently.", null);
        // The draft must name the same portfolio as the stored member, so this method cannot move
        // a member to another portfolio.
        if (draft.getPortfolio() == null || !Objects.equals(current.getPortfolio().getId(), draft.getPortfolio().getId())) throw invalidReference();
        // A null persona clears the owner. Otherwise the persona must be one of the projection's
        // involved personas and belong to the same tenant.
        Persona owner = draft.getPersona() == null ? null : planning.getInvolvedPersonas().stream()
                .filter(person -> Objects.equals(person.getId(), draft.getPersona().getId())
                        && Objects.equals(person.getTenantId(), planning.getTenantId()))
                .findFirst().orElseThrow(ProjectionPortfolioEditorService::invalidReference);
        // The liquidation target must be a different member of the same projection and tenant. A
        // member that points to itself finds no match and fails.
        ProjectionPortfolio target = draft.getLiquidationTargetMember() == null ? null : planning.getMembers().stream()
                .filter(member -> Objects.equals(member.getId(), draft.getLiquidationTargetMember().getId())
                        && !Objects.equals(member.getId(), current.getId())
                        && Objects.equals(member.getTenantId(), planning.getTenantId()))
                .findFirst().orElseThrow(ProjectionPortfolioEditorService::invalidReference);
        // The snapshot is reloaded by id instead of taken from the draft. Lines below require it
        // to belong to the member's portfolio.
        PortfolioSnapshot reference = draft.getReferenceSnapshot() == null ? null
                : snapshots.getEntity(draft.getReferenceSnapshot().getId()).orElseThrow(ProjectionPortfolioEditorService::invalidReference);
        if (reference != null && !Objects.equals(reference.getPortfolio().getId(), current.getPortfolio().getId())) throw invalidReference();
        // References are assigned here because copyValues only copies plain values and never
        // touches them.
        current.setPersona(owner); current.setReferenceSnapshot(reference); current.setLiquidationTargetMember(target);
        // The manual override takes precedence, then the snapshot amount, then zero. With no
        // override and a snapshot of 5000, the start value becomes 5000, the same order
        // ProjectionPortfolioService uses.
        copyValues(draft, current); current.setCalculatedStartValue(current.getManualOverrideValue() != null
                ? current.getManualOverrideValue() : reference != null ? reference.getAmount() : BigDecimal.ZERO);
        // The stale timestamp comes from the injected clock, which lets tests fix the time.
        planning.markSimulationStale(ProjectionSimulationChangeArea.ASSETS, LocalDateTime.now(clock));
        projections.saveEntity(planning); return planning;
    }

    /**
     * The copy shares the references (projection, portfolio, persona, snapshot, target) with the
     * source. The liquidation parameters and the investment profile override are rebuilt by
     * copyValues, so editing them on the draft leaves the source unchanged.
     */
    public static ProjectionPortfolio draft(ProjectionPortfolio source) {
        ProjectionPortfolio draft = new ProjectionPortfolio();
        draft.setId(source.getId());
        draft.setProjection(source.getProjection());
        draft.setPortfolio(source.getPortfolio());
        draft.setPersona(source.getPersona());
        draft.setReferenceSnapshot(source.getReferenceSnapshot());
        draft.setLiquidationTargetMember(source.getLiquidationTargetMember());
        draft.setCalculatedStartValue(source.getCalculatedStartValue());
        copyValues(source, draft);
        return draft;
    }

    /**
     * Expects from to carry liquidation parameters, because they are rebuilt from their four
     * fields without a null check.
     */
    private static void copyValues(ProjectionPortfolio from, ProjectionPortfolio to) {
        to.setManualOverrideValue(from.getManualOverrideValue());
        to.setWithdrawalPriority(from.getWithdrawalPriority());
        to.setInvestmentPriority(from.getInvestmentPriority());
        to.setExpectedReturnDelta(from.getExpectedReturnDelta());
        to.setAnnualFeeRate(from.getAnnualFeeRate());
        to.setMaxAnnualContribution(from.getMaxAnnualContribution());
        LiquidationParameters source = from.getLiquidationParameters();
        to.setLiquidationParameters(new LiquidationParameters(source.getEarliestWithdrawalAge(),
                source.getPlannedLiquidationAge(), source.getLiquidationFee(), source.getConversionRate()));
        InvestmentProfile sourceOverride = from.getInvestmentProfileOverride();
        // A missing override on the source also clears any override on the target.
        if (sourceOverride == null) { to.setInvestmentProfileOverride(null); return; }
        InvestmentProfile override = new InvestmentProfile();
        override.setRiskRating(sourceOverride.getRiskRating());
        override.setInvestmentRegion(sourceOverride.getInvestmentRegion());
        override.setEsgClassification(sourceOverride.getEsgClassification());
        override.setInvestmentStrategy(sourceOverride.getInvestmentStrategy());
        override.setLiquidityProfile(sourceOverride.getLiquidityProfile());
        // An override whose five fields are all null is stored as null, not as an empty profile.
        to.setInvestmentProfileOverride(override.getRiskRating() == null && override.getInvestmentRegion() == null
                && override.getEsgClassification() == null && override.getInvestmentStrategy() == null
                && override.getLiquidityProfile() == null ? null : override);
    }

    /**
     * Static so the editor can check a draft before calling save. The draft must carry liquidation
     * parameters, since they are dereferenced directly. Priorities may be null but never negative.
     */
    public static void validate(ProjectionPortfolio draft) {
        if (draft == null || draft.getId() == null) throw invalidReference();
        // The flag says whether negatives are rejected: the manual override and the expected
        // return delta may be negative. Amounts allow two decimals and the two rates allow four.
        decimal(draft.getManualOverrideValue(), false, 2); decimal(draft.getMaxAnnualContribution(), true, 2);
        decimal(draft.getLiquidationParameters().getLiquidationFee(), true, 2);
        decimal(draft.getExpectedReturnDelta(), false, 4); decimal(draft.getAnnualFeeRate(), true, 4);
        decimal(draft.getLiquidationParameters().getConversionRate(), true, 2);
        age(draft.getLiquidationParameters().getEarliestWithdrawalAge());
        age(draft.getLiquidationParameters().getPlannedLiquidationAge());
        if ((draft.getWithdrawalPriority() != null && draft.getWithdrawalPriority() < 0)
                || (draft.getInvestmentPriority() != null && draft.getInvestmentPriority() < 0)) throw invalidValues();
        // The earliest age comes from the draft's effective parameters, while the planned age
        // comes from its own parameters.
        Integer earliest = draft.getEffectiveLiquidationParameters().getEarliestWithdrawalAge();
        Integer planned = draft.getLiquidationParameters().getPlannedLiquidationAge();
        if (earliest != null && planned != null && planned < earliest) throw invalidValues();
    }

    /**
     * Null passes. The positive flag rejects only negatives, so zero is accepted. Scale is
     * measured after stripping trailing zeros, so 1.500 counts as scale 1. Integer digits are
     * precision minus scale: 100 strips to 1E+2, giving 1 - (-2) = 3 digits. A value of 1E+15 has
     * 16 and fails.
     */
    private static void decimal(BigDecimal value, boolean positive, int scale) {
        if (value == null) return; BigDecimal normalized = value.stripTrailingZeros();
        if ((positive && value.signum() < 0) || normalized.scale() > scale || normalized.precision() - normalized.scale() > 15) throw invalidValues();
    }
    /**
     * Ages from 0 to 130 inclusive are accepted, and null is allowed.
     */
    private static void age(Integer age) { if (age != null && (age < 0 || age > 130)) throw invalidValues(); }
    private static BusinessValidationException invalidReference() { return new BusinessValidationException("#projection.validation.invalid-portfolio-reference"); }
    private static BusinessValidationException invalidValues() { return new BusinessValidationException("#projection.validation.member-values"); }
}
