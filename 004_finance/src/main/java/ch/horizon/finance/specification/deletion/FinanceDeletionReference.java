/*
 * A record describing one inbound reference edge: a chain of metamodel attributes leading from a
 * referencing root entity T to the entity it points at, plus an optional disconnect callback and
 * an aggregate-owner flag. The compact constructor fixes and validates the chain, target() derives
 * the referenced entity class from its last attribute, and path() turns the chain into a criteria
 * path. The deletion specifications compare that path's id against the ids selected for deletion.
 */
package ch.horizon.finance.specification.deletion;

import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.core.data.base.model.BaseEntity;

import jakarta.persistence.criteria.From;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.PluralAttribute;
import jakarta.persistence.metamodel.SingularAttribute;

import java.util.List;
import java.util.function.Consumer;

/** Inbound graph edge declared from where its target (or parent) is read. */
public record FinanceDeletionReference<T>(List<Attribute<?, ?>> attributes, Consumer<T> disconnect,
    boolean aggregateOwner) {
  public FinanceDeletionReference {
    // List.copyOf yields an unmodifiable list, so the edge cannot change after construction; a
    // null element makes it throw NullPointerException.
    attributes = List.copyOf(attributes);
    // An empty chain must be rejected here because target() reads getLast() and path() would
    // return the root itself.
    if (attributes.isEmpty())
      throw new IllegalArgumentException("A reference requires a metamodel path");
  }

  public FinanceDeletionReference(Attribute<?, ?>... attributes) {
    this(List.of(attributes), null, false);
  }

  public FinanceDeletionReference(Consumer<T> disconnect, Attribute<?, ?>... attributes) {
    this(List.of(attributes), disconnect, false);
  }

  /**
   * Records are immutable, so marking an edge as owner returns a new instance that keeps the same
   * chain and callback.
   */
  public FinanceDeletionReference<T> asOwner() {
    return new FinanceDeletionReference<>(attributes, disconnect, true);
  }

  public Class<? extends BaseEntity> target() {
    var last = attributes.getLast();
    // For a collection attribute the element type is used, so a chain ending in a set of goals
    // yields the goal class rather than Set; asSubclass throws ClassCastException if the result is
    // not a BaseEntity.
    var type = last instanceof PluralAttribute<?, ?, ?> plural ? plural.getElementType().getJavaType()
        : last.getJavaType();
    return type.asSubclass(BaseEntity.class);
  }

  /** Walks this edge's attributes from the root, left-joining relationship collections. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Path<? extends AbstractBaseEntity> path(Root<T> root) {
    Path<?> current = root;
    for (var attribute : attributes)
      if (attribute instanceof PluralAttribute) {
        // A left join keeps root rows that have no collection elements; their joined id is then
        // null and so never matches an id list.
        current = ((From<?, ?>) current).join(attribute.getName(), JoinType.LEFT);
      } else {
        // Singular attributes are navigated with get, which the provider turns into an implicit
        // join for associations.
        current = ((Path) current).get((SingularAttribute) attribute);
      }
    return (Path<? extends AbstractBaseEntity>) current;
  }
}
