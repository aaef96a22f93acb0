/*
 * Collects, for one tenant, the ids picked for deletion per entity class, plus a set of classes
 * marked to keep only their explicitly included ids. include adds ids and retainUnselected marks a
 * class. ids, types and expandsOwned read that state back, ids and types as immutable copies.
 */
package ch.horizon.finance.domain.deletion;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.core.data.base.model.BaseEntity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/// Domain-local search state for finance deletion expansion.
public final class FinanceDeletionSearch extends BaseSearch {

    private final Long tenantId;
    /**
     * Keys keep insertion order, so include calls decide the order of types and ids.
     */
    private final Map<Class<? extends BaseEntity>, Set<Long>> ids = new LinkedHashMap<>();
    private final Set<Class<? extends BaseEntity>> explicitOnlyTypes = new LinkedHashSet<>();

    public FinanceDeletionSearch(Long tenantId) {
        this.tenantId = Objects.requireNonNull(tenantId);
    }

    public Set<Class<? extends BaseEntity>> types() {
        return Set.copyOf(ids.keySet());
    }

    public Long getTenantId() {
        return tenantId;
    }

    public FinanceDeletionSearch copy() {
        FinanceDeletionSearch copy = new FinanceDeletionSearch(tenantId);
        // Each id set is copied, so later include calls on either instance do not affect the
        // other.
        ids.forEach((type, selected) -> copy.ids.put(type, new LinkedHashSet<>(selected)));
        copy.explicitOnlyTypes.addAll(explicitOnlyTypes);
        return copy;
    }

    public void retainUnselected(Class<? extends BaseEntity> type) {
        explicitOnlyTypes.add(Objects.requireNonNull(type));
    }

    public boolean expandsOwned(Class<? extends BaseEntity> type) {
        return !explicitOnlyTypes.contains(type);
    }

    public Set<Long> ids(Class<? extends BaseEntity> type) {
        // An unknown type yields an empty set, not null.
        return Set.copyOf(ids.getOrDefault(type, Set.of()));
    }

    public <T extends BaseEntity> void include(Class<T> type, Collection<T> entities) {
        // A type passed with an empty collection still gets a key, so it shows up in types() with
        // no ids.
        Set<Long> selected = ids.computeIfAbsent(type, ignored -> new LinkedHashSet<>());
        // Entities whose id is null are skipped, and repeated ids collapse in the set.
        entities.stream()
                .map(BaseEntity::getId)
                .filter(Objects::nonNull)
                .forEach(selected::add);
    }

}
