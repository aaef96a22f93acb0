/*
 * Decides which workflow step, and which element on the page, each data gap belongs to. resolve
 * maps a gap to a step through ordered rules on entity type, then field name, then category, with
 * DATA_CHECK as the catch-all. resolveTarget adds a selector, preferring an attribute anchor for
 * the specific entity and otherwise using the step's section id. groupByWorkflowStep and
 * resolveFirstTarget build on these two methods for lists of gaps.
 */
package ch.horizon.ui.finance.view.consulting.workflow;

import ch.horizon.finance.dto.consulting.DataGap;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Maps projection data gaps to workflow steps and optional gap-local anchors.
 */
public final class ConsultingDataGapTargetResolver {

  /**
   * The gaps of one step; the list is copied into an immutable list, and null becomes empty.
   */
  public record DataGapGroup(ConsultingWorkflowStep step, List<DataGap> dataGaps) {
    public DataGapGroup {
      dataGaps = dataGaps == null ? List.of() : List.copyOf(dataGaps);
    }

    public long blockingCount() {
      return dataGaps.stream().filter(DataGap::blocking).count();
    }
  }

  public record Target(ConsultingWorkflowStep step, String selector) {
  }

  /**
   * The display order of the groups; it holds every step that resolve can return, so grouping
   * drops no gap.
   */
  private static final List<ConsultingWorkflowStep> DATA_GAP_ORDER = List.of(
      ConsultingWorkflowStep.BASELINE,
      ConsultingWorkflowStep.PERSONAS,
      ConsultingWorkflowStep.SCENARIO,
      ConsultingWorkflowStep.ASSETS,
      ConsultingWorkflowStep.CASHFLOWS,
      ConsultingWorkflowStep.REAL_ESTATE,
      ConsultingWorkflowStep.TARGET_ALLOCATION,
      ConsultingWorkflowStep.DATA_CHECK);

  private ConsultingDataGapTargetResolver() {
  }

  public static List<DataGapGroup> groupByWorkflowStep(List<DataGap> dataGaps) {
    if (dataGaps == null || dataGaps.isEmpty()) {
      return List.of();
    }
    // Within each group the gaps keep their input order; the groups are then sorted by
    // DATA_GAP_ORDER, not by first appearance.
    var grouped = dataGaps.stream()
        .collect(Collectors.groupingBy(
            ConsultingDataGapTargetResolver::resolve,
            LinkedHashMap::new,
            Collectors.toList()));
    return DATA_GAP_ORDER.stream()
        .filter(grouped::containsKey)
        .map(step -> new DataGapGroup(step, grouped.get(step)))
        .toList();
  }

  public static ConsultingWorkflowStep resolve(DataGap dataGap) {
    if (dataGap == null) {
      return ConsultingWorkflowStep.DATA_CHECK;
    }
    var entityType = dataGap.entityType();
    var field = dataGap.field();

    // A Projection gap whose field is not listed here does not return; it falls through to the
    // field and category rules below.
    if ("Projection".equals(entityType)) {
      if (matches(field, "name", "type", "simulationStart", "targetYear", "baseCurrency", "lifeExpectancy")) {
        return ConsultingWorkflowStep.BASELINE;
      }
      if (matches(field, "scenario")) {
        return ConsultingWorkflowStep.SCENARIO;
      }
      if (matches(field, "involvedPersonas")) {
        return ConsultingWorkflowStep.PERSONAS;
      }
      if (matches(field, "primaryCashMember", "capitalWithdrawalTax", "baseCurrency")) {
        return ConsultingWorkflowStep.ASSETS;
      }
      if (matches(field, "realEstateSaleTax")) {
        return ConsultingWorkflowStep.REAL_ESTATE;
      }
    }
    if ("Scenario".equals(entityType)) {
      return ConsultingWorkflowStep.SCENARIO;
    }
    if ("Persona".equals(entityType)) {
      return ConsultingWorkflowStep.PERSONAS;
    }
    // The field checks in these conditions apply to any entity type; for example, an unknown
    // entity with field 'timing' resolves to CASHFLOWS.
    if ("ProjectionPortfolio".equals(entityType) || matches(field, "primaryCashMember")) {
      return ConsultingWorkflowStep.ASSETS;
    }
    if ("EmploymentIncome".equals(entityType) || "RecurringStream".equals(entityType)
        || "FinancialGoal".equals(entityType) || matches(field, "timing")) {
      return ConsultingWorkflowStep.CASHFLOWS;
    }
    if ("ProjectionRealEstate".equals(entityType) || "RealEstate".equals(entityType)) {
      return ConsultingWorkflowStep.REAL_ESTATE;
    }
    if ("ProjectionTargetAllocation".equals(entityType)
        || "AssetClass".equals(entityType)
        || matches(field, "targetAllocation", "assetClass", "targetPercentage")) {
      return ConsultingWorkflowStep.TARGET_ALLOCATION;
    }
    // Category is consulted only after every entity-type and field rule has failed; for example,
    // entity 'Household' with a null field and category HOUSEHOLD gives PERSONAS.
    if (dataGap.category() == DataGap.Category.PROJECTION_SETUP) {
      return ConsultingWorkflowStep.BASELINE;
    }
    if (dataGap.category() == DataGap.Category.HOUSEHOLD) {
      return ConsultingWorkflowStep.PERSONAS;
    }
    if (dataGap.category() == DataGap.Category.CASHFLOW) {
      return ConsultingWorkflowStep.CASHFLOWS;
    }
    if (dataGap.category() == DataGap.Category.ASSUMPTION) {
      return ConsultingWorkflowStep.SCENARIO;
    }
    return ConsultingWorkflowStep.DATA_CHECK;
  }

