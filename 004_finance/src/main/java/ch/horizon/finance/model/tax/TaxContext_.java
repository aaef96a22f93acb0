/*
 * Static JPA metamodel for the tax context entity. The provider fills it at startup.
 */
package ch.horizon.finance.model.tax;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.finance.model.persona.Persona;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDate;

/**
 * JPA Metamodel for {@link TaxContext}.
 */
@StaticMetamodel(TaxContext.class)
public abstract class TaxContext_ extends BaseEntityAuditSecurity_ {

	public static final String PERSONA = "persona";
	public static final String VALID_FROM = "validFrom";
	public static final String TAX_DATA = "taxData";

	public static volatile EntityType<TaxContext> class_;

	public static volatile SingularAttribute<TaxContext, Persona> persona;
	public static volatile SingularAttribute<TaxContext, LocalDate> validFrom;
	/**
	 * taxData is embedded, so nested filters chain paths through TaxData_, for example taxData
	 * then canton.
	 */
	public static volatile SingularAttribute<TaxContext, TaxData> taxData;
}
