/*
 * Converts amounts held in a projection's portfolios into the projection's base currency on a
 * given date. The constructor resolves each member's portfolio currency once. It fails with a
 * NullPointerException if the base currency or any portfolio currency is missing. value then hands
 * the amount, its source currency, the base currency, the simulation start, the date and the
 * scenario to FxEngine.
 */
package ch.horizon.finance.service.simulation;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

final class PlanningCurrencyValuation {

    private final Projection planning;
    private final FxEngine fxEngine;
    private final Currency base;
    private final Currency clearing;
    private final Map<Long, Currency> currencies = new HashMap<>();

    PlanningCurrencyValuation(Projection planning, FxEngine fxEngine) {
        this.planning = planning;
        this.fxEngine = fxEngine;
        this.base = Objects.requireNonNull(planning.getBaseCurrency(), "Missing planning currency");
        // The clearing currency is the scenario's currency when set, otherwise the base currency.
        this.clearing = planning.getScenario() != null && planning.getScenario().getCurrency() != null
                ? planning.getScenario().getCurrency()
                : base;
        for (ProjectionPortfolio member : planning.getMembers()) {
            currencies.put(member.getId(), Objects.requireNonNull(member.getPortfolio().getCurrency(), "Missing portfolio currency"));
        }
    }

    /**
     * Portfolio ids not found among the members, including null, are valued as if held in the
     * clearing currency.
     */
    BigDecimal value(BigDecimal amount, Long portfolioId, LocalDate date) {
        return fxEngine.valueInPlanningCurrency(
                amount,
                currencies.getOrDefault(portfolioId, clearing),
                base,
                planning.getSimulationStart(),
                date,
                planning.getScenario()
        );
    }
}
