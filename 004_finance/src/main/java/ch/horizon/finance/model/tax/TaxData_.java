/*
 * Static JPA metamodel for the tax data embeddable. The provider fills it at startup, and queries
 * reach its fields through the owning entity's taxData attribute.
 */
package ch.horizon.finance.model.tax;

import ch.horizon.core.model.Canton;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;

/**
 * JPA Metamodel for {@link TaxData}.
 */
@StaticMetamodel(TaxData.class)
public abstract class TaxData_ {

	/**
	 * Each constant must match the Java field name in TaxData, not the column name; for example,
	 * taxMultiplierCanton maps to the column tax_multiplier_canton.
	 */
	public static final String CANTON = "canton";
	public static final String TAX_MULTIPLIER_CANTON = "taxMultiplierCanton";
	public static final String TAX_MULTIPLIER_MUNICIPALITY = "taxMultiplierMunicipality";
	public static final String ZIP_CODE = "zipCode";
	public static final String BFS_NUMBER = "bfsNumber";
	public static final String CONFESSION_TYPE = "confessionType";

	/**
	 * This is an EmbeddableType rather than an EntityType because TaxData has no identity of its
	 * own. It is null until the persistence unit has initialized.
	 */
	public static volatile EmbeddableType<TaxData> class_;

	public static volatile SingularAttribute<TaxData, Canton> canton;
	public static volatile SingularAttribute<TaxData, BigDecimal> taxMultiplierCanton;
	public static volatile SingularAttribute<TaxData, BigDecimal> taxMultiplierMunicipality;
	public static volatile SingularAttribute<TaxData, String> zipCode;
	public static volatile SingularAttribute<TaxData, Integer> bfsNumber;
	public static volatile SingularAttribute<TaxData, String> confessionType;
}
