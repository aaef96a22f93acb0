/*
 * Computes two flat-rate tax figures without any bracket lookup: a tax on a withdrawn amount,
 * scaled by the canton's tax multiplier from the TaxContext, and the tax saved by a contribution
 * at a fixed marginal rate. Both methods return zero for null or non-positive amounts and round
 * their results to two decimals.
 */
package ch.horizon.finance.service.tax;

import ch.horizon.finance.model.tax.TaxClassification;
import ch.horizon.finance.model.tax.TaxContext;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TaxCalculationService {

    private final TaxService taxService;

    public BigDecimal calculateWithdrawalTax(TaxContext context, BigDecimal amount, TaxClassification type) {
        // Amounts classified as private assets always yield zero here, whatever their size.
        if (amount == null || amount.signum() <= 0 || type == TaxClassification.PRIVATE_ASSETS) {
            return BigDecimal.ZERO;
        }

        // Fester Basissatz, skaliert mit dem kantonalen Steuerfuss
        BigDecimal baseRate = new BigDecimal("5.00");
        BigDecimal multiplier = context.getTaxData().getTaxMultiplierCanton().divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP);

        // The amount times 5% is taken at scale 4 and then multiplied by the canton multiplier as
        // a fraction. For example, 10000 with a canton multiplier of 120 gives 500.0000 × 1.2000 =
        // 600.00.
        return amount.multiply(baseRate).divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP)
                .multiply(multiplier).setScale(2, RoundingMode.HALF_UP);
    }

    public BigDecimal calculateTaxSaving(TaxContext context, BigDecimal contribution) {
        if (contribution == null || contribution.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        // Vereinfachte Berechnung der Steuerersparnis
        BigDecimal marginalTaxRate = new BigDecimal("25.00");
        // The saving is always 25% of the contribution; for example, 7000 gives 1750.00.
        return contribution.multiply(marginalTaxRate).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
    }
}
