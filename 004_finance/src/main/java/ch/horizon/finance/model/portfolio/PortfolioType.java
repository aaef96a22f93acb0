package ch.horizon.finance.model.portfolio;

import ch.horizon.finance.model.tax.TaxClassification;

public enum PortfolioType {
    FREE_ASSETS,
    CASH_ACCOUNT,
    PENSION_3A,
    PENSION_3B,
    VESTED_BENEFITS,
    PENSION_FUND,
    OTHER;

    public static final String I18N_PREFIX = "portfoliotype.";

    /**
     * Default {@link TaxClassification} for a {@link Portfolio} of this type.
     * Pillar 3A maps to {@link TaxClassification#QUALIFIED_PENSION_PLAN_3A};
     * vested benefits and pension funds to {@link TaxClassification#QUALIFIED_PENSION_PLAN};
     * everything else to {@link TaxClassification#PRIVATE_ASSETS}.
     */
    public TaxClassification getDefaultTaxClassification() {
        // Because of the default branch, PENSION_3B, FREE_ASSETS, CASH_ACCOUNT and OTHER map to
        // private assets. Any constant added later also maps there silently, since the compiler
        // cannot flag a missing case.
        return switch (this) {
            case PENSION_3A -> TaxClassification.QUALIFIED_PENSION_PLAN_3A;
            case VESTED_BENEFITS, PENSION_FUND -> TaxClassification.QUALIFIED_PENSION_PLAN;
            default -> TaxClassification.PRIVATE_ASSETS;
        };
    }
}
