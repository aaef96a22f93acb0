/*
 * Turns a list of projections into consultant-facing proposal variants. Each variant carries a
 * purpose key and the first way the proposal differs from the baseline. resolve picks the first
 * baseline, then maps every other non-null projection through toVariant, ordered by descending id.
 * purposeKey reads keywords from the name and falls back on the projection type. primaryDifference
 * compares baseline and proposal field by field in a fixed priority order and stops at the first
 * mismatch. Results are translation keys plus an optional detail string, and no state is shared
 * between calls.
 */
package ch.horizon.ui.finance.service.consulting;

import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionTargetAllocation;
import ch.horizon.finance.model.projection.ProjectionType;
import ch.horizon.finance.model.strategy.WithdrawalStrategy;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Presentation mapping from projection diagnostics to consultant-facing proposal labels.
 */
public final class ConsultingProposalVariantResolver {

    /**
     * Holds only static methods, so no instance is ever created.
     */
    private ConsultingProposalVariantResolver() {
    }

    /**
     * Builds proposal variants from one baseline and non-baseline scenarios.
     */
    public static List<ConsultingProposalVariant> resolve(final List<Projection> projections) {
        // Null or empty input yields an empty list rather than null.
        if (projections == null || projections.isEmpty()) {
            return List.of();
        }
        // Only the first baseline in list order counts. Any later baselines are dropped by the
        // next filter and never become variants. With no baseline, this stays null and every
        // variant reports the no-baseline difference.
        final Projection baseline = projections.stream()
                .filter(projection -> projection != null && projection.isBaseline())
                .findFirst()
                .orElse(null);
        // Ids sort in reverse natural order with null ids last, so ids 3, null, 7 come out as 7,
        // 3, null. Null entries are skipped before sorting.
        return projections.stream()
                .filter(projection -> projection != null && !projection.isBaseline())
                .sorted(Comparator.comparing(AbstractBaseEntity::getId,
                        Comparator.nullsLast(Comparator.reverseOrder())))
                .map(proposal -> toVariant(baseline, proposal))
                .toList();
    }

    /**
     * Builds a single proposal variant.
     */
    public static ConsultingProposalVariant toVariant(final Projection baseline,
                                                      final Projection proposal) {
        // A null proposal yields null rather than a variant; resolve never passes one.
        if (proposal == null) {
            return null;
        }
        final Difference difference = primaryDifference(baseline, proposal);
        // The arguments are positional, so their order must match the variant's constructor.
        return new ConsultingProposalVariant(
                proposal.getId(),
                proposal.getName(),
                purposeKey(proposal),
                proposal.getProbabilityOfSuccess(),
                proposal.getLastSimulationAt(),
                proposal.getSimulationStaleSince(),
                proposal.getSimulationStaleArea(),
                difference.key(),
                difference.detail());
    }

    /**
     * Keyword groups are checked in order and the first hit wins, so "Steuer Stress" yields
     * tax-optimized. Names are matched before the type is consulted. A null projection or name
     * becomes an empty string that matches nothing, and a null projection then ends as
     * unclassified.
     */
    static String purposeKey(final Projection projection) {
        final String name = projection != null && projection.getName() != null
                ? projection.getName().toLowerCase(Locale.ROOT)
                : "";
        if (containsAny(name, "steuer", "tax")) {
            return "proposal.purpose.tax-optimized";
        }
        if (containsAny(name, "defensiv", "defensive", "sicherheit", "stress")) {
            return "proposal.purpose.defensive";
        }
        // Lowercasing does not turn "ü" into "ue", so both spellings are listed.
        if (containsAny(name, "früh", "frueh", "early", "fruehpension", "frühpension")) {
            return "proposal.purpose.early-retirement";
        }
        if (containsAny(name, "immobilien", "immobilie", "real estate", "verkauf")) {
            return "proposal.purpose.real-estate-sale";
        }
        // The type is only a fallback, used when no keyword matched.
        final ProjectionType type = projection != null ? projection.getType() : null;
        if (type == ProjectionType.EARLY_EXIT) {
            return "proposal.purpose.early-retirement";
        }
        if (type == ProjectionType.STRESS_TEST) {
            return "proposal.purpose.defensive";
        }
        if (type == ProjectionType.LIFE_EVENT) {
            return "proposal.purpose.custom";
        }
        return "proposal.purpose.unclassified";
    }

