/*
 * Lists the attributes of the embeddable CashflowDefinition for type-safe JPA criteria queries.
 * Because class_ is an EmbeddableType rather than an EntityType, these attributes are reached
 * through the entity that embeds the definition, such as EmploymentIncome.
 */
package ch.horizon.finance.model.cashflow;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;

@StaticMetamodel(CashflowDefinition.class)
public abstract class CashflowDefinition_ {

    /**
     * The constants must keep matching the field names of CashflowDefinition; the extra spaces
     * only align the values.
     */
    public static final String NAME                       = "name";
    public static final String AMOUNT                     = "amount";
    public static final String CURRENCY                   = "currency";
    public static final String TIMING                     = "timing";
    public static final String ESCALATION                 = "escalation";
    public static final String PERSONA                    = "persona";
    public static final String PROJECTION                 = "projection";
    public static final String TARGET_PROJECTION_PORTFOLIO = "targetProjectionPortfolio";

    /**
     * The persistence provider assigns this when the persistence unit starts; it is null before
     * that.
     */
    public static volatile EmbeddableType<CashflowDefinition> class_;

    public static volatile SingularAttribute<CashflowDefinition, String>                     name;
    public static volatile SingularAttribute<CashflowDefinition, BigDecimal>                 amount;
    public static volatile SingularAttribute<CashflowDefinition, Currency>                   currency;
    public static volatile SingularAttribute<CashflowDefinition, CashflowTiming>             timing;
    /**
     * Timing and escalation are single attributes whose inner fields are addressed through their
     * own types.
     */
    public static volatile SingularAttribute<CashflowDefinition, EscalationParameters>       escalation;
    /**
     * Persona, projection and the target portfolio are references to other model types rather than
     * plain values.
     */
    public static volatile SingularAttribute<CashflowDefinition, Persona>                    persona;
    public static volatile SingularAttribute<CashflowDefinition, Projection>                 projection;
    public static volatile SingularAttribute<CashflowDefinition, ProjectionPortfolio>        targetProjectionPortfolio;
}
