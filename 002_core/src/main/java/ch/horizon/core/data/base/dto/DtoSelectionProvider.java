package ch.horizon.core.data.base.dto;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Selection;

/**
 * Functional interface to define DTO selection criteria.
 *
 * @param <T> The domain entity type to select from.
 * @param <D> The DTO type to select.
 */
@FunctionalInterface
public interface DtoSelectionProvider<T, D> {
    /**
     * Get the selection criteria for the specified entity and DTO.
     *
     * @param cb  the criteria builder used to create selection expressions
     * @param root the root entity whose attributes participate in the selection
     * @return a {@link Selection} describing the projection to apply
     */
    Selection<D> getSelection(CriteriaBuilder cb, Root<T> root);
}
