/*
 * Embeddable value that describes one cashflow: its name, amount and currency, its timing and
 * escalation, and lazy links to a persona, a projection and an optional target portfolio. Because
 * it is embedded, its columns live in each owning entity's table under the column names given
 * here. Currency starts as CHF and timing and escalation start as fresh instances, so a definition
 * built in code can be configured through its getters without null checks.
 */
package ch.horizon.finance.model.cashflow;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.math.BigDecimal;

/**
 * What a cashflow pays, when and how it grows. Embedded as definition in recurring streams,
 * employment incomes and financial goals.
 */
@Embeddable
public class CashflowDefinition {

    @Column(name = "name")
    private String name;

    /**
     * Nullable and held to two decimal places.
     */
    @Column(name = "amount", precision = 19, scale = 2)
    private BigDecimal amount;

    /**
     * Stored as the enum constant name in three characters; definitions created in code start as
     * CHF.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "currency", length = 3)
    private Currency currency = Currency.CHF;

    /**
     * Created eagerly so callers can set timing fields right away; passing null to setTiming
     * removes that guarantee.
     */
    @Embedded
    private CashflowTiming timing = new CashflowTiming();

    /**
     * Same eager default as timing, so escalation settings can be changed without creating the
     * object first.
     */
    @Embedded
    private EscalationParameters escalation = new EscalationParameters();

    /**
     * Loaded lazily, so reading it outside an open persistence context can fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "persona_id")
    private Persona persona;

    /**
     * Lazy as well; the join column projection_id lands in the owning entity's table.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "projection_id")
    private Projection projection;

    /** Portfolio that receives or pays this cashflow; null leaves it to the cash buffer. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "target_projection_portfolio_id")
    private ProjectionPortfolio targetProjectionPortfolio;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }

    public Currency getCurrency() { return currency; }
    public void setCurrency(Currency currency) { this.currency = currency; }

    public CashflowTiming getTiming() { return timing; }
    public void setTiming(CashflowTiming timing) { this.timing = timing; }

    public EscalationParameters getEscalation() { return escalation; }
    public void setEscalation(EscalationParameters escalation) { this.escalation = escalation; }

    public Persona getPersona() { return persona; }
    public void setPersona(Persona persona) { this.persona = persona; }

    public Projection getProjection() { return projection; }
    public void setProjection(Projection projection) { this.projection = projection; }

    public ProjectionPortfolio getTargetProjectionPortfolio() { return targetProjectionPortfolio; }
    public void setTargetProjectionPortfolio(ProjectionPortfolio targetProjectionPortfolio) {
        this.targetProjectionPortfolio = targetProjectionPortfolio;
    }
}
