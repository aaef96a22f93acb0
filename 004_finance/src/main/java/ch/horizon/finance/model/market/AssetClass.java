package ch.horizon.finance.model.market;

public enum AssetClass {

    EQUITIES,
    FIXED_INCOME,
    ETF,
    ROBO_ADVISOR,
    ASSET_MANAGEMENT,
    REAL_ESTATE,
    CRYPTO,
    COMMODITIES,
    CASH;

    public static final String I18N_PREFIX = "assetclass.";

    /** Direct investment types for customer wealth (excludes aggregated delegations like ETF/Asset Management). */
    public boolean isCustomerExposureClass() {
        // The switch has no default branch, so adding a constant without listing it here fails
        // compilation.
        return switch (this) {
            case EQUITIES, FIXED_INCOME, REAL_ESTATE, CRYPTO, COMMODITIES, CASH -> true;
            case ETF, ROBO_ADVISOR, ASSET_MANAGEMENT -> false;
        };
    }
}
