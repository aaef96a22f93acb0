package ch.horizon.core.data.base.dto;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Root;

import java.util.List;

/**
 * Functional interface to define DTO sorting.
 * <p>
 * Warning: If pagination is used, the values in {@code ORDER BY} must be unique
 * (e.g. primary key). Otherwise, there is a risk that records may be skipped.
 *
 * @param <T> The domain entity type to apply sorting to.
 */
@FunctionalInterface
public interface DtoOrderProvider<T> {
    /**
     * Containing the sort rules.
     *
     * @param cb   the criteria builder used to create ordering expressions
     * @param root the root entity whose attributes participate in ordering
     * @return a list of {@link Order} clauses
     */
    List<Order> getOrders(CriteriaBuilder cb, Root<T> root);
}
