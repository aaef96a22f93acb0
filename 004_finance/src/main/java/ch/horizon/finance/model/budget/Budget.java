/*
 * Persists a named budget for a reference year, in the finance_budget table. It holds a currency,
 * archive and sample-data flags, a revision counter, preferences stored as JSON text, and a lazily
 * loaded set of personas linked through finance_budget_persona.
 */
package ch.horizon.finance.model.budget;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.user.model.User;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "finance_budget")
public class Budget extends BaseEntityAuditSecurity<User> {
    @Column(nullable = false, length = 120) private String name;
    @Column(nullable = false) private int referenceYear;
    /**
     * Stored by enum name in a three-character column; a new budget is in CHF until set otherwise.
     */
    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 3) private Currency currency = Currency.CHF;
    private boolean archived;
    private boolean sampleData;
    private long revision;

    /**
     * BudgetPreferencesConverter maps the object to the preferences_json TEXT column; a new budget
     * starts with BudgetPreferences.empty() rather than null.
     */
    @Convert(converter = BudgetPreferencesConverter.class)
    @Column(name = "preferences_json", columnDefinition = "TEXT")
    private BudgetPreferences preferences = BudgetPreferences.empty();

    /**
     * The budget's participants. Many-to-many so a person can belong to several budgets.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "finance_budget_persona", joinColumns = @JoinColumn(name = "budget_id"),
            inverseJoinColumns = @JoinColumn(name = "persona_id"))
    private Set<Persona> personas = new HashSet<>();

    /**
     * Returns the name unchanged.
     */
    public String getLabel() { return name; }
}
