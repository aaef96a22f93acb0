/*
 * Builds the persona query specification: the inherited base and security predicate is always
 * included, and a non-empty search filter adds a case-insensitive match on first name. All
 * predicates are combined with and.
 */
package ch.horizon.finance.specification.persona;

import ch.horizon.core.data.base.specification.BaseSecuritySpecifications;
import ch.horizon.finance.domain.persona.PersonaSearch;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.persona.Persona_;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class PersonaSpecifications extends BaseSecuritySpecifications<Persona, PersonaSearch> {

  @Override
  public Specification<Persona> findByCriteria(PersonaSearch aSearch) {

    return (Specification<Persona> & Serializable) (final Root<Persona> aRoot, final CriteriaQuery<?> aQuery,
        final CriteriaBuilder aCB) -> {

      final List<Predicate> predicates = new ArrayList<>();

      // Add BaseEntity/Security parameters
      predicates.add(super.findByCriteria(aSearch).toPredicate(aRoot, aQuery, aCB));

      // Filter for first name
      aSearch.getFilter().ifPresent(aFilter -> {

        // An empty filter string adds no condition, so it behaves like no filter at all.
        if (aFilter.length() > 0) {

          // Lowercasing the pattern and wrapping the column in lower() makes the match
          // case-insensitive.
          final String filterLike = getFilterPatternLike(aFilter).toLowerCase();

          predicates.add(aCB.or(aCB.like(
              aCB.lower(aRoot.get(Persona_.firstName)), filterLike)));
        }
      });

      // The base predicate is always in the list, so the and() never runs on zero predicates.
      return aCB.and(predicates.toArray(new Predicate[0]));
    };
  }
}
