package ch.horizon.core.data.base.model;

/**
 * Base entity interface for all domain models, providing common functionality.
 */
public interface BaseEntity {
    /**
     * The id type is Long, matching the key type of every BaseRepository.
     */
    Long getId();
    String getLabel();
}
