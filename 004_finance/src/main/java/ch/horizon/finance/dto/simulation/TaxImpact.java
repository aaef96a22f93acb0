/*
 * Pairs a gross amount with three treatment flags: social security, taxable income and tax
 * deductible; neutral sets all three to false.
 */
package ch.horizon.finance.dto.simulation;

import java.math.BigDecimal;

public record TaxImpact(BigDecimal grossAmount,
                        boolean socialSecuritySubject,
                        boolean taxableIncome,
                        boolean taxDeductible) {

    public static TaxImpact neutral(BigDecimal amount) {
        return new TaxImpact(amount, false, false, false);
    }
}
