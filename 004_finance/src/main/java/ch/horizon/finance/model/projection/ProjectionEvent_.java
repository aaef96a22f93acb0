package ch.horizon.finance.model.projection;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.simulation.Scenario;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;
import java.time.LocalDate;

/** JPA StaticMetamodel for {@link ProjectionEvent}. */
@StaticMetamodel(ProjectionEvent.class)
public abstract class ProjectionEvent_ extends BaseEntityAuditSecurity_ {

    /** Static metamodel attribute name: {@value}. */
    public static final String SCENARIO             = "scenario";
    /** Static metamodel attribute name: {@value}. */
    public static final String PERSONA              = "persona";
    /** Static metamodel attribute name: {@value}. */
    public static final String EVENT_TYPE           = "eventType";
    /** Static metamodel attribute name: {@value}. */
    public static final String EVENT_DATE           = "eventDate";
    /** Static metamodel attribute name: {@value}. */
    public static final String AMOUNT               = "amount";
    /** Static metamodel attribute name: {@value}. */
    public static final String IMPUTED              = "imputed";
    /** Static metamodel attribute name: {@value}. */
    public static final String REFERENCE_ID         = "referenceId";
    /** Static metamodel attribute name: {@value}. */
    public static final String DESCRIPTION_I18N_KEY = "descriptionI18nKey";

    /** Static metamodel class reference. */
    public static volatile EntityType<ProjectionEvent> class_;
    /** Static metamodel attribute for {@code scenario}. */
    public static volatile SingularAttribute<ProjectionEvent, Scenario> scenario;
    /** Static metamodel attribute for {@code persona}. */
    public static volatile SingularAttribute<ProjectionEvent, Persona> persona;
    /** Static metamodel attribute for {@code eventType}. */
    public static volatile SingularAttribute<ProjectionEvent, ProjectionEventType> eventType;
    /** Static metamodel attribute for {@code eventDate}. */
    public static volatile SingularAttribute<ProjectionEvent, LocalDate> eventDate;
    /** Static metamodel attribute for {@code amount}. */
    public static volatile SingularAttribute<ProjectionEvent, BigDecimal> amount;
    /** Static metamodel attribute for {@code imputed}. */
    public static volatile SingularAttribute<ProjectionEvent, Boolean> imputed;
    /** Static metamodel attribute for {@code referenceId}. */
    public static volatile SingularAttribute<ProjectionEvent, Long> referenceId;
    /** Static metamodel attribute for {@code descriptionI18nKey}. */
    public static volatile SingularAttribute<ProjectionEvent, String> descriptionI18nKey;

}
