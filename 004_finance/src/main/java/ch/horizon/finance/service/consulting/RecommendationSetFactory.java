/*
 * Turns one set of simulation report metrics into an unmodifiable, ordered list of consulting
 * recommendations wrapped in a RecommendationSet. create hands non-null metrics to
 * buildRecommendations, which calls six rule methods in a fixed order: retirement, liquidity,
 * risk, tax, BVG purchase, cash. The result lists findings in that order. Each rule reads only the
 * metrics, returns one recommendation or null, and shares no state with the others; nulls are
 * dropped. Missing BigDecimal metrics become zero through nullSafe before they are compared or put
 * into evidence maps, and format renders numbers for the German message texts.
 */
package ch.horizon.finance.service.consulting;

import ch.horizon.finance.dto.consulting.ConsultingRecommendation;
import ch.horizon.finance.dto.consulting.RecommendationSet;
import ch.horizon.finance.dto.consulting.SimulationReportMetrics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Erzeugt strukturierte Consulting-Empfehlungen aus Simulationsmetriken.
 */
@Component
class RecommendationSetFactory {

    /**
     * Null metrics give an empty set instead of an exception, and none of the rule methods run.
     */
    RecommendationSet create(SimulationReportMetrics metrics) {
        List<ConsultingRecommendation> recommendations = metrics == null ? List.of() : buildRecommendations(metrics);
        return RecommendationSet.of(recommendations);
    }

    private List<ConsultingRecommendation> buildRecommendations(SimulationReportMetrics metrics) {
        List<ConsultingRecommendation> recommendations = new ArrayList<>();

        addIfPresent(recommendations, buildRetirementRecommendation(metrics));
        addIfPresent(recommendations, buildLiquidityRecommendation(metrics));
        addIfPresent(recommendations, buildRiskRecommendation(metrics));
        addIfPresent(recommendations, buildTaxRecommendation(metrics));
        addIfPresent(recommendations, buildBvgRecommendation(metrics));
        addIfPresent(recommendations, buildCashRecommendation(metrics));

        // List.copyOf returns an unmodifiable list and throws on null elements, which is why rules
        // that return null are filtered out through addIfPresent first.
        return List.copyOf(recommendations);
    }

    /**
     * Rules signal "no finding" by returning null, so only real recommendations are appended.
     */
    private void addIfPresent(List<ConsultingRecommendation> recommendations, ConsultingRecommendation recommendation) {
        if (recommendation != null) {
            recommendations.add(recommendation);
        }
    }

    /**
     * Failure takes precedence: an unsuccessful simulation gives a CRITICAL finding and the
     * safety-margin check is never reached, so this rule yields at most one recommendation.
     */
    private ConsultingRecommendation buildRetirementRecommendation(SimulationReportMetrics metrics) {
        if (metrics == null) {
            return null;
        }
        if (!metrics.successful()) {
            // Map.of rejects null values, so every possibly missing metric goes through nullSafe;
            // failureAge is passed straight to BigDecimal.valueOf as a primitive number.
            return new ConsultingRecommendation(
                    ConsultingRecommendation.Category.RETIREMENT,
                    ConsultingRecommendation.Severity.CRITICAL,
                    "Langlebigkeitsrisiko erkannt",
                    "Das simulierte Kapital ist im Alter von " + metrics.failureAge() + " Jahren aufgebraucht.",
                    "Prüfe eine Verlängerung der Ansparphase (Verschiebung der Pensionierung) oder eine Anpassung der Ausgaben im Ruhestand.",
                    "Die Simulation verfehlt das Lebensende ohne Kapitalverzehr.",
                    Map.of(
                            "safetyMarginYears", nullSafe(metrics.safetyMarginYears()),
                            "annualRetirementExpenses", nullSafe(metrics.annualRetirementExpenses()),
                            "failureAge", BigDecimal.valueOf(metrics.failureAge())
                    ),
                    "Verbessert die Wahrscheinlichkeit, dass das Kapital bis zum Lebensende reicht."
            );
        }

        // compareTo ignores scale, so 3, 3.0 and 3.00 all count as enough margin. For example, 2.5
        // years gives a WARNING whose text shows "2.5", while a null margin skips this rule
        // entirely.
        if (metrics.safetyMarginYears() != null && metrics.safetyMarginYears().compareTo(new BigDecimal("3.0")) < 0) {
            return new ConsultingRecommendation(
                    ConsultingRecommendation.Category.RETIREMENT,
                    ConsultingRecommendation.Severity.WARNING,
                    "Knapper Liquiditätspuffer am Lebensende",
                    "Die Sicherheitsmarge nach der Lebenserwartung beträgt nur " + format(metrics.safetyMarginYears()) + " Jahre.",
                    "Eine leichte Erhöhung der Sparquote oder eine konservativere Entnahmerate wird empfohlen.",
                    "Die Sicherheitsmarge bis zum Lebensende ist zu knapp für einen robusten Ruhestand.",
                    Map.of(
                            "safetyMarginYears", nullSafe(metrics.safetyMarginYears()),
                            "annualRetirementExpenses", nullSafe(metrics.annualRetirementExpenses()),
                            "failureAge", BigDecimal.valueOf(metrics.failureAge())
                    ),
                    "Verbessert die Wahrscheinlichkeit, dass das Kapital bis zum Lebensende reicht."
            );
        }

        return null;
    }

