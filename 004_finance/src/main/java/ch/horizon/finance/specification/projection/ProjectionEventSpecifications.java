/*
 * Builds the JPA criteria filter for projection events: the predicate from the inherited
 * findByCriteria is ANDed with optional conditions on the event's scenario id and persona id,
 * which can include or exclude events by id list. Each list is read from the search object every
 * time the returned Specification is evaluated, so it must be non-null, and an empty list adds no
 * condition.
 */
package ch.horizon.finance.specification.projection;

import ch.horizon.core.data.base.specification.BaseSecuritySpecifications;
import ch.horizon.finance.domain.projection.ProjectionEventSearch;
import ch.horizon.finance.model.persona.Persona_;
import ch.horizon.finance.model.projection.ProjectionEvent;
import ch.horizon.finance.model.projection.ProjectionEvent_;
import ch.horizon.finance.model.simulation.Scenario_;

import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

/**
 * Specifications for {@link ProjectionEvent} entities.
 */
@Component
public class ProjectionEventSpecifications extends BaseSecuritySpecifications<ProjectionEvent, ProjectionEventSearch> {

    @Override
    public Specification<ProjectionEvent> findByCriteria(final ProjectionEventSearch search) {
        // The intersection cast makes the lambda Serializable as well as a Specification, and the
        // predicate list is created anew on each evaluation.
        return (Specification<ProjectionEvent> & Serializable) (root, query, builder) -> {
            final List<Predicate> predicates = new ArrayList<>();

            predicates.add(super.findByCriteria(search)
                    .toPredicate(root, query, builder));

            // Included scenario ids become an IN test, so an event passes if its scenario id is
            // any of them, e.g. ids {1, 4} keep events of scenario 1 or 4.
            if (!search.getScenarioIds()
                    .isEmpty()) {
                predicates.add(root.get(ProjectionEvent_.scenario)
                        .get(Scenario_.id)
                        .in(search.getScenarioIds()));
            }

            if (!search.getPersonaIds()
                    .isEmpty()) {
                predicates.add(root.get(ProjectionEvent_.persona)
                        .get(Persona_.id)
                        .in(search.getPersonaIds()));
            }
            // Excluded ids become NOT IN. Under SQL rules an event whose scenario id is null does
            // not satisfy it, so such an event drops out.
            if (!search.getExcludedScenarioIds()
                    .isEmpty()) {
                predicates.add(root.get(ProjectionEvent_.scenario)
                        .get(Scenario_.id)
                        .in(search.getExcludedScenarioIds())
                        .not());
            }

            return builder.and(predicates.toArray(Predicate[]::new));
        };
    }
}
