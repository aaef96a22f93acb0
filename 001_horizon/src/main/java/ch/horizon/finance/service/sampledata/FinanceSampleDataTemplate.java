/*
 * Lists the sample data variants, each pairing an identifier string with its depot currency; the
 * history catalog converts amounts through monthly exchange rates for every variant other than
 * CHF_ONLY.
 */
package ch.horizon.finance.service.sampledata;

import ch.horizon.core.model.Currency;

public enum FinanceSampleDataTemplate {
    CHF_ONLY("chf-only", Currency.CHF),
    CHF_EUR("chf-eur", Currency.EUR);

    private final String id;
    private final Currency depotCurrency;

    FinanceSampleDataTemplate(String id, Currency depotCurrency) {
        this.id = id;
        this.depotCurrency = depotCurrency;
    }

    public String getId() {
        return id;
    }

    Currency getDepotCurrency() {
        return depotCurrency;
    }
}