    private ConsultingRecommendation buildLiquidityRecommendation(SimulationReportMetrics metrics) {
        if (metrics == null) {
            return null;
        }
        // Fires for any positive expense figure; null, zero or negative expenses give no liquidity
        // advice.
        if (metrics.annualRetirementExpenses() != null && metrics.annualRetirementExpenses().signum() > 0) {
            return new ConsultingRecommendation(
                    ConsultingRecommendation.Category.LIQUIDITY,
                    ConsultingRecommendation.Severity.INFO,
                    "Absicherung gegen Marktschwankungen",
                    "Ein Markteinbruch (Sequence of Returns Risk) zu Beginn des Ruhestands kann die Simulation stark gefährden.",
                    "Baue einen Cash-Puffer auf, der ca. 36 Monate deiner Lebenshaltungskosten deckt, um keine Wertschriften in Krisenphasen verkaufen zu müssen.",
                    "Die laufenden Ruhestandsausgaben erfordern einen robusten Liquiditätspuffer.",
                    Map.of(
                            "annualRetirementExpenses", nullSafe(metrics.annualRetirementExpenses()),
                            "currentWithdrawalRate", nullSafe(metrics.currentWithdrawalRate()),
                            "requiredCapital", nullSafe(metrics.requiredCapital())
                    ),
                    "Reduziert Zwangsverkäufe und glättet Krisenphasen im Ruhestand."
            );
        }
        return null;
    }

    private ConsultingRecommendation buildRiskRecommendation(SimulationReportMetrics metrics) {
        if (metrics == null) {
            return null;
        }
        // The comparison is strict: a loss of exactly 15 gives nothing, while 15.01 gives a
        // WARNING. A null inflation rate still passes here; it appears as empty text in the
        // message and as zero in the evidence map.
        if (metrics.unlinkedPurchasingPowerLoss() != null && metrics.unlinkedPurchasingPowerLoss().compareTo(new BigDecimal("15")) > 0) {
            return new ConsultingRecommendation(
                    ConsultingRecommendation.Category.RISK,
                    ConsultingRecommendation.Severity.WARNING,
                    "Signifikanter Kaufkraftverlust",
                    "Nicht-investierte Positionen verlieren durch die angenommene Inflation von "
                            + format(metrics.globalInflationRate()) + "% voraussichtlich "
                            + format(metrics.unlinkedPurchasingPowerLoss()) + "% an Wert.",
                    "Prüfe eine Umschichtung von Barvermögen in inflationsgeschützte Anlageklassen (z.B. Aktien oder Immobilien).",
                    "Inflation und nicht gebundene Kaufkraft reduzieren die reale Zielerreichung.",
                    Map.of(
                            "globalInflationRate", nullSafe(metrics.globalInflationRate()),
                            "unlinkedPurchasingPowerLoss", nullSafe(metrics.unlinkedPurchasingPowerLoss())
                    ),
                    "Verbessert reale Kaufkraft und Zielerreichung trotz Inflation."
            );
        }
        return null;
    }

