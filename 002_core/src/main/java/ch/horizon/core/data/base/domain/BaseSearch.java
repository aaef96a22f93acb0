/*
 * Holds the id and the free-text filter a search may set; both getters wrap the stored value in
 * Optional.
 */
package ch.horizon.core.data.base.domain;

import java.io.Serializable;
import java.util.Optional;

/**
 * Search criteria shared by every entity search: an optional id and an optional free-text filter.
 */
public class BaseSearch implements Serializable {

    private Long id;

    private String filter;

    public BaseSearch() {
        // Subclasses add their own criteria.
    }

    public Optional<Long> getId() {
        // An unset or null id gives Optional.empty(), never null.
        return Optional.ofNullable(id);
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Optional<String> getFilter() {
        return Optional.ofNullable(filter);
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
