/*
 * Lists the attributes of the embeddable CashflowTiming for type-safe JPA criteria queries. The
 * String constants name each attribute, and the persistence provider assigns the static fields at
 * startup.
 */
package ch.horizon.finance.model.cashflow;

import ch.horizon.finance.model.pension.RetirementScalingMode;
import ch.horizon.finance.model.strategy.TimingTriggerType;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDate;

@StaticMetamodel(CashflowTiming.class)
public abstract class CashflowTiming_ {

    /**
     * These values are the Java field names, not column names such as start_trigger_type, so
     * criteria queries must use these and not the SQL names.
     */
    public static final String START_TRIGGER_TYPE = "startTriggerType";
    public static final String START_DATE = "startDate";
    public static final String START_AGE = "startAge";
    public static final String END_TRIGGER_TYPE = "endTriggerType";
    public static final String END_DATE = "endDate";
    public static final String END_AGE = "endAge";
    /**
     * The name follows the field oneTimeEvent, even though the getter is isOneTimeEvent and the
     * column is is_one_time_event.
     */
    public static final String ONE_TIME_EVENT = "oneTimeEvent";
    public static final String ACTIVE_AFTER_RETIREMENT = "activeAfterRetirement";
    public static final String SCALING_MODE = "scalingMode";

    /**
     * This is an EmbeddableType, so these attributes are reached through the owning entity's
     * embedded path.
     */
    public static volatile EmbeddableType<CashflowTiming> class_;

    public static volatile SingularAttribute<CashflowTiming, TimingTriggerType> startTriggerType;
    public static volatile SingularAttribute<CashflowTiming, LocalDate> startDate;
    public static volatile SingularAttribute<CashflowTiming, Integer> startAge;
    public static volatile SingularAttribute<CashflowTiming, TimingTriggerType> endTriggerType;
    public static volatile SingularAttribute<CashflowTiming, LocalDate> endDate;
    public static volatile SingularAttribute<CashflowTiming, Integer> endAge;
    public static volatile SingularAttribute<CashflowTiming, Boolean> oneTimeEvent;
    public static volatile SingularAttribute<CashflowTiming, Boolean> activeAfterRetirement;
    public static volatile SingularAttribute<CashflowTiming, RetirementScalingMode> scalingMode;
}
