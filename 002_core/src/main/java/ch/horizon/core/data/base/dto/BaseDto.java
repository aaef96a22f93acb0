package ch.horizon.core.data.base.dto;

import ch.horizon.core.data.base.model.BaseEntity;

/**
 * Marker interface for all DTOs in the application. This interface grants type safety and clarity in generic
 * transformer methods.
 */
public interface BaseDto extends BaseEntity {
}
