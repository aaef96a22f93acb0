/*
 * Turns projection members into planned lump-sum withdrawal events. The private overload makes at
 * most one event per member, and only for a pillar 3a, pension fund or vested-benefits portfolio
 * whose person has a birth date and whose planned liquidation age lies in 1..150. The event date
 * is the birth date plus that age. The public overload drops members that yield no event, keeps
 * dates between from and until with both ends included, and sorts by date and then by portfolio
 * label.
 */
package ch.horizon.ui.finance.components.projection;

import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.model.projection.ProjectionPortfolio;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * A lumpsum liquidation planned inside the projection horizon.
 *
 */
public record CapitalWithdrawalEvent(LocalDate date, String portfolio, String person, String kind) {

    public static List<CapitalWithdrawalEvent> planned(Collection<ProjectionPortfolio> members,
                                                       LocalDate from,
                                                       LocalDate until) {
        // Any null argument gives an empty immutable list instead of an exception.
        if (members == null || from == null || until == null) {
            return List.of();
        }
        // The window is inclusive at both ends. With until 2085-01-01, an event dated 2085-01-01
        // is kept and one dated 2085-01-02 is dropped. Two events on the same date are ordered by
        // portfolio label.
        return members.stream()
                .filter(Objects::nonNull)
                .map(CapitalWithdrawalEvent::planned)
                .filter(Objects::nonNull)
                .filter(event -> !event.date().isBefore(from) && !event.date().isAfter(until))
                .sorted(Comparator.comparing(CapitalWithdrawalEvent::date)
                        .thenComparing(CapitalWithdrawalEvent::portfolio))
                .toList();
    }

    /**
     * Returns null rather than throwing when the member does not qualify, and the public overload
     * filters those nulls out.
     */
    private static CapitalWithdrawalEvent planned(ProjectionPortfolio member) {
        Portfolio portfolio = member.getPortfolio();
        Persona person = member.getPersona();
        if (portfolio == null || person == null || person.getBirthDate() == null) {
            return null;
        }
        // kind is a short key that CapitalWithdrawalMarkers appends to its translation prefix. Any
        // other portfolio type gives null, so no event is made.
        String kind = portfolio.getType() == PortfolioType.PENSION_3A
                ? "pillar3a"
                : portfolio.getType() == PortfolioType.PENSION_FUND
                || portfolio.getType() == PortfolioType.VESTED_BENEFITS
                ? "pension"
                : null;
        if (kind == null) {
            return null;
        }
        // Example: a birth date of 1970-05-10 with a planned age of 60 gives an event on
        // 2030-05-10. Ages of 0 or less, over 150, or null give no event.
        Integer age = member.getEffectiveLiquidationParameters().getPlannedLiquidationAge();
        if (age == null || age <= 0 || age > 150) {
            return null;
        }
        return new CapitalWithdrawalEvent(person.getBirthDate().plusYears(age), portfolio.getLabel(),
                person.getLabel(), kind);
    }
}
