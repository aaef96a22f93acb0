package ch.horizon.finance.model.projection;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.finance.model.property.RealEstate;
import ch.horizon.user.model.User;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

/** A real-estate asset assigned to a projection with an optional planned sale age. */
@Entity
@Table(name = "finance_projection_real_estate")
public class ProjectionRealEstate extends BaseEntityAuditSecurity<User> {

    /** Parent projection this real estate is assigned to. */
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "projection_id")
    private Projection projection;

    /** Underlying real-estate asset. */
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "real_estate_id")
    private RealEstate realEstate;

    /** Planned sale age; may be {@code null}. */
    private Integer plannedSaleAge;

    /** Projection portfolio used for reinvestment; may be {@code null}. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "reinvestment_portfolio_id")
    private ProjectionPortfolio reinvestmentPortfolio;

    // ---- Getters and setters ----

    public Projection getProjection() {
        return projection;
    }

    public void setProjection(Projection projection) {
        this.projection = projection;
    }

    public RealEstate getRealEstate() {
        return realEstate;
    }

    public void setRealEstate(RealEstate realEstate) {
        this.realEstate = realEstate;
    }

    public Integer getPlannedSaleAge() {
        return plannedSaleAge;
    }

    public void setPlannedSaleAge(Integer plannedSaleAge) {
        this.plannedSaleAge = plannedSaleAge;
    }

    public ProjectionPortfolio getReinvestmentPortfolio() {
        return reinvestmentPortfolio;
    }

    /**
     * This is a member of a projection, not a master Portfolio.
     */
    public void setReinvestmentPortfolio(ProjectionPortfolio reinvestmentPortfolio) {
        this.reinvestmentPortfolio = reinvestmentPortfolio;
    }

    /** Returns a display label from the underlying real-estate asset. */
    public String getLabel() {
        // This fallback is a fixed German text, not a message key.
        return realEstate != null ? realEstate.getLabel() : "Unbekannte Immobilie";
    }

}
