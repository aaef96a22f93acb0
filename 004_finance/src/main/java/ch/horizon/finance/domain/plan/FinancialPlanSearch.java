/*
 * Carries the criteria for financial plan queries: a status, a name, an id filter, ids to exclude
 * and a flag for including the active projection name. The two id setters store immutable copies
 * but treat null differently.
 */
package ch.horizon.finance.domain.plan;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.finance.dto.consulting.ConsultingCaseStatus;

import java.util.Set;

/**
 * Search criteria for financial plan queries.
 */
public class FinancialPlanSearch extends BaseSearch {

    private ConsultingCaseStatus checkStatus;
    private String name;
    private Set<Long> ids;

    public ConsultingCaseStatus getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(ConsultingCaseStatus checkStatus) {
        this.checkStatus = checkStatus;
    }
    /**
     * Starts as an empty immutable set. Its setter rejects null, so getExcludedIds never returns
     * null.
     */
    private Set<Long> excludedIds = Set.of();
    private boolean includeActiveProjectionName;

    /// Optional filter — when non-null, restricts the result to plans whose id is contained in this set.
    public Set<Long> getIds() {
        return ids;
    }

    public void setIds(Set<Long> ids) {
        // Null is kept so the filter stays off. Any other set is stored as an immutable copy, so
        // an empty set stays a non-null empty set, which is not the same as null.
        this.ids = ids == null ? null : Set.copyOf(ids);
    }

    public Set<Long> getExcludedIds() {
        return excludedIds;
    }

    public void setExcludedIds(Set<Long> excludedIds) {
        // Unlike setIds, null is not mapped: Set.copyOf throws NullPointerException, so pass
        // Set.of() to clear the exclusions.
        this.excludedIds = Set.copyOf(excludedIds);
    }

    public boolean isIncludeActiveProjectionName() {
        return includeActiveProjectionName;
    }

    public void setIncludeActiveProjectionName(boolean includeActiveProjectionName) {
        this.includeActiveProjectionName = includeActiveProjectionName;
    }

    /// Optional name filter.
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
