/*
 * Persists one tax tariff: a tariff kind for one jurisdiction within a regulatory parameter set,
 * plus the brackets that belong to it. The unique constraint allows only one row per combination
 * of parameter set, tariff type and jurisdiction code. The index on parameter set and type serves
 * lookups of all jurisdictions of one kind within a set. Brackets are owned through the tariff, so
 * they are saved and deleted with it.
 */
package ch.horizon.finance.model.tax;

import ch.horizon.core.data.base.model.BaseEntityAudit;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(
        name = "finance_tax_tariff",
        uniqueConstraints = @UniqueConstraint(
                name = "uk_fin_tax_tariff_set_type_jur",
                columnNames = {"parameter_set_id", "tariff_type", "jurisdiction_code"}),
        indexes = @Index(name = "idx_fin_tax_tariff_set_type", columnList = "parameter_set_id, tariff_type"))
public class TaxTariff extends BaseEntityAudit {

    @NotNull
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "parameter_set_id", nullable = false)
    private RegulatoryParameterSet parameterSet;

    // Stored as the constant's name, so reordering TaxTariffType leaves existing rows valid, but
    // renaming a constant does not.
    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(name = "tariff_type", nullable = false, length = 64)
    private TaxTariffType tariffType;

    @NotBlank
    @Column(name = "jurisdiction_code", nullable = false, length = 16)
    private String jurisdictionCode;

    // Only the column forbids null here; with no bean-validation constraint, a blank name passes
    // validation and a null one fails only when the row is written.
    @Column(nullable = false, length = 255)
    private String name;

    // With cascade ALL and orphanRemoval, removing a bracket from this list deletes its row. Each
    // TaxBracket's own tariff field is what "mappedBy" maps, so that side must be set for the link
    // to be stored.
    @OneToMany(mappedBy = "tariff", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<TaxBracket> brackets = new ArrayList<>();

    // Joins the enum constant name and the code with one space, so WEALTH with code "BE" gives
    // "WEALTH BE"; a null part prints as "null".
    public String getLabel() {
        return tariffType + " " + jurisdictionCode;
    }
}
