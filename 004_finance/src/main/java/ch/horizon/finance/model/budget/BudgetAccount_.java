/*
 * Lists the BudgetAccount attributes name, description, icon, archived and sampleData for typed
 * Criteria API queries. Each one appears twice: once as a String constant with the attribute name,
 * and once as a typed attribute field.
 */
package ch.horizon.finance.model.budget;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel of {@link BudgetAccount}, used instead of magic attribute-name strings.
 * @see <a href="https://docs.oracle.com/javaee/7/tutorial/persistence-metamodel.htm">
 *      The JPA Static Metamodel</a>
 */
@StaticMetamodel(BudgetAccount.class)
public abstract class BudgetAccount_ extends BaseEntityAuditSecurity_ {

	/**
	 * The string values must match the entity's field names, since queries can look attributes up
	 * by them.
	 */
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String ICON = "icon";
	public static final String ARCHIVED = "archived";
	public static final String SAMPLE_DATA = "sampleData";


	/**
	 * The JPA provider fills these volatile fields when the persistence unit starts; until then
	 * they are null.
	 */
	public static volatile EntityType<BudgetAccount> class_;

	public static volatile SingularAttribute<BudgetAccount, String> name;
	public static volatile SingularAttribute<BudgetAccount, String> description;
	public static volatile SingularAttribute<BudgetAccount, BudgetIcon> icon;
	public static volatile SingularAttribute<BudgetAccount, Boolean> archived;
	public static volatile SingularAttribute<BudgetAccount, Boolean> sampleData;

}
