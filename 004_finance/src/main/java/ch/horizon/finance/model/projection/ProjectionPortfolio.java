package ch.horizon.finance.model.projection;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.portfolio.InvestmentProfile;
import ch.horizon.finance.model.portfolio.LiquidationParameters;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.user.model.User;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;

/** A portfolio assigned to a projection, with per-projection overrides. */
@Entity
@Table(name = "finance_projection_portfolio")
public class ProjectionPortfolio extends BaseEntityAuditSecurity<User> {

    /** Containing projection. */
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "projection_id")
    private Projection projection;

    /** Original master portfolio. */
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "portfolio_id")
    private Portfolio portfolio;

    /** Optional reference snapshot of the portfolio. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "reference_snapshot_id")
    private PortfolioSnapshot referenceSnapshot;

    /** Assigned persona; may be {@code null}. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "persona_id")
    private Persona persona;

    /** Manually overridden start value, if any. */
    @Column(precision = 19, scale = 4)
    private BigDecimal manualOverrideValue;

    /** Calculated start value. */
    @NotNull
    @Column(precision = 19, scale = 4)
    private BigDecimal calculatedStartValue;

    /** Withdrawal priority; {@code null} falls back to 100 in {@link #getExecutionPriority()}. */
    private Integer withdrawalPriority;

    /** Investment priority; may be {@code null}. */
    private Integer investmentPriority;

    /** Change of the portfolio's expected return for this projection; may be {@code null}. */
    @Column(precision = 19, scale = 4)
    private BigDecimal expectedReturnDelta;

    /** Annual fee rate; may be {@code null}. */
    @Column(name = "annual_fee_rate", precision = 19, scale = 4)
    private BigDecimal annualFeeRate;

    /** Maximum annual contribution; may be {@code null}. */
    @Column(name = "max_annual_contribution", precision = 19, scale = 4)
    private BigDecimal maxAnnualContribution;

    /** Member-level liquidation parameters; the accessors never return {@code null}. */
    @Embedded
    private LiquidationParameters liquidationParameters = new LiquidationParameters();

    /**
     * Each profile dimension is stored in its own ovr_ column. A null dimension here means the
     * portfolio's value applies in getEffectiveInvestmentProfile().
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "riskRating",          column = @Column(name = "ovr_risk_rating")),
            @AttributeOverride(name = "investmentRegion",    column = @Column(name = "ovr_investment_region")),
            @AttributeOverride(name = "esgClassification",   column = @Column(name = "ovr_esg_classification")),
            @AttributeOverride(name = "investmentStrategy",  column = @Column(name = "ovr_investment_strategy")),
            @AttributeOverride(name = "liquidityProfile",    column = @Column(name = "ovr_liquidity_profile"))
    })
    private InvestmentProfile investmentProfileOverride;

    /** Liquidation target member within the same projection; may be {@code null}. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "liquidation_target_member_id")
    private ProjectionPortfolio liquidationTargetMember;

    // ---- Getters and setters ----

    public Projection getProjection() {
        return projection;
    }

    public void setProjection(Projection projection) {
        this.projection = projection;
    }

    public Portfolio getPortfolio() {
        return portfolio;
    }

    public void setPortfolio(Portfolio portfolio) {
        this.portfolio = portfolio;
    }

    public PortfolioSnapshot getReferenceSnapshot() {
        return referenceSnapshot;
    }

    public void setReferenceSnapshot(PortfolioSnapshot referenceSnapshot) {
        this.referenceSnapshot = referenceSnapshot;
    }

    public Persona getPersona() {
        return persona;
    }

    public void setPersona(Persona persona) {
        this.persona = persona;
    }

    public LiquidationParameters getLiquidationParameters() {
        // The embedded value may come back null after loading, for example when all its columns
        // are empty. Creating it here keeps the never-null promise.
        if (liquidationParameters == null) {
            liquidationParameters = new LiquidationParameters();
        }
        return liquidationParameters;
    }

    public void setLiquidationParameters(LiquidationParameters liquidationParameters) {
        // A null argument is replaced by an empty instance, so the getter never has to handle null
        // from this path.
        this.liquidationParameters = liquidationParameters != null ? liquidationParameters : new LiquidationParameters();
    }

    /**
     * Returns the portfolio's liquidation parameters merged with this member's own;
     * only this member's parameters when no portfolio is set.
     */
    public LiquidationParameters getEffectiveLiquidationParameters() {
        // This member's own parameters are passed to merge() on the portfolio's parameters. Which
        // side wins per field is decided by LiquidationParameters.merge.
        LiquidationParameters projectionLevel = getLiquidationParameters();
        // The portfolio can still be unset before validation runs, because @NotNull is only
        // checked then.
        if (portfolio == null) {
            return projectionLevel;
        }
        return portfolio.getLiquidationParameters().merge(projectionLevel);
    }

    /**
     * Returns the investment profile with each dimension taken from the override where set,
     * otherwise from the portfolio. Never {@code null}.
     */
    public InvestmentProfile getEffectiveInvestmentProfile() {
        // With no override, the portfolio's profile object is returned as is. A fresh empty
        // profile is returned only when neither exists.
        InvestmentProfile base = portfolio != null ? portfolio.getInvestmentProfile() : null;
        InvestmentProfile ovr  = investmentProfileOverride;

        if (ovr == null) {
            return base != null ? base : new InvestmentProfile();
        }

        // The result is always a new object, and each dimension is resolved on its own. If the
        // override sets only riskRating, the other four dimensions come from the portfolio, or
        // stay null without one.
        InvestmentProfile m = new InvestmentProfile();
        m.setRiskRating(ovr.getRiskRating() != null ? ovr.getRiskRating() : (base != null ? base.getRiskRating() : null));
        m.setInvestmentRegion(ovr.getInvestmentRegion() != null ? ovr.getInvestmentRegion() : (base != null ? base.getInvestmentRegion() : null));
        m.setEsgClassification(ovr.getEsgClassification() != null ? ovr.getEsgClassification() : (base != null ? base.getEsgClassification() : null));
        m.setInvestmentStrategy(ovr.getInvestmentStrategy() != null ? ovr.getInvestmentStrategy() : (base != null ? base.getInvestmentStrategy() : null));
        m.setLiquidityProfile(ovr.getLiquidityProfile() != null ? ovr.getLiquidityProfile() : (base != null ? base.getLiquidityProfile() : null));
        return m;
    }

    /** Returns the raw per-projection investment-profile override; may be {@code null}. */
    public InvestmentProfile getInvestmentProfileOverride() {
        return investmentProfileOverride;
    }

    public void setInvestmentProfileOverride(InvestmentProfile investmentProfileOverride) {
        this.investmentProfileOverride = investmentProfileOverride;
    }

    public BigDecimal getManualOverrideValue() {
        return manualOverrideValue;
    }

    public void setManualOverrideValue(BigDecimal manualOverrideValue) {
        this.manualOverrideValue = manualOverrideValue;
    }

    public BigDecimal getCalculatedStartValue() {
        return calculatedStartValue;
    }

    public void setCalculatedStartValue(BigDecimal calculatedStartValue) {
        this.calculatedStartValue = calculatedStartValue;
    }

    public Integer getWithdrawalPriority() {
        return withdrawalPriority;
    }

    public void setWithdrawalPriority(Integer withdrawalPriority) {
        this.withdrawalPriority = withdrawalPriority;
    }

    public Integer getInvestmentPriority() {
        return investmentPriority;
    }

    public void setInvestmentPriority(Integer investmentPriority) {
        this.investmentPriority = investmentPriority;
    }

    /** Returns the withdrawal priority, or 100 if none is set. */
    public int getExecutionPriority() {
        // A null withdrawal priority ranks the same as an explicit 100.
        return (withdrawalPriority != null) ? withdrawalPriority : 100;
    }

    public BigDecimal getExpectedReturnDelta() {
        return expectedReturnDelta;
    }

    public void setExpectedReturnDelta(BigDecimal expectedReturnDelta) {
        this.expectedReturnDelta = expectedReturnDelta;
    }

    public BigDecimal getAnnualFeeRate() {
        return annualFeeRate;
    }

    public void setAnnualFeeRate(BigDecimal annualFeeRate) {
        this.annualFeeRate = annualFeeRate;
    }

    public BigDecimal getMaxAnnualContribution() {
        return maxAnnualContribution;
    }

    public void setMaxAnnualContribution(BigDecimal maxAnnualContribution) {
        this.maxAnnualContribution = maxAnnualContribution;
    }

    public ProjectionPortfolio getLiquidationTargetMember() {
        return liquidationTargetMember;
    }

    public void setLiquidationTargetMember(ProjectionPortfolio liquidationTargetMember) {
        this.liquidationTargetMember = liquidationTargetMember;
    }

    /** Returns a display label built from the portfolio name and calculated start value. */
    public String getLabel() {
        // A missing portfolio shows as "Unknown". A null start value is printed by %s as "null".
        return String.format("%s - %s", portfolio != null ? portfolio.getName() : "Unknown", calculatedStartValue);
    }

}
