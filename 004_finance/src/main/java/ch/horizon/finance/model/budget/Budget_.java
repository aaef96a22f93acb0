/*
 * Lists the persistent attributes of the Budget entity for type-safe JPA criteria queries. The
 * String constants name each attribute, and the persistence provider fills the static fields at
 * startup.
 */
package ch.horizon.finance.model.budget;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.persona.Persona;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Budget.class)
public abstract class Budget_ extends BaseEntityAuditSecurity_ {

    /**
     * These values must match Budget's field names exactly, because queries may resolve attributes
     * by these strings.
     */
    public static final String NAME = "name";
    public static final String REFERENCE_YEAR = "referenceYear";
    public static final String CURRENCY = "currency";
    public static final String ARCHIVED = "archived";
    public static final String SAMPLE_DATA = "sampleData";
    public static final String REVISION = "revision";
    public static final String PREFERENCES = "preferences";
    public static final String PERSONAS = "personas";

    public static volatile EntityType<Budget> class_;
    public static volatile SingularAttribute<Budget, String> name;
    public static volatile SingularAttribute<Budget, Integer> referenceYear;
    public static volatile SingularAttribute<Budget, Currency> currency;
    public static volatile SingularAttribute<Budget, Boolean> archived;
    public static volatile SingularAttribute<Budget, Boolean> sampleData;
    public static volatile SingularAttribute<Budget, Long> revision;
    /**
     * Preferences are a single-valued attribute of type BudgetPreferences, not a relation.
     */
    public static volatile SingularAttribute<Budget, BudgetPreferences> preferences;
    /**
     * This is a set-valued relation, so a join is needed to filter budgets by persona.
     */
    public static volatile SetAttribute<Budget, Persona> personas;
}
