/*
 * Holds an immutable summary of one advisory case for the cockpit and the work queue. It joins
 * plan and active-projection details, queue counts, simulation timing, a snapshot, proposal
 * variants and the offered actions. Two shorter constructors fill the trailing components with
 * defaults, and every construction ends in the compact constructor, which turns null variant and
 * action lists into empty immutable copies. withQueueState rebuilds the record with new queue
 * fields. The derived checks build on one another: the demo-result check reads DemoAccess, and the
 * simulation-result and staleness checks reuse it, so their answers follow the current demo mode.
 */
package ch.horizon.ui.finance.service.consulting;

import ch.horizon.core.model.Currency;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.consulting.AdvisorSnapshot;
import ch.horizon.finance.dto.consulting.ConsultingCase;
import ch.horizon.finance.dto.consulting.ConsultingCaseSnapshot;
import ch.horizon.finance.dto.consulting.ConsultingCaseStatus;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.finance.model.projection.ProjectionSimulationChangeArea;
import ch.horizon.finance.model.projection.ProjectionTargetAllocation;
import ch.horizon.finance.model.projection.ProjectionType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

/** Fall-Summary für Berater für Cockpit und Warteschlange. */
public record ConsultingCockpitCase(
        Long financialPlanId,
        String financialPlanName,
        String financialPlanDescription,
        Long activeProjectionId,
        String activeProjectionName,
        ProjectionType activeProjectionType,
        LocalDate activeProjectionSimulationStart,
        Integer activeProjectionTargetYear,
        String activeProjectionScenarioName,
        Currency activeProjectionBaseCurrency,
        Integer activeProjectionLifeExpectancy,
        Long baselineProjectionId,
        Long proposalProjectionId,
        ConsultingCaseStatus caseStatus,
        int dataGapCount,
        int blockingDataGapCount,
        /** Anzahl offener Beratungsaufgaben. */
        int taskCount,
        /** Anzahl kritischer offener Empfehlungen. */
        long criticalRecommendationCount,
        BigDecimal probabilityOfSuccess,
        LocalDateTime lastSimulationAt,
        LocalDateTime simulationStaleSince,
        ProjectionSimulationChangeArea simulationStaleArea,
        LocalDateTime lastUpdated,
        List<Persona> involvedPersonas,
        List<ProjectionPortfolio> portfolioMembers,
        List<ProjectionRealEstate> realEstateMembers,
        List<ProjectionTargetAllocation> targetAllocations,
        Long primaryCashMemberId,
        boolean readyForSimulation,
        ConsultingCaseSnapshot snapshot,
        List<ConsultingProposalVariant> proposalVariants,
        List<ConsultingAction> actions,
        /** Anzahl Zahlungsflüsse der aktiven Projektion; null, wenn nicht gesetzt. */
        Long cashflowEntryCount
) {

    /** Konstruktor ohne {@code cashflowEntryCount}. */
    public ConsultingCockpitCase(
            Long financialPlanId,
            String financialPlanName,
            String financialPlanDescription,
            Long activeProjectionId,
            String activeProjectionName,
            ProjectionType activeProjectionType,
            LocalDate activeProjectionSimulationStart,
            Integer activeProjectionTargetYear,
            String activeProjectionScenarioName,
            Currency activeProjectionBaseCurrency,
            Integer activeProjectionLifeExpectancy,
            Long baselineProjectionId,
            Long proposalProjectionId,
            ConsultingCaseStatus caseStatus,
            int dataGapCount,
            int blockingDataGapCount,
            int taskCount,
            long criticalRecommendationCount,
            BigDecimal probabilityOfSuccess,
            LocalDateTime lastSimulationAt,
            LocalDateTime simulationStaleSince,
            ProjectionSimulationChangeArea simulationStaleArea,
            LocalDateTime lastUpdated,
            List<Persona> involvedPersonas,
            List<ProjectionPortfolio> portfolioMembers,
            List<ProjectionRealEstate> realEstateMembers,
            List<ProjectionTargetAllocation> targetAllocations,
            Long primaryCashMemberId,
            boolean readyForSimulation,
            ConsultingCaseSnapshot snapshot,
            List<ConsultingProposalVariant> proposalVariants,
            List<ConsultingAction> actions) {
        // Leaves cashflowEntryCount null, meaning the count is not set, and hands everything else
        // unchanged to the canonical constructor.
        this(
                financialPlanId,
                financialPlanName,
                financialPlanDescription,
                activeProjectionId,
                activeProjectionName,
                activeProjectionType,
                activeProjectionSimulationStart,
                activeProjectionTargetYear,
                activeProjectionScenarioName,
                activeProjectionBaseCurrency,
                activeProjectionLifeExpectancy,
                baselineProjectionId,
                proposalProjectionId,
                caseStatus,
                dataGapCount,
                blockingDataGapCount,
                taskCount,
                criticalRecommendationCount,
                probabilityOfSuccess,
                lastSimulationAt,
                simulationStaleSince,
                simulationStaleArea,
                lastUpdated,
                involvedPersonas,
                portfolioMembers,
                realEstateMembers,
                targetAllocations,
                primaryCashMemberId,
                readyForSimulation,
                snapshot,
                proposalVariants,
                actions,
                null);
    }

    /**
     * Variant for callers that have neither proposal variants nor a cashflow count.
     */
    public ConsultingCockpitCase(
            Long financialPlanId,
            String financialPlanName,
            String financialPlanDescription,
            Long activeProjectionId,
            String activeProjectionName,
            ProjectionType activeProjectionType,
            LocalDate activeProjectionSimulationStart,
            Integer activeProjectionTargetYear,
            String activeProjectionScenarioName,
            Currency activeProjectionBaseCurrency,
            Integer activeProjectionLifeExpectancy,
            Long baselineProjectionId,
            Long proposalProjectionId,
            ConsultingCaseStatus caseStatus,
            int dataGapCount,
            int blockingDataGapCount,
            int taskCount,
            long criticalRecommendationCount,
            BigDecimal probabilityOfSuccess,
            LocalDateTime lastSimulationAt,
            LocalDateTime simulationStaleSince,
            ProjectionSimulationChangeArea simulationStaleArea,
            LocalDateTime lastUpdated,
            List<Persona> involvedPersonas,
            List<ProjectionPortfolio> portfolioMembers,
            List<ProjectionRealEstate> realEstateMembers,
            List<ProjectionTargetAllocation> targetAllocations,
            Long primaryCashMemberId,
            boolean readyForSimulation,
            ConsultingCaseSnapshot snapshot,
            List<ConsultingAction> actions) {
        // Passes an empty variant list and chains through the constructor above, so
        // cashflowEntryCount also ends up null.
        this(
                financialPlanId,
                financialPlanName,
                financialPlanDescription,
                activeProjectionId,
                activeProjectionName,
                activeProjectionType,
                activeProjectionSimulationStart,
                activeProjectionTargetYear,
                activeProjectionScenarioName,
                activeProjectionBaseCurrency,
                activeProjectionLifeExpectancy,
                baselineProjectionId,
                proposalProjectionId,
                caseStatus,
                dataGapCount,
                blockingDataGapCount,
                taskCount,
                criticalRecommendationCount,
                probabilityOfSuccess,
                lastSimulationAt,
                simulationStaleSince,
                simulationStaleArea,
                lastUpdated,
                involvedPersonas,
                portfolioMembers,
                realEstateMembers,
                targetAllocations,
                primaryCashMemberId,
                readyForSimulation,
                snapshot,
                List.of(),
                actions);
    }

    /**
     * Every constructor and withQueueState pass through here, so proposalVariants and actions are
     * never null on a built record. The other list components, such as involvedPersonas or
     * portfolioMembers, are stored as given and may be null.
     */
    public ConsultingCockpitCase {
        // List.copyOf yields an unmodifiable list that later changes by the caller cannot affect.
        // It throws NullPointerException if any element is null.
        proposalVariants = proposalVariants == null ? List.of() : List.copyOf(proposalVariants);
        actions = actions == null ? List.of() : List.copyOf(actions);
    }

    /** Kopie mit ersetzten Warteschlangenfeldern (Status, Datenlücken, Aufgaben, Aktionen). */
    public ConsultingCockpitCase withQueueState(
            ConsultingCaseStatus caseStatus,
            int dataGapCount,
            int blockingDataGapCount,
            int taskCount,
            List<ConsultingAction> actions) {
        // Every component except the five queue fields carries over unchanged, including proposal
        // variants and the cashflow count. Going through the canonical constructor copies the new
        // action list again, and a null list becomes empty.
        return new ConsultingCockpitCase(
                financialPlanId,
                financialPlanName,
                financialPlanDescription,
                activeProjectionId,
                activeProjectionName,
                activeProjectionType,
                activeProjectionSimulationStart,
                activeProjectionTargetYear,
                activeProjectionScenarioName,
                activeProjectionBaseCurrency,
                activeProjectionLifeExpectancy,
                baselineProjectionId,
                proposalProjectionId,
                caseStatus,
                dataGapCount,
                blockingDataGapCount,
                taskCount,
                criticalRecommendationCount,
                probabilityOfSuccess,
                lastSimulationAt,
                simulationStaleSince,
                simulationStaleArea,
                lastUpdated,
                involvedPersonas,
                portfolioMembers,
                realEstateMembers,
                targetAllocations,
                primaryCashMemberId,
                readyForSimulation,
                snapshot,
                proposalVariants,
                actions,
                cashflowEntryCount);
    }

    /**
     * A case without an active projection is treated as not started. The registry then offers only
     * baseline creation, and the resolver points to it.
     */
    public boolean hasActiveProjection() {
        return activeProjectionId != null;
    }

    /**
     * Returns null when no snapshot is present, instead of failing.
     */
    public AdvisorSnapshot advisorSnapshot() {
        return snapshot != null ? snapshot.advisorSnapshot() : null;
    }

    /**
     * A demo result counts only in demo mode, and only when the case is ready, has no blocking
     * data gaps, and the snapshot's active outcome carries a simulation result. A null anywhere
     * along the snapshot chain yields false.
     */
    public boolean hasDemoResult() {
        return DemoAccess.isDemo()
                && readyForSimulation
                && blockingDataGapCount == 0
                && snapshot != null
                && snapshot.activeOutcome() != null
                && snapshot.activeOutcome().simulationResult() != null;
    }

    /**
     * Any one signal is enough: a demo result, a recorded simulation time or a stored success
     * probability. A case with only probabilityOfSuccess set therefore counts as simulated.
     */
    public boolean hasSimulationResult() {
        return hasDemoResult() || lastSimulationAt != null || probabilityOfSuccess != null;
    }

    /**
     * A usable demo result hides staleness; otherwise a set simulationStaleSince marks the result
     * stale. The resolver suggests a rerun only when this is true and the case is also ready for
     * simulation.
     */
    public boolean simulationStale() {
        return !hasDemoResult() && simulationStaleSince != null;
    }

    /**
     * Before any id is compared, the case must be ready with no blocking gaps and must have plan
     * and baseline ids. The snapshot must also hold a comparison summary, its own case, a
     * validation result that reports valid, and an active outcome with a simulation result.
     */
    public boolean hasReadyComparison() {
        if (!readyForSimulation
                || blockingDataGapCount > 0
                || financialPlanId == null
                || baselineProjectionId == null
                || snapshot == null
                || snapshot.comparisonSummary() == null
                || snapshot.consultingCase() == null
                || snapshot.validationResult() == null
                || !snapshot.validationResult().isValid()
                || snapshot.activeOutcome() == null
                || snapshot.activeOutcome().simulationResult() == null) {
            // Any missing piece gives a plain false, so callers need no null checks of their own.
            return false;
        }
        ConsultingCase consultingCase = snapshot.consultingCase();
        // The snapshot must describe this very case and a real pair. Example: plan 5, active 11,
        // baseline 11, with a snapshot case of plan 5, active 11, baseline 11 and proposal 12.
        // This passes if some proposal variant has projectionId 12, and fails if the proposal is
        // 11 or no variant carries 12. Objects.equals lets two null active ids match. The baseline
        // id is known to be non-null here, and proposalVariants is never null.
        return Objects.equals(financialPlanId, consultingCase.financialPlanId())
                && Objects.equals(activeProjectionId, consultingCase.activeProjectionId())
                && baselineProjectionId.equals(consultingCase.baselineProjectionId())
                && consultingCase.proposalProjectionId() != null
                && !baselineProjectionId.equals(consultingCase.proposalProjectionId())
                && proposalVariants.stream()
                .anyMatch(variant -> consultingCase.proposalProjectionId().equals(variant.projectionId()));
    }
}
