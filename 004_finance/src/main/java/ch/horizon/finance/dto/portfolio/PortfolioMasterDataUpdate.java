/*
 * Immutable record of a portfolio's name, description, profile, fee rate, tax classification, plan
 * flag, liquidation parameters and linked persona ids. It is built directly, with or without
 * persona ids, or derived from an existing Portfolio via from. Every path runs through the compact
 * constructor.
 */
package ch.horizon.finance.dto.portfolio;

import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.finance.model.portfolio.InvestmentProfile;
import ch.horizon.finance.model.portfolio.LiquidationParameters;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.tax.TaxClassification;

import java.math.BigDecimal;
import java.util.Set;
import java.util.stream.Collectors;

public record PortfolioMasterDataUpdate(
        String name,
        String description,
        InvestmentProfile investmentProfile,
        BigDecimal annualFeeRate,
        TaxClassification taxClassification,
        boolean oneEPlan,
        LiquidationParameters liquidationParameters,
        Set<Long> personaIds
) {

    /**
     * personaIds is copied into an unmodifiable set, so later changes to the caller's set do not
     * show here. Null stays null instead of becoming an empty set, and a set holding a null
     * element makes Set.copyOf throw NullPointerException.
     */
    public PortfolioMasterDataUpdate {
        personaIds = personaIds == null ? null : Set.copyOf(personaIds);
    }

    /**
     * Seven-argument form that leaves personaIds null.
     */
    public PortfolioMasterDataUpdate(
            String name,
            String description,
            InvestmentProfile investmentProfile,
            BigDecimal annualFeeRate,
            TaxClassification taxClassification,
            boolean oneEPlan,
            LiquidationParameters liquidationParameters
    ) {
        this(name, description, investmentProfile, annualFeeRate, taxClassification, oneEPlan, liquidationParameters, null);
    }

    /**
     * Rejects a null portfolio with IllegalArgumentException. Persona ids come from getPersonas
     * and are gathered into a set, so duplicate ids collapse to one.
     */
    public static PortfolioMasterDataUpdate from(Portfolio portfolio) {
        if (portfolio == null) {
            throw new IllegalArgumentException("Portfolio is required");
        }
        return new PortfolioMasterDataUpdate(
                portfolio.getName(),
                portfolio.getDescription(),
                portfolio.getInvestmentProfile(),
                portfolio.getAnnualFeeRate(),
                portfolio.getTaxClassification(),
                portfolio.is1ePlan(),
                portfolio.getLiquidationParameters(),
                portfolio.getPersonas().stream()
                        .map(AbstractBaseEntity::getId)
                        .collect(Collectors.toSet())
        );
    }
}
