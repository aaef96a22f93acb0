package ch.horizon.finance.dto.consulting;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Fachliche Empfehlung auf Basis eines typisierten Simulationsergebnisses.
 *
 * @param category       Empfehlungsbereich
 * @param severity       Priorität oder Risikograd
 * @param title           kurzer, lesbarer Empfehlungstitel
 * @param observation    belastbare Beobachtung aus dem Ergebnis
 * @param recommendation konkrete Empfehlung
 * @param rationale      die fachliche Begründung
 * @param triggerMetrics relevante messbare Auslöser
 * @param expectedImpact erwartete Wirkung ohne geschäftliche Absicherungszusage
 */
public record ConsultingRecommendation(
        Category category,
        Severity severity,
        String title,
        String observation,
        String recommendation,
        String rationale,
        Map<String, BigDecimal> triggerMetrics,
        String expectedImpact
) {
    /**
     * A null metric map becomes empty; null keys or values throw.
     */
    public ConsultingRecommendation {
        triggerMetrics = triggerMetrics == null ? Map.of() : Map.copyOf(triggerMetrics);
    }

    /**
     * Area of the plan a recommendation addresses.
     */
    public enum Category {
        LIQUIDITY,
        TAX,
        INVESTMENT,
        RISK,
        RETIREMENT
    }

    /**
     * Declared from least to most severe. RecommendationSet counts only CRITICAL and WARNING.
     */
    public enum Severity {
        INFO,
        WARNING,
        CRITICAL
    }
}
