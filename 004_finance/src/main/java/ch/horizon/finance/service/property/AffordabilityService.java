/*
 * Works out a property's imputed holding costs, relates them to gross income as a percentage, and
 * checks that percentage against a 33 limit; callers chain calculateKalkulatorischeKosten,
 * calculateAffordabilityRatio and isAffordable in that order. No state is kept between calls.
 */
package ch.horizon.finance.service.property;

import ch.horizon.finance.model.property.RealEstate;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.springframework.stereotype.Service;

@Service
public class AffordabilityService {

    public BigDecimal calculateKalkulatorischeKosten(RealEstate re) {
        // With no property or no market value there is nothing to price, so the cost is zero; a
        // missing mortgage counts as zero debt.
        if (re == null || re.getMarketValue() == null) {
            return BigDecimal.ZERO;
        }

        // Kalkulatorischer Zins (Stress Interest Mortgage * Stress Rate)
        BigDecimal mortgage = re.getMortgageAmount() != null ? re.getMortgageAmount() : BigDecimal.ZERO;
        // Rates are percentages, so each product is divided by 100 and rounded to cents; a missing
        // stress rate falls back to 5.00.
        BigDecimal zins = re.getStressInterestRate() != null ? re.getStressInterestRate() : new BigDecimal("5.00");
        BigDecimal zinsCosts = mortgage.multiply(zins).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);

        // Unterhaltskosten (Standard 1% vom Marktwert)
        BigDecimal unterhaltRate = re.getMaintenanceCostRate() != null ? re.getMaintenanceCostRate() : new BigDecimal("1.00");
        BigDecimal maintenanceCosts = re.getMarketValue().multiply(unterhaltRate).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);

        // Amortisation
        BigDecimal amortisationRate = re.getAmortizationRate() != null ? re.getAmortizationRate() : BigDecimal.ZERO;
        BigDecimal amortization = mortgage.multiply(amortisationRate).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);

        // Example: mortgage 800000 at 5% gives 40000, value 1000000 at 1% gives 10000,
        // amortization 1% gives 8000, total 58000.
        return zinsCosts.add(maintenanceCosts).add(amortization);
    }

    public BigDecimal calculateAffordabilityRatio(BigDecimal totalKalkulatorischeKosten, BigDecimal grossIncome) {
        // A missing or non-positive income returns zero instead of dividing by zero.
        if (grossIncome == null || grossIncome.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        // Example: 58000 × 100 / 180000 = 32.22.
        return totalKalkulatorischeKosten.multiply(new BigDecimal("100"))
                .divide(grossIncome, 2, RoundingMode.HALF_UP);
    }

    public boolean isAffordable(BigDecimal ratio) {
        // The limit is inclusive, and compareTo ignores scale, so 33 and 33.00 both pass; a null
        // ratio fails.
        return ratio != null && ratio.compareTo(new BigDecimal("33.00")) <= 0;
    }
}
