/*
 * JPA static metamodel for ChangelogEntry. The string constants give the attribute names. The JPA
 * provider fills the volatile static fields at startup, so criteria queries and specifications can
 * refer to attributes with their types checked.
 */
package ch.horizon.system.model;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.model.BaseEntityAudit_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@SuppressWarnings("unused")
@StaticMetamodel(ChangelogEntry.class)
public abstract class ChangelogEntry_ extends BaseEntityAudit_ {

	public static final String DESCRIPTION = "description";
	public static final String TYPE = "type";
	public static final String APP_IDENTIFIERS = "appIdentifiers";
	public static final String RELEASE = "release";

	public static volatile EntityType<ChangelogEntry> class_;

	// Fields
	public static volatile SingularAttribute<ChangelogEntry, String> description;
	public static volatile SingularAttribute<ChangelogEntry, ChangelogType> type;
	/**
	 * This is a SetAttribute because the entity maps the field as an element collection.
	 */
	public static volatile SetAttribute<ChangelogEntry, AppIdentifier> appIdentifiers;
	public static volatile SingularAttribute<ChangelogEntry, Release> release;
}
