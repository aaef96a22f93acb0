/*
 * JPA static metamodel for TaxTariff, for type-checked criteria queries. The persistence provider
 * fills the volatile attribute fields when the metamodel starts, so they are null before that.
 */
package ch.horizon.finance.model.tax;

import ch.horizon.core.data.base.model.BaseEntityAudit_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TaxTariff.class)
public abstract class TaxTariff_ extends BaseEntityAudit_ {

    /**
     * Entity type handle for TaxTariff, set by the provider.
     */
    public static volatile EntityType<TaxTariff> class_;

    /**
     * These strings must match TaxTariff's field names exactly, or queries built from them fail at
     * runtime.
     */
    public static final String PARAMETER_SET = "parameterSet";
    public static final String TARIFF_TYPE = "tariffType";
    public static final String JURISDICTION_CODE = "jurisdictionCode";
    public static final String NAME = "name";
    public static final String BRACKETS = "brackets";

    public static volatile SingularAttribute<TaxTariff, RegulatoryParameterSet> parameterSet;
    public static volatile SingularAttribute<TaxTariff, TaxTariffType> tariffType;
    public static volatile SingularAttribute<TaxTariff, String> jurisdictionCode;
    public static volatile SingularAttribute<TaxTariff, String> name;
    public static volatile ListAttribute<TaxTariff, TaxBracket> brackets;
}