    private ConsultingRecommendation buildTaxRecommendation(SimulationReportMetrics metrics) {
        if (metrics == null) {
            return null;
        }
        // Missing income taxes count as zero and so never pass the 50000 threshold.
        BigDecimal totalIncomeTaxes = nullSafe(metrics.totalIncomeTaxesPaid());
        if (totalIncomeTaxes.compareTo(new BigDecimal("50000")) <= 0) {
            return null;
        }

        // Averages total 3a contributions over the planning horizon, rounded to whole units
        // half-up. For example, 35000 over 10 years gives 3500, which is below 6000, so the rule
        // fires; 59995 over 10 gives 5999.5, which rounds to 6000, so there is no finding. A
        // horizon of zero or less skips the division, which would otherwise throw, and counts as
        // an average of zero.
        BigDecimal avgAnnual3a = metrics.planningHorizonYears() > 0
                ? nullSafe(metrics.totalPillar3aContributions()).divide(BigDecimal.valueOf(metrics.planningHorizonYears()), 0, RoundingMode.HALF_UP)
                : BigDecimal.ZERO;
        if (avgAnnual3a.compareTo(new BigDecimal("6000")) >= 0) {
            return null;
        }

        return new ConsultingRecommendation(
                ConsultingRecommendation.Category.TAX,
                ConsultingRecommendation.Severity.WARNING,
                "Potenzial zur Steueroptimierung (3a)",
                "Deine durchschnittlichen 3a-Beiträge von " + format(avgAnnual3a) + " CHF liegen unter dem Maximum.",
                "Durch die volle Ausschöpfung der Säule 3a könntest du deine kumulierte Steuerlast von "
                        + format(totalIncomeTaxes) + " CHF signifikant senken.",
                "Die kumulierte Steuerlast zeigt Optimierungspotenzial in Vorsorge und Kapitalbezug.",
                Map.of(
                        "totalIncomeTaxesPaid", totalIncomeTaxes,
                        "totalPillar3aContributions", nullSafe(metrics.totalPillar3aContributions()),
                        "totalBvgContributions", nullSafe(metrics.totalBvgContributions())
                ),
                "Senkt die kumulierte Steuerbelastung und erhöht das verfügbare Nettovermögen."
        );
    }

    /**
     * Both thresholds are strict and nulls count as zero, so initial assets must exceed 200000 and
     * taxes must exceed 100000. This rule also uses Category TAX and can appear alongside the 3a
     * recommendation.
     */
    private ConsultingRecommendation buildBvgRecommendation(SimulationReportMetrics metrics) {
        if (metrics == null) {
            return null;
        }
        BigDecimal initialAssets = nullSafe(metrics.initialAssets());
        BigDecimal totalIncomeTaxes = nullSafe(metrics.totalIncomeTaxesPaid());
        if (initialAssets.compareTo(new BigDecimal("200000")) > 0 && totalIncomeTaxes.compareTo(new BigDecimal("100000")) > 0) {
            return new ConsultingRecommendation(
                    ConsultingRecommendation.Category.TAX,
                    ConsultingRecommendation.Severity.INFO,
                    "Freiwillige BVG-Einkäufe prüfen",
                    "Aufgrund deines hohen Barvermögens und der signifikanten Steuerlast drängt sich ein Einkauf in die Pensionskasse auf.",
                    "Prüfe dein Einkaufspotenzial auf dem BVG-Ausweis. Dies reduziert das steuerbare Einkommen und erhöht die Altersrente.",
                    "Die kumulierte Steuerlast zeigt Optimierungspotenzial in Vorsorge und Kapitalbezug.",
                    Map.of(
                            "totalIncomeTaxesPaid", totalIncomeTaxes,
                            "totalPillar3aContributions", nullSafe(metrics.totalPillar3aContributions()),
                            "totalBvgContributions", nullSafe(metrics.totalBvgContributions())
                    ),
                    "Senkt die kumulierte Steuerbelastung und erhöht das verfügbare Nettovermögen."
            );
        }
        return null;
    }

    private ConsultingRecommendation buildCashRecommendation(SimulationReportMetrics metrics) {
        if (metrics == null) {
            return null;
        }

        // Only the first allocation whose asset class is exactly "CASH" (case-sensitive) and whose
        // percentage is above 30 counts. Further matching entries are ignored, and no match yields
        // null.
        return metrics.targetAllocations().stream()
                .filter(alloc -> "CASH".equals(alloc.assetClass()) && alloc.percentage().compareTo(new BigDecimal("30")) > 0)
                .findFirst()
                .map(alloc -> new ConsultingRecommendation(
                        ConsultingRecommendation.Category.INVESTMENT,
                        ConsultingRecommendation.Severity.WARNING,
                        "Hoher Cash-Anteil (Cash-Drag)",
                        "Dein Portfolio besteht zu " + format(alloc.percentage()) + "% aus Cash.",
                        "Bei einem langen Anlagehorizont führt eine zu hohe Cash-Quote zu erheblichen Opportunitätskosten durch entgangene Renditen.",
                        "Die Zielallokation bindet zu viel Kapital in renditeschwachen oder unpassenden Positionen.",
                        Map.of("cashAllocation", alloc.percentage()),
                        "Erhöht die langfristige Renditequalität und reduziert Opportunitätskosten."
                ))
                .orElse(null);
    }

    /**
     * Turning a missing amount into zero keeps compareTo calls from failing and keeps Map.of from
     * rejecting a null value.
     */
    private BigDecimal nullSafe(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * stripTrailingZeros together with toPlainString keeps messages free of trailing zeros and
     * exponent notation: 2.50 prints as "2.5", and 100.00 prints as "100" rather than "1E+2".
     */
    private String format(BigDecimal value) {
        if (value == null) {
            return "";
        }
        return value.stripTrailingZeros().toPlainString();
    }
}