    /**
     * This is a plain substring test, so "tax" also matches inside a longer word such as "syntax".
     * Callers always pass a non-null value.
     */
    private static boolean containsAny(final String value, final String... needles) {
        for (final String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The priority is scenario name, target year, strategy, SWR, cash buffer, rebalancing,
     * allocations, member count, then real-estate count. A proposal differing in both target year
     * and SWR reports only target-year.
     */
    private static Difference primaryDifference(final Projection baseline, final Projection proposal) {
        if (baseline == null) {
            return new Difference("proposal.difference.no-baseline", null);
        }
        // Objects.equals lets two missing scenario names count as equal.
        if (!Objects.equals(scenarioName(baseline), scenarioName(proposal))) {
            return new Difference("proposal.difference.scenario", scenarioName(proposal));
        }
        if (!Objects.equals(baseline.getTargetYear(), proposal.getTargetYear())) {
            return new Difference("proposal.difference.target-year", stringValue(proposal.getTargetYear()));
        }

        final WithdrawalStrategy baselineStrategy = baseline.getWithdrawalParameters() != null
                ? baseline.getWithdrawalParameters().getStrategy()
                : null;
        final WithdrawalStrategy proposalStrategy = proposal.getWithdrawalParameters() != null
                ? proposal.getWithdrawalParameters().getStrategy()
                : null;
        // Enum identity comparison, so two projections without withdrawal parameters match (null
        // == null).
        if (baselineStrategy != proposalStrategy) {
            return new Difference("proposal.difference.strategy",
                    proposalStrategy != null ? proposalStrategy.name() : null);
        }

        final BigDecimal baselineSwr = baseline.getWithdrawalParameters() != null
                ? baseline.getWithdrawalParameters().getTargetSwrRate()
                : null;
        final BigDecimal proposalSwr = proposal.getWithdrawalParameters() != null
                ? proposal.getWithdrawalParameters().getTargetSwrRate()
                : null;
        // differentAmount treats null as zero, so a missing SWR and an explicit 0 are equal, as
        // are 0.040 and 0.04.
        if (differentAmount(baselineSwr, proposalSwr)) {
            // The detail is stripped of trailing zeros in plain notation, so 0.0400 becomes
            // "0.04". It is null when the proposal has no value.
            return new Difference("proposal.difference.swr", decimalValue(proposalSwr));
        }

        final BigDecimal baselineCashBuffer = baseline.getWithdrawalParameters() != null
                ? baseline.getWithdrawalParameters().getMinimumCashBuffer()
                : null;
        final BigDecimal proposalCashBuffer = proposal.getWithdrawalParameters() != null
                ? proposal.getWithdrawalParameters().getMinimumCashBuffer()
                : null;
        if (differentAmount(baselineCashBuffer, proposalCashBuffer)) {
            return new Difference("proposal.difference.cash-buffer", decimalValue(proposalCashBuffer));
        }

        final BigDecimal baselineRebalancing = baseline.getWithdrawalParameters() != null
                ? baseline.getWithdrawalParameters().getRebalancingTolerance()
                : null;
        final BigDecimal proposalRebalancing = proposal.getWithdrawalParameters() != null
                ? proposal.getWithdrawalParameters().getRebalancingTolerance()
                : null;
        if (differentAmount(baselineRebalancing, proposalRebalancing)) {
            return new Difference("proposal.difference.rebalancing", decimalValue(proposalRebalancing));
        }

        // Map equality uses BigDecimal.equals, which is scale-sensitive. The normalized values
        // make 25.0 and 25 compare equal. An asset class present on only one side still differs.
        if (!targetAllocations(baseline).equals(targetAllocations(proposal))) {
            return new Difference("proposal.difference.target-allocation", null);
        }

        // Only counts are compared, so swapping one member for another with the same count is not
        // reported here.
        if (safeSize(baseline.getMembers()) != safeSize(proposal.getMembers())) {
            return new Difference("proposal.difference.assets", String.valueOf(safeSize(proposal.getMembers())));
        }
        if (safeSize(baseline.getRealEstates()) != safeSize(proposal.getRealEstates())) {
            return new Difference("proposal.difference.real-estate", String.valueOf(safeSize(proposal.getRealEstates())));
        }

        // Reached only when every check above matched.
        return new Difference("proposal.difference.none", null);
    }

    private static String scenarioName(final Projection projection) {
        return projection != null && projection.getScenario() != null ? projection.getScenario().getName() : null;
    }

    /**
     * Null entries and entries without an asset class are dropped. For duplicate asset classes,
     * the later entry wins. normalize never returns null, which toMap would reject.
     */
    private static Map<AssetClass, BigDecimal> targetAllocations(final Projection projection) {
        if (projection == null || projection.getTargetAllocations() == null) {
            return Map.of();
        }
        return projection.getTargetAllocations().stream()
                .filter(Objects::nonNull)
                .filter(allocation -> allocation.getAssetClass() != null)
                .collect(Collectors.toMap(
                        ProjectionTargetAllocation::getAssetClass,
                        allocation -> normalize(allocation.getTargetPercentage()),
                        (left, right) -> right));
    }

    /**
     * compareTo already ignores scale, so the normalization here mainly maps null to zero.
     */
    private static boolean differentAmount(final BigDecimal left, final BigDecimal right) {
        return normalize(left).compareTo(normalize(right)) != 0;
    }

    private static BigDecimal normalize(final BigDecimal value) {
        return value != null ? value.stripTrailingZeros() : BigDecimal.ZERO;
    }

    /**
     * Unlike the comparison, a null value gives null here rather than "0".
     */
    private static String decimalValue(final BigDecimal value) {
        return value != null ? value.stripTrailingZeros().toPlainString() : null;
    }

    private static String stringValue(final Object value) {
        return value != null ? value.toString() : null;
    }

    /**
     * A null collection counts as zero, so null and empty match.
     */
    private static int safeSize(final Collection<?> values) {
        return values != null ? values.size() : 0;
    }

    /**
     * Consultant-facing difference marker.
     *
     * @param key translation key
     * @param detail optional detail value
     */
    private record Difference(String key, String detail) {
    }
}
