/*
 * Turns a cashflow source or a persona's retirement into a timeline entry clipped to the
 * projection period. cashflow resolves the start and end triggers into dates, applies one-time,
 * month-boundary and retirement cut-offs, and then clips the result to the period. When it cannot
 * produce a valid range, it returns null dates and a notice key: "unknown", "invalid" or
 * "outside". pension yields a single-day entry on the retirement date. That date comes from
 * retirement, which is birth date plus target retirement age and is null in SWR-based mode or when
 * data is missing.
 */
package ch.horizon.ui.finance.view.consulting.sections;

import ch.horizon.finance.model.cashflow.CashflowSource;
import ch.horizon.finance.model.cashflow.CashflowTiming;
import ch.horizon.finance.model.pension.RetirementMode;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.strategy.TimingTriggerType;

import java.time.LocalDate;
import java.time.YearMonth;

/** A planning event resolved against the active projection target period. */
public record PlanningTimelineEntry(String name, String person, String kind, LocalDate start, LocalDate end,
                                    String notice, boolean point) {

    public static PlanningTimelineEntry cashflow(CashflowSource source, String kind,
                                                 LocalDate periodStart, LocalDate periodEnd) {
        CashflowTiming timing = source.getTiming();
        Persona owner = source.getPersona();
        if (timing == null) {
            return entry(source, kind, null, null, "unknown", false);
        }
        // A DATE or untyped trigger without a date falls back to the period start here and to the
        // period end for the end trigger.
        LocalDate start = resolve(timing.getStartTriggerType(), timing.getStartDate(), timing.getStartAge(),
            owner, periodStart);
        LocalDate end = resolve(timing.getEndTriggerType(), timing.getEndDate(), timing.getEndAge(),
            owner, periodEnd);
        boolean point = timing.isOneTimeEvent();
        // A one-time event ends on its start day, and its end trigger is ignored.
        if (point) {
            end = start;
        }
        if (start == null || end == null) {
            return entry(source, kind, null, null, "unknown", point);
        }
        // Example: an end age of 65 for someone born 1970-07-15 gives 2035-07-15, which moves back
        // to 2035-06-30.
        if (!point && (timing.getEndTriggerType() == TimingTriggerType.AGE
            || timing.getEndTriggerType() == TimingTriggerType.RETIREMENT)) {
            // Age and retirement ends stop on the last day before the month in which they fall.
            end = YearMonth.from(end).atDay(1).minusDays(1);
        }
        // A source that is not active after retirement is cut off at the day before the owner's
        // retirement month. If that retirement cannot be computed, the whole entry becomes
        // "unknown".
        if (!point && owner != null && !timing.isActiveAfterRetirement()) {
            LocalDate retirement = retirement(owner);
            if (retirement == null) return entry(source, kind, null, null, "unknown", false);
            // End at the last day before the retirement month.
            LocalDate lastActiveMonth = YearMonth.from(retirement).atDay(1).minusDays(1);
            if (lastActiveMonth.isBefore(end)) end = lastActiveMonth;
        }
        if (start.isAfter(end)) {
            return entry(source, kind, null, null, "invalid", point);
        }
        // Only an entry that does not overlap the period at all counts as outside; one that partly
        // overlaps is clipped below.
        if (end.isBefore(periodStart) || start.isAfter(periodEnd)) {
            return entry(source, kind, null, null, "outside", point);
        }
        return entry(source, kind, start.isBefore(periodStart) ? periodStart : start,
            end.isAfter(periodEnd) ? periodEnd : end, null, point);
    }

    public static PlanningTimelineEntry pension(Persona person, LocalDate periodStart, LocalDate periodEnd) {
        LocalDate retirement = retirement(person);
        String notice = retirement == null ? "unknown"
            : retirement.isBefore(periodStart) || retirement.isAfter(periodEnd) ? "outside" : null;
        // A retirement carries no separate person label, and its start and end are the same day.
        return new PlanningTimelineEntry(person.getLabel(), "", "retirement",
            notice == null ? retirement : null, notice == null ? retirement : null, notice, true);
    }

    private static PlanningTimelineEntry entry(CashflowSource source, String kind, LocalDate start,
                                               LocalDate end, String notice, boolean point) {
        return new PlanningTimelineEntry(source.getName(), source.getPersona() == null ? ""
            : source.getPersona().getLabel(), kind, start, end, notice, point);
    }

    private static LocalDate resolve(TimingTriggerType trigger, LocalDate date, Integer age,
                                     Persona owner, LocalDate fallback) {
        // An AGE trigger needs the owner's birth date and an age. Any other trigger or missing
        // value gives null, which the caller reports as "unknown".
        if (trigger == null || trigger == TimingTriggerType.DATE) return date == null ? fallback : date;
        if (trigger == TimingTriggerType.RETIREMENT) return retirement(owner);
        if (trigger == TimingTriggerType.AGE && owner != null && owner.getBirthDate() != null && age != null) {
            return owner.getBirthDate().plusYears(age);
        }
        return null;
    }

    /**
     * Example: born 1965-03-10 with a target age of 65 gives 2030-03-10.
     */
    private static LocalDate retirement(Persona owner) {
        return owner == null || owner.getBirthDate() == null || owner.getTargetRetirementAge() == null
            || owner.getRetirementMode() == RetirementMode.SWR_BASED ? null
            : owner.getBirthDate().plusYears(owner.getTargetRetirementAge());
    }
}
