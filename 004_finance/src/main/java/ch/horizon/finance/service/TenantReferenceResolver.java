/*
 * Replaces finance entity references with the entities that services load by their ids. It throws
 * EntityNotFoundException when a reference has no id or its id does not resolve. The batch path
 * uses resolveAll to load many ids in one service call, and resolved then swaps each reference for
 * its entry in the returned map. The single path, resolve, looks one reference up directly. Both
 * single-reference methods return null for a null reference.
 */
package ch.horizon.finance.service;

import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.service.BaseEntityService;

import jakarta.persistence.EntityNotFoundException;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public final class TenantReferenceResolver {

  private TenantReferenceResolver() {}

  public static <T extends BaseEntityAuditSecurity<?>> Map<Long, T> resolveAll(
      Collection<T> references, BaseEntityAuditSecurityService<?, T, ?> service) {
    // Null entries are skipped, but a reference without an id fails immediately. Duplicate ids
    // collapse in the set, so two references to id 7 count once.
    Set<Long> ids =
        references.stream()
            .filter(Objects::nonNull)
            .map(
                reference -> {
                  if (reference.getId() == null) {
                    throw new EntityNotFoundException("Finance reference not found.");
                  }
                  return reference.getId();
                })
            .collect(Collectors.toSet());
    Map<Long, T> resolved = service.findReferences(ids);
    // A size mismatch means some id was not found. For example, three distinct ids with two found
    // fails, and the error names no id.
    if (resolved.size() != ids.size()) {
      throw new EntityNotFoundException("Finance reference not found.");
    }
    return resolved;
  }

  public static <T extends BaseEntity> @Nullable T resolved(
      @Nullable T reference, Map<Long, T> resolved) {
    // The map must come from resolveAll over a collection that held this reference. Otherwise
    // requireNonNull throws NullPointerException, not EntityNotFoundException.
    return reference == null ? null : Objects.requireNonNull(resolved.get(reference.getId()));
  }

  public static <T extends BaseEntity> @Nullable T resolve(
      @Nullable T reference, BaseEntityService<T, ?> service) {
    // Adapts the service's getEntity to the lookup overload below, and the cast selects that
    // overload.
    return resolve(reference, (Function<Long, Optional<T>>) service::getEntity);
  }

  public static <T extends BaseEntity> @Nullable T resolve(
      @Nullable T reference, Function<Long, Optional<T>> lookup) {
    if (reference == null) {
      return null;
    }
    // A reference with no id cannot be looked up, so it is treated the same as an id that is not
    // found.
    if (reference.getId() == null) {
      throw new EntityNotFoundException("Finance reference not found.");
    }
    return lookup
        .apply(reference.getId())
        .orElseThrow(() -> new EntityNotFoundException("Finance reference not found."));
  }
}