  /**
   * The ~= operator matches one whitespace-separated token of the attribute, so one element can
   * serve several anchors. Example: EmploymentIncome with id 12 gives CASHFLOWS and
   * [data-consulting-gap-target~="employmentincome-12"]; with no id the selector is '#' plus the
   * step's element id.
   */
  public static Target resolveTarget(DataGap dataGap) {
    var step = resolve(dataGap);
    var anchor = anchorToken(dataGap);
    return new Target(
        step,
        anchor != null
            ? "[data-consulting-gap-target~=\"" + anchor + "\"]"
            : "#" + step.elementId());
  }

  /**
   * Prefers the first blocking gap and otherwise takes the first gap of any kind; null or empty
   * input points at the DATA_CHECK section.
   */
  public static Target resolveFirstTarget(List<DataGap> dataGaps) {
    if (dataGaps == null || dataGaps.isEmpty()) {
      return new Target(ConsultingWorkflowStep.DATA_CHECK, "#" + ConsultingWorkflowStep.DATA_CHECK.elementId());
    }
    return dataGaps.stream()
        .filter(DataGap::blocking)
        .findFirst()
        .or(() -> dataGaps.stream().findFirst())
        .map(ConsultingDataGapTargetResolver::resolveTarget)
        .orElseGet(() -> new Target(ConsultingWorkflowStep.DATA_CHECK, "#" + ConsultingWorkflowStep.DATA_CHECK.elementId()));
  }

  /**
   * A missing case or snapshot counts as an empty list.
   */
  public static Target resolveFirstTarget(ConsultingCockpitCase consultingCase) {
    return resolveFirstTarget(consultingCase != null && consultingCase.snapshot() != null
        ? consultingCase.snapshot().dataGaps()
        : List.of());
  }

  public static String targetSelector(String selector, ConsultingWorkflowStep step) {
    return selector == null || selector.isBlank() ? "#" + step.elementId() : selector;
  }

  /**
   * Each token is the entity type in lower case plus the id. 'Portfolio' gets a token although
   * resolve has no entity rule for it, so its step comes from the field or category rules. Unknown
   * types and null inputs give null, which makes resolveTarget use the step's section.
   */
  public static String anchorToken(String entityType, Long entityId) {
    if (entityType == null || entityId == null) {
      return null;
    }
    return switch (entityType) {
      case "Persona" -> "persona-" + entityId;
      case "ProjectionPortfolio" -> "projectionportfolio-" + entityId;
      case "Portfolio" -> "portfolio-" + entityId;
      case "EmploymentIncome" -> "employmentincome-" + entityId;
      case "RecurringStream" -> "recurringstream-" + entityId;
      case "FinancialGoal" -> "financialgoal-" + entityId;
      case "ProjectionRealEstate" -> "projectionrealestate-" + entityId;
      case "RealEstate" -> "realestate-" + entityId;
      default -> null;
    };
  }

  private static String anchorToken(DataGap dataGap) {
    return dataGap != null ? anchorToken(dataGap.entityType(), dataGap.entityId()) : null;
  }

  private static boolean matches(String value, String... candidates) {
    if (value == null) {
      return false;
    }
    for (var candidate : candidates) {
      if (candidate.equals(value)) {
        return true;
      }
    }
    return false;
  }
}
