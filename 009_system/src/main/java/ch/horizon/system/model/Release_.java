/*
 * JPA static metamodel for Release. The string constants hold the attribute names. The volatile
 * static fields, set by the JPA provider at startup, give typed attribute references for criteria
 * queries and specifications.
 */
package ch.horizon.system.model;

import ch.horizon.core.data.base.model.BaseEntityAudit_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDateTime;

@SuppressWarnings("unused")
@StaticMetamodel(Release.class)
public abstract class Release_ extends BaseEntityAudit_ {

	/**
	 * These strings must match the Release field names exactly, or lookups by these names will not
	 * find the attribute.
	 */
	public static final String RELEASE_VERSION = "releaseVersion";
	public static final String RELEASE_DATE = "releaseDate";
	public static final String STATUS = "status";
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";

	public static volatile EntityType<Release> class_;

	// Fields
	public static volatile SingularAttribute<Release, String> releaseVersion;
	public static volatile SingularAttribute<Release, LocalDateTime> releaseDate;
	public static volatile SingularAttribute<Release, ReleaseStatus> status;
	public static volatile SingularAttribute<Release, String> title;
	public static volatile SingularAttribute<Release, String> description;
}
