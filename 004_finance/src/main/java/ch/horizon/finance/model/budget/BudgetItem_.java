/*
 * Lists the persistent attributes of BudgetItem for type-safe JPA criteria queries. The String
 * constants give each attribute's name, and the persistence provider fills the static fields when
 * the persistence unit starts, so they stay null before that.
 */
package ch.horizon.finance.model.budget;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;

@StaticMetamodel(BudgetItem.class)
public abstract class BudgetItem_ extends BaseEntityAuditSecurity_ {

    /**
     * Each constant must equal the matching BudgetItem field name. Renaming a field without
     * changing its constant breaks any query that looks the attribute up by string.
     */
    public static final String BUDGET = "budget";
    public static final String ITEM_KEY = "itemKey";
    public static final String PARENT_KEY = "parentKey";
    public static final String GROUP_ITEM = "groupItem";
    public static final String NAME = "name";
    public static final String DIRECTION = "direction";
    public static final String AMOUNT = "amount";
    public static final String FREQUENCY = "frequency";
    public static final String PAYMENT_MONTH = "paymentMonth";
    public static final String ESTIMATED = "estimated";
    public static final String POSITION = "position";
    public static final String ACCOUNT = "account";
    public static final String CATEGORY = "category";
    public static final String NOTE = "note";

    /**
     * These fields are volatile because they are assigned once at startup and then read from any
     * thread.
     */
    public static volatile EntityType<BudgetItem> class_;
    public static volatile SingularAttribute<BudgetItem, Budget> budget;
    public static volatile SingularAttribute<BudgetItem, String> itemKey;
    public static volatile SingularAttribute<BudgetItem, String> parentKey;
    /**
     * The entity's primitive boolean and int fields appear here as the boxed Boolean and Integer
     * types.
     */
    public static volatile SingularAttribute<BudgetItem, Boolean> groupItem;
    public static volatile SingularAttribute<BudgetItem, String> name;
    public static volatile SingularAttribute<BudgetItem, BudgetDirection> direction;
    public static volatile SingularAttribute<BudgetItem, BigDecimal> amount;
    public static volatile SingularAttribute<BudgetItem, BudgetFrequency> frequency;
    public static volatile SingularAttribute<BudgetItem, Integer> paymentMonth;
    public static volatile SingularAttribute<BudgetItem, Boolean> estimated;
    public static volatile SingularAttribute<BudgetItem, Integer> position;
    public static volatile SingularAttribute<BudgetItem, BudgetAccount> account;
    public static volatile SingularAttribute<BudgetItem, BudgetCategory> category;
    public static volatile SingularAttribute<BudgetItem, String> note;
}
