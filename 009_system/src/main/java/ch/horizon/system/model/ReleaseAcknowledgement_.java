/*
 * JPA static metamodel for ReleaseAcknowledgement. The constants name the userId, release and
 * acknowledgedAt attributes. The provider fills the volatile static attribute fields at startup
 * for use in criteria queries.
 */
package ch.horizon.system.model;

import ch.horizon.core.data.base.model.AbstractBaseEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDateTime;

@StaticMetamodel(ReleaseAcknowledgement.class)
public abstract class ReleaseAcknowledgement_ extends AbstractBaseEntity_ {

	public static final String USER_ID = "userId";
	public static final String RELEASE = "release";
	public static final String ACKNOWLEDGED_AT = "acknowledgedAt";

	public static volatile EntityType<ReleaseAcknowledgement> class_;

	// Fields
	public static volatile SingularAttribute<ReleaseAcknowledgement, Long> userId;
	/**
	 * Typed as Release, so criteria paths can join through it to the release fields.
	 */
	public static volatile SingularAttribute<ReleaseAcknowledgement, Release> release;
	public static volatile SingularAttribute<ReleaseAcknowledgement, LocalDateTime> acknowledgedAt;
}
