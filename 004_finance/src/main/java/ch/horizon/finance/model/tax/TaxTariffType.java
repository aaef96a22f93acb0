/*
 * Lists the tariff kinds a TaxTariff can hold, stored by constant name.
 */
package ch.horizon.finance.model.tax;

public enum TaxTariffType {
    INCOME_CANTONAL,
    INCOME_FEDERAL,
    WEALTH,
    PENSION_WITHDRAWAL
}
