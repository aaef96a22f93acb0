/*
 * Turns a data gap into the correction the UI should offer: a plain scroll, or a specific dialog
 * with the field to focus. Every Correction also carries the scroll target from
 * ConsultingDataGapTargetResolver as a fallback step and selector, so a caller can scroll instead
 * of opening the dialog. Dispatch goes by entity type first, then by field for Projection and
 * ProjectionPortfolio gaps, and some field names are rewritten to the name the dialog uses.
 */
package ch.horizon.ui.finance.view.consulting.workflow;

import ch.horizon.finance.dto.consulting.DataGap;

/**
 * Maps diagnostic paths to a user-initiated workflow action mode for correction.
 */
public final class ConsultingDataGapCorrectionResolver {

  private ConsultingDataGapCorrectionResolver() {
  }

  public enum Action {
    SCROLL,
    BASELINE_DIALOG,
    PERSONA_LINK_OR_CREATE,
    PORTFOLIO_LINK_OR_SCROLL,
    SCENARIO_DIALOG,
    PERSONA_DIALOG,
    PORTFOLIO_MEMBER_DIALOG,
    EMPLOYMENT_INCOME_DIALOG,
    RECURRING_STREAM_DIALOG,
    FINANCIAL_GOAL_DIALOG,
    REAL_ESTATE_DIALOG
  }

  /**
   * fallbackStep and fallbackSelector are copied out of a resolver Target; focusField may be null.
   */
  public record Correction(Action action, String focusField, ConsultingWorkflowStep fallbackStep, String fallbackSelector) {

    public static Correction scroll(ConsultingDataGapTargetResolver.Target fallback) {
      return from(Action.SCROLL, null, fallback);
    }

    public static Correction dialog(Action action, String focusField, ConsultingDataGapTargetResolver.Target fallback) {
      return from(action, focusField, fallback);
    }

    private static Correction from(
        Action action,
        String focusField,
        ConsultingDataGapTargetResolver.Target fallback) {
      // A null fallback is replaced by the resolver's target for a null gap, which is the
      // DATA_CHECK step with its '#' element-id selector.
      var resolvedFallback = fallback != null
          ? fallback
          : ConsultingDataGapTargetResolver.resolveTarget(null);
      return new Correction(action, focusField, resolvedFallback.step(), resolvedFallback.selector());
    }
  }

  public static Correction resolve(DataGap dataGap) {
    var fallback = ConsultingDataGapTargetResolver.resolveTarget(dataGap);
    if (dataGap == null) {
      return Correction.scroll(fallback);
    }
    var entityType = dataGap.entityType();
    var field = dataGap.field();

    // A Projection 'scenario' gap opens the baseline dialog here, while its fallback step from the
    // target resolver is SCENARIO; Projection fields not listed only scroll.
    if ("Projection".equals(entityType)) {
      if (matches(field, "name", "type", "simulationStart", "targetYear", "baseCurrency", "lifeExpectancy", "scenario")) {
        return Correction.dialog(Action.BASELINE_DIALOG, field, fallback);
      }
      if ("involvedPersonas".equals(field)) {
        return Correction.dialog(Action.PERSONA_LINK_OR_CREATE, field, fallback);
      }
      if ("primaryCashMember".equals(field)) {
        return Correction.dialog(Action.PORTFOLIO_LINK_OR_SCROLL, field, fallback);
      }
      return Correction.scroll(fallback);
    }
    if ("Scenario".equals(entityType)) {
      return Correction.dialog(Action.SCENARIO_DIALOG, field, fallback);
    }
    if ("Persona".equals(entityType)) {
      // Example: a Persona gap with field 'taxData' and entity id 7 gives PERSONA_DIALOG focusing
      // 'canton', with fallback step PERSONAS and selector
      // [data-consulting-gap-target~="persona-7"].
      return Correction.dialog(Action.PERSONA_DIALOG, normalizePersonaField(field), fallback);
    }
    if ("ProjectionPortfolio".equals(entityType)) {
      if (matches(field, "persona", "owner", "manualOverrideValue", "withdrawalPriority", "investmentPriority")) {
        return Correction.dialog(Action.PORTFOLIO_MEMBER_DIALOG, normalizeOwnerField(field), fallback);
      }
      return Correction.scroll(fallback);
    }
    if ("EmploymentIncome".equals(entityType)) {
      return Correction.dialog(Action.EMPLOYMENT_INCOME_DIALOG, normalizeCashflowField(field), fallback);
    }
    if ("RecurringStream".equals(entityType)) {
      return Correction.dialog(Action.RECURRING_STREAM_DIALOG, normalizeCashflowField(field), fallback);
    }
    if ("FinancialGoal".equals(entityType)) {
      return Correction.dialog(Action.FINANCIAL_GOAL_DIALOG, normalizeCashflowField(field), fallback);
    }
    // Both real-estate entity types open the same dialog.
    if ("ProjectionRealEstate".equals(entityType) || "RealEstate".equals(entityType)) {
      return Correction.dialog(Action.REAL_ESTATE_DIALOG, normalizeRealEstateField(field), fallback);
    }
    return Correction.scroll(fallback);
  }

  private static String normalizeCashflowField(String field) {
    return "timing".equals(field) ? "startDate" : field;
  }

  private static String normalizePersonaField(String field) {
    return "taxData".equals(field) ? "canton" : field;
  }

  private static String normalizeOwnerField(String field) {
    return "owner".equals(field) ? "persona" : field;
  }

  /**
   * 'realEstateSaleTax' yields no focus field, so the dialog opens without focusing any field.
   */
  private static String normalizeRealEstateField(String field) {
    return "realEstateSaleTax".equals(field) ? null : field;
  }

  /**
   * A null value matches nothing; the candidates must be non-null.
   */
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
