/*
 * Shared static helpers that add cash-flow definition reference filters to the predicate list of a
 * caller's specification. The caller passes the path to its CashflowDefinition and its own
 * predicate list, and this class appends to that list in place.
 */
package ch.horizon.finance.specification.cashflow;

import ch.horizon.finance.domain.cashflow.CashflowSearch;
import ch.horizon.finance.model.cashflow.CashflowDefinition;
import ch.horizon.finance.model.cashflow.CashflowDefinition_;
import ch.horizon.finance.model.persona.Persona_;
import ch.horizon.finance.model.projection.Projection_;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

public final class CashflowSpecificationSupport {

    private CashflowSpecificationSupport() {
    }

    public static void addReferencePredicates(CashflowSearch search, Path<CashflowDefinition> definition,
                                              CriteriaBuilder builder, List<Predicate> predicates) {
        // Projection ids and referenced persona ids are collected here so they can be ORed
        // together rather than ANDed. A definition matches if it belongs to any listed projection
        // or to any listed persona.
        List<Predicate> references = new ArrayList<>();
        search.getProjectionIds().ifPresent(projectionIds
                -> references.add(definition.get(CashflowDefinition_.projection).get(Projection_.id).in(projectionIds)));
        if (!search.getReferencedPersonaIds().isEmpty()) {
            references.add(definition.get(CashflowDefinition_.persona).get(Persona_.id)
                    .in(search.getReferencedPersonaIds()));
        }
        // If neither reference list is given, nothing is added and the caller's results are not
        // narrowed by reference.
        if (!references.isEmpty()) {
            predicates.add(builder.or(references.toArray(Predicate[]::new)));
        }
        // A blank prefix is skipped because it would become the pattern "%", which excludes every
        // row. The prefix "tmp" excludes names such as "tmp-salary". The match is case-sensitive.
        search.getExcludedNamePrefix().filter(prefix -> !prefix.isBlank())
                .ifPresent(prefix -> predicates.add(
                        builder.notLike(definition.get(CashflowDefinition_.name), prefix + "%")));
    }

}
