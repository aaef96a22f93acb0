package ch.horizon.finance.model.flowdiagram;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Canonical static metamodel for {@link MoneyFlowDiagram}.
 */
@StaticMetamodel(MoneyFlowDiagram.class)
public abstract class MoneyFlowDiagram_ extends BaseEntityAuditSecurity_ {

	/**
	 * Attribute name for {@link #title}.
	 */
	public static final String TITLE = "title";

	/**
	 * Attribute name for {@link #document}.
	 */
	public static final String DOCUMENT = "document";

	public static volatile EntityType<MoneyFlowDiagram> class_;
	public static volatile SingularAttribute<MoneyFlowDiagram, String> title;
	/**
	 * Typed as the converted document, not the stored JSON string, so queries compare whole
	 * documents.
	 */
	public static volatile SingularAttribute<MoneyFlowDiagram, MoneyFlowDocument> document;
}
