package ch.horizon.finance.dto.simulation;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Real estate asset for the simulation engine.
 */
public record SimulatedRealEstate(
        Long id,
        String name,
        Long ownerId,
        Integer plannedSaleAge,
        BigDecimal maintenanceRate,
        BigDecimal amortizationRate,
        BigDecimal currentMarketValue,
        LocalDate purchaseDate,
        BigDecimal purchasePrice,
        BigDecimal mortgageInterestRate,
        BigDecimal imputedRentalValue,
        Long reinvestmentPortfolioId,
        SimulatedEscalation valueEscalation,
        SimulatedEscalation rentalEscalation
) {}
