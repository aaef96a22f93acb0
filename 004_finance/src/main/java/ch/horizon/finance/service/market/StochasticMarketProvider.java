package ch.horizon.finance.service.market;

import ch.horizon.finance.dto.simulation.SimulationMember;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.service.simulation.SimulationEngineContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;

/**
 * A market provider that generates stochastic returns using Geometric Brownian Motion
 * with fat tails provided by Student's t-distribution and cross-asset correlations.
 */
public class StochasticMarketProvider implements MarketProvider {

    /**
     * This must stay above 2, or the unit-variance scaling in nextStandardizedStudentT divides by
     * zero or takes a root of a negative.
     */
    private static final int DEGREES_OF_FREEDOM = 4;

    /**
     * Starting at -1 makes the first call draw fresh shocks for any non-negative month index.
     */
    private int lastMonthIndex = -1;
    /**
     * One inflation shock and one portfolio shock per month are shared by every member and by the
     * inflation call of that month.
     */
    private double currentInflationShock = 0.0;
    private double currentPortfolioShock = 0.0;

    private final DoubleSupplier gaussianSupplier;

    /**
     * The default draws from ThreadLocalRandom, so runs are not repeatable. The package-private
     * constructor lets a fixed supplier be injected.
     */
    public StochasticMarketProvider() {
        this(() -> ThreadLocalRandom.current().nextGaussian());
    }

    /**
     * Creates a provider that draws standard normal values from the given supplier.
     */
    StochasticMarketProvider(DoubleSupplier gaussianSupplier) {
        this.gaussianSupplier = gaussianSupplier;
    }

    @Override
    public BigDecimal getAnnualReturn(SimulationMember member, SimulationEngineContext context) {
        // All members use the same monthly shocks, so their returns move together and against or
        // with inflation.
        updateMonthlyShocks(context.getMonthIndex());

        BigDecimal baseReturn = (member.getEffectiveReturn() != null && member.getEffectiveReturn().signum() != 0)
                ? member.getEffectiveReturn()
                : (member.getConfig().expectedReturn() != null ? member.getConfig().expectedReturn() : BigDecimal.ZERO);
        BigDecimal volatilityValue = member.getConfig().volatility() != null ? member.getConfig().volatility() : BigDecimal.ZERO;

        // Zero or missing volatility returns the base return unchanged, and the shock is ignored.
        if (volatilityValue.signum() == 0) {
            return baseReturn;
        }

        // 1. Calculate Geometric Brownian Motion (GBM) parameters
        // mu: Expected annual return
        // sigma: Annual volatility (converted to monthly sigma)
        double mu = baseReturn.doubleValue();
        // Volatility is in annual percent, e.g. 20 becomes about 5.77 per month.
        double sigma = volatilityValue.doubleValue() / Math.sqrt(12.0);

        double assetShock = currentPortfolioShock;
        double correlation = 0.0;

        // Dynamic mapping of assets with different cross-asset correlation models:
        if (member.getConfig().assetAllocation() != null) {
            // Equities win when both keys are present. Any other allocation keeps correlation 0
            // and uses the portfolio shock alone.
            if (member.getConfig().assetAllocation().containsKey(AssetClass.EQUITIES)) {
                correlation = -0.3;
            } else if (member.getConfig().assetAllocation().containsKey(AssetClass.REAL_ESTATE)) {
                correlation = 0.5;
            }
        }

        // Cholesky decomposition form to generate correlated shocks
        double correlatedShock = correlation * currentInflationShock
                + Math.sqrt(1.0 - correlation * correlation) * assetShock;

        // We move everything to monthly units for the GBM formula:
        double monthlyMu = Math.pow(1.0 + (mu / 100.0), 1.0 / 12.0) - 1.0;
        // Worked example: mu 5 and volatility 20 give monthlyMu ≈ 0.004074, monthlySigma ≈ 0.0577
        // and drift ≈ 0.002407. With a zero shock that compounds to about 2.93% a year, below 5%
        // because of the -0.5σ² term.
        double monthlySigma = sigma / 100.0;

        // GBM formula for monthly log returns:
        // r_monthly = (mu_monthly - 0.5 * sigma_monthly^2) + sigma_monthly * Z
        double driftTerm = monthlyMu - 0.5 * monthlySigma * monthlySigma;

        double monthlyStochasticReturn = Math.exp(driftTerm + monthlySigma * correlatedShock) - 1.0;

        // Convert monthly stochastic return back to annual units (%)
        double annualStochasticReturn = (Math.pow(1.0 + monthlyStochasticReturn, 12.0) - 1.0) * 100.0;

        // Safety barrier to protect against extreme multiplicative losses
        if (annualStochasticReturn < -99.99) {
            // The floor keeps the growth factor 1 + r/100 at no less than 0.0001, so a balance
            // cannot reach zero or go negative.
            annualStochasticReturn = -99.99;
        }

        // No rounding is applied, so the result carries the double's full decimal form.
        return BigDecimal.valueOf(annualStochasticReturn);
    }

    @Override
    public BigDecimal getAnnualInflation(SimulationEngineContext context) {
        updateMonthlyShocks(context.getMonthIndex());

        // A missing scenario rate defaults to 2% here, whereas the deterministic provider uses 0.
        double meanInflation = context.getScenario().globalInflationRate() != null
                ? context.getScenario().globalInflationRate().divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP).doubleValue()
                : 0.02;

        // Annual inflation volatility of 1.5%, converted to monthly
        double sigma = 0.015 / Math.sqrt(12.0);

        // GBM formula for inflation (ensuring log-normal year-over-year index values):
        double monthlyMu = Math.pow(1.0 + meanInflation, 1.0 / 12.0) - 1.0;

        // With a zero shock, compounding gives back the mean exactly, e.g. 2% in gives 2%
        // annualized.
        double monthlyInflation = (1.0 + monthlyMu) * Math.exp(sigma * currentInflationShock) - 1.0;

        // Annualize by compounding monthly rates:
        double annualizedInflation = Math.pow(1.0 + monthlyInflation, 12.0) - 1.0;

        // Enforce a realistic floor (max deflation of -5% year-over-year)
        return BigDecimal.valueOf(Math.max(annualizedInflation, -0.05));
    }

    /**
     * Shocks are redrawn only when the month index changes. Only the last index is remembered, so
     * revisiting an earlier month draws new shocks.
     */
    private void updateMonthlyShocks(int currentMonthIndex) {
        if (currentMonthIndex != lastMonthIndex) {
            currentInflationShock = nextStandardizedStudentT();
            currentPortfolioShock = nextStandardizedStudentT();
            lastMonthIndex = currentMonthIndex;
        }
    }

    /**
     * A normal divided by sqrt(chi-square / 4) is Student t with 4 degrees of freedom and has
     * variance 2. Dividing by sqrt(chi-square / 2) instead gives unit variance. Each call uses 5
     * normals, so 10 per month.
     */
    private double nextStandardizedStudentT() {
        double z = gaussianSupplier.getAsDouble();
        double v = 0.0;
        for (int i = 0; i < DEGREES_OF_FREEDOM; i++) {
            double r = gaussianSupplier.getAsDouble();
            v += r * r;
        }
        // Scale to ensure unit variance for volatility
        return z / Math.sqrt(v / (DEGREES_OF_FREEDOM - 2.0));
    }
}
