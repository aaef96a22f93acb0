/*
 * Immutable record of six BigDecimal totals: overall, income, wealth and capital-withdrawal taxes,
 * plus two contribution sums.
 */
package ch.horizon.finance.dto.consulting;

import java.math.BigDecimal;

public record TaxSummary(
        BigDecimal totalTaxesPaid,
        BigDecimal totalIncomeTaxesPaid,
        BigDecimal totalWealthTaxesPaid,
        BigDecimal totalCapitalWithdrawalTaxesPaid,
        BigDecimal totalPillar3aContributions,
        BigDecimal totalBvgContributions
) {}
