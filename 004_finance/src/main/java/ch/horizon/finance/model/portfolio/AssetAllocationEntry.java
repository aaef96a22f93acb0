/*
 * Entity recording what share of one portfolio sits in one asset class; a portfolio's allocation
 * is the set of its entries. The unique constraint on portfolio_id and asset_class allows at most
 * one entry per pair, so persisting a second entry for the same class in the same portfolio fails
 * at the database. All three business fields are required by Bean Validation.
 */
package ch.horizon.finance.model.portfolio;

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

/** Current share of one asset class within a portfolio. */
@Entity
@Table(
    name = "finance_asset_allocation_entry",
    uniqueConstraints = @UniqueConstraint(columnNames = {"portfolio_id", "asset_class"})
)
public class AssetAllocationEntry extends BaseEntityAuditSecurity<User> {

    // Required owning portfolio, loaded lazily; its id is one half of the unique key.
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "portfolio_id")
    private Portfolio portfolio;

    // Stored by enum constant name in asset_class, the other half of the unique key.
    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(name = "asset_class")
    private AssetClass assetClass;

    /** Share of this asset class, in percent (25 means 25 %). */
    @NotNull
    @Column(name = "percentage", precision = 19, scale = 4)
    private BigDecimal percentage;

    public Portfolio getPortfolio() {
        return portfolio;
    }

    public void setPortfolio(Portfolio portfolio) {
        this.portfolio = portfolio;
    }

    public AssetClass getAssetClass() {
        return assetClass;
    }

    public void setAssetClass(AssetClass assetClass) {
        this.assetClass = assetClass;
    }

    public BigDecimal getPercentage() {
        return percentage;
    }

    public void setPercentage(BigDecimal percentage) {
        this.percentage = percentage;
    }

    /** Returns "<NAME>: 25%"; assetClass must be set. */
    public String getLabel() {
        // Percentage is printed through BigDecimal's toString, so a value with scale 4 shows as
        // 25.0000%; a null percentage prints as null.
        return String.format("%s: %s%%", assetClass.name(), percentage);
    }
}
