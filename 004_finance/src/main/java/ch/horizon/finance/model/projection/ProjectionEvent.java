/*
 * Records one dated monetary event of a given type, such as income, tax or a contribution, for one
 * persona within one scenario. Each event also has an imputed flag and an optional reference id.
 * Lombok generates getters and setters for every field, so the boolean is read through
 * isImputed().
 */
package ch.horizon.finance.model.projection;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.user.model.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "finance_projection_event")
public class ProjectionEvent extends BaseEntityAuditSecurity<User> {

    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "scenario_id")
    private Scenario scenario;

    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "persona_id")
    private Persona persona;

    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(name = "event_type")
    private ProjectionEventType eventType;

    @NotNull
    @Column(name = "event_date")
    private LocalDate eventDate;

    /**
     * The column keeps amounts at scale 4, finer than the two decimals used for portfolio snapshot
     * amounts.
     */
    @NotNull
    @Column(name = "amount", precision = 19, scale = 4)
    private BigDecimal amount;

    @Column(name = "is_imputed")
    private boolean imputed = false;

    @Column(name = "reference_id")
    private Long referenceId;

    @Column(name = "description_i18n_key")
    private String descriptionI18nKey;

    /**
     * Joins the type name, amount and date; for example, type INCOME_PENSION with an amount whose
     * toString is 2500 gives "INCOME_PENSION: 2500 (", followed by the date and ")".
     */
    public String getLabel() {
        return eventType.name() + ": " + amount + " (" + eventDate + ")";
    }

}
