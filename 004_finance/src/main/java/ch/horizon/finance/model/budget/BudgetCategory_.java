/*
 * Lists the BudgetCategory attributes for typed Criteria API queries. Each attribute appears
 * twice: once as a String constant with the attribute name, and once as a volatile typed field
 * that the JPA provider fills at startup.
 */
package ch.horizon.finance.model.budget;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel of {@link BudgetCategory}, used instead of magic attribute-name strings.
 * @see <a href="https://docs.oracle.com/javaee/7/tutorial/persistence-metamodel.htm">
 *      The JPA Static Metamodel</a>
 */
@StaticMetamodel(BudgetCategory.class)
public abstract class BudgetCategory_ extends BaseEntityAuditSecurity_ {

	public static final String NAME = "name";
	/**
	 * The entity field is named direction, but it holds a BudgetCategoryUsage, not a
	 * BudgetDirection.
	 */
	public static final String DIRECTION = "direction";
	public static final String PARENT = "parent";
	public static final String ICON = "icon";
	public static final String ARCHIVED = "archived";
	public static final String SAMPLE_DATA = "sampleData";


	public static volatile EntityType<BudgetCategory> class_;

	public static volatile SingularAttribute<BudgetCategory, String> name;
	/**
	 * Typed as BudgetCategoryUsage, so criteria on it compare against INCOME, EXPENSE or BOTH.
	 */
	public static volatile SingularAttribute<BudgetCategory, BudgetCategoryUsage> direction;
	/**
	 * A self-reference, so joins on it reach the parent category.
	 */
	public static volatile SingularAttribute<BudgetCategory, BudgetCategory> parent;
	public static volatile SingularAttribute<BudgetCategory, BudgetIcon> icon;
	public static volatile SingularAttribute<BudgetCategory, Boolean> archived;
	public static volatile SingularAttribute<BudgetCategory, Boolean> sampleData;

}
