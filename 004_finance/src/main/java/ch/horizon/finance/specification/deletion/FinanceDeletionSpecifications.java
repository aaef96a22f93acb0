/*
 * Static factories for Spring Data JPA specifications used by deletion. selected matches rows of a
 * type whose ids the search picked, references matches rows that point at any picked entity
 * through given edges, and owned narrows one owner edge to the search tenant. Each lambda is cast
 * to Specification & Serializable so the resulting specification is serializable.
 */
package ch.horizon.finance.specification.deletion;

import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.core.data.base.model.AbstractBaseEntity_;
import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.finance.domain.deletion.FinanceDeletionSearch;

import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

public final class FinanceDeletionSpecifications {
  private FinanceDeletionSpecifications() {}

  public static <T extends AbstractBaseEntity> Specification<T> selected(Class<T> type,
      FinanceDeletionSearch search) {
    // An empty id set yields an always-false disjunction, so nothing is selected instead of an
    // empty in() list reaching the database.
    return (Specification<T> & Serializable) (root, query, builder) -> search.ids(type).isEmpty()
        ? builder.disjunction()
        : root.get(AbstractBaseEntity_.id).in(search.ids(type));
  }

  public static <T> Specification<T> references(FinanceDeletionSearch search,
      List<FinanceDeletionReference<T>> edges) {
    return (Specification<T> & Serializable) (root, query, builder) -> {
      List<Predicate> predicates = new ArrayList<>();
      // Edges whose target type has no selected ids are skipped, so they add no join or condition
      // for that edge.
      for (var edge : edges)
        if (!search.ids(edge.target()).isEmpty())
          predicates.add(edge.path(root).get(AbstractBaseEntity_.id).in(search.ids(edge.target())));
      // With no usable edges the or() gets zero predicates, which JPA defines as false, so no row
      // matches.
      return builder.or(predicates.toArray(Predicate[]::new));
    };
  }

  /** Restricts owner references to the search tenant, optionally also allowing rows without a tenant. */
  public static <T extends BaseEntityAuditSecurity<?>> Specification<T> owned(
      FinanceDeletionSearch search, FinanceDeletionReference<T> owner, boolean allowMissingTenant) {
    // The tenant condition is combined with and, so a row must both reference a selected owner and
    // pass the tenant check; with allowMissingTenant a row whose tenantId is null also passes.
    return references(search, List.of(owner)).and((Specification<T> & Serializable) (root, query, builder) -> {
      var sameTenant = builder.equal(root.get(BaseEntityAuditSecurity_.tenantId), search.getTenantId());
      return allowMissingTenant
          ? builder.or(sameTenant, builder.isNull(root.get(BaseEntityAuditSecurity_.tenantId)))
          : sameTenant;
    });
  }
}
