package ch.horizon.finance.model.projection;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.user.model.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;

/** Target asset-class allocation for a single asset class within a projection. */
@Entity
@Table(
    name = "finance_projection_target_allocation",
    uniqueConstraints = @UniqueConstraint(columnNames = {"projection_id", "asset_class"})
)
public class ProjectionTargetAllocation extends BaseEntityAuditSecurity<User> {

    /** Parent projection this target allocation belongs to. */
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "projection_id")
    private Projection projection;

    /** Target asset class. */
    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(name = "asset_class")
    private AssetClass assetClass;

    /** Target allocation for this asset class, in percent. */
    @NotNull
    @Column(name = "target_percentage", precision = 19, scale = 4)
    private BigDecimal targetPercentage;

    /** Creates an empty target-allocation entry (no arguments) for JPA. */
    public ProjectionTargetAllocation() {
    }

    /** Creates a new target-allocation entry with the given projection, asset class and target percentage. */
    public ProjectionTargetAllocation(Projection projection, AssetClass assetClass, BigDecimal targetPercentage) {
        // Only this entry's own fields are set here. The unique constraint on (projection_id,
        // asset_class) rejects a second entry for the same pair when it is written.
        this.projection = projection;
        this.assetClass = assetClass;
        this.targetPercentage = targetPercentage;
    }

    // ---- Getters / Setters ----

    public Projection getProjection() {
        return projection;
    }

    public void setProjection(Projection projection) {
        this.projection = projection;
    }

    public AssetClass getAssetClass() {
        return assetClass;
    }

    public void setAssetClass(AssetClass assetClass) {
        this.assetClass = assetClass;
    }

    public BigDecimal getTargetPercentage() {
        return targetPercentage;
    }

    // The value is a percentage, so 25 means 25 %. It is stored with up to four decimal places.
    public void setTargetPercentage(BigDecimal targetPercentage) {
        this.targetPercentage = targetPercentage;
    }

    /** Returns a display label combining the asset class and its target percentage. */
    public String getLabel() {
        // assetClass must be set, or name() throws NullPointerException. %% prints a literal
        // percent sign after the value, as in "<NAME>: 25%".
        return String.format("%s: %s%%", assetClass.name(), targetPercentage);
    }

}
