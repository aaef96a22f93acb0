/*
 * Holds the filter criteria shared by the cashflow searches that extend it: one projection id, a
 * set of projection ids, a name prefix to exclude and referenced persona ids. The collection
 * setters turn null into an empty list and otherwise store an immutable copy, so neither
 * collection field is ever null.
 */
package ch.horizon.finance.domain.cashflow;

import ch.horizon.core.data.base.domain.BaseSearch;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Base search criteria for cashflow streams.
 */
public abstract class CashflowSearch extends BaseSearch {

    private Long projectionId;
    /**
     * Starts empty; getProjectionIds treats empty as no filter.
     */
    private Collection<Long> projectionIds = List.of();
    private String excludedNamePrefix;
    private Collection<Long> referencedPersonaIds = List.of();

    /**
     * Optional persona filter by referenced persona ids.
     */
    public Collection<Long> getReferencedPersonaIds() {
        return referencedPersonaIds;
    }

    public void setReferencedPersonaIds(Collection<Long> ids) {
        // List.copyOf keeps the stored list apart from the caller's collection and throws
        // NullPointerException on a null element.
        this.referencedPersonaIds = ids == null ? List.of() : List.copyOf(ids);
    }

    public Optional<Long> getProjectionId() {
        return Optional.ofNullable(projectionId);
    }

    public void setProjectionId(Long projectionId) {
        this.projectionId = projectionId;
    }

    public Optional<Collection<Long>> getProjectionIds() {
        // An empty set, including one left by setProjectionIds(null), returns Optional.empty().
        return projectionIds.isEmpty() ? Optional.empty() : Optional.of(projectionIds);
    }

    public void setProjectionIds(Collection<Long> projectionIds) {
        this.projectionIds = projectionIds == null ? List.of() : List.copyOf(projectionIds);
    }

    /**
     * Optional prefix of stream names to exclude.
     */
    public Optional<String> getExcludedNamePrefix() {
        return Optional.ofNullable(excludedNamePrefix);
    }

    public void setExcludedNamePrefix(String excludedNamePrefix) {
        this.excludedNamePrefix = excludedNamePrefix;
    }

}
