/*
 * Describes one mobile sort choice: a grid column key, a label that is looked up on each call, and
 * the direction the choice starts with. Equality and hashing use the column key alone.
 */
package ch.horizon.ui.base.workbench.mobile;

import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.SerializableSupplier;

import java.io.Serializable;
import java.util.Objects;

record MobileEntitySortOption(String columnKey,
                              SerializableSupplier<String> labelSupplier,
                              SortDirection defaultDirection) implements Serializable {

    /**
     * Rejects null components.
     */
    MobileEntitySortOption {
        Objects.requireNonNull(columnKey, "Column key must not be null");
        Objects.requireNonNull(labelSupplier, "Label supplier must not be null");
        Objects.requireNonNull(defaultDirection, "Default direction must not be null");
    }

    /**
     * Defaults the direction to ascending.
     */
    MobileEntitySortOption(String columnKey, SerializableSupplier<String> labelSupplier) {
        this(columnKey, labelSupplier, SortDirection.ASCENDING);
    }

    /**
     * Calls the supplier on every call, so labels follow the current translation.
     */
    String getLabel() {
        return labelSupplier.get();
    }

    /**
     * Options with the same key are equal even when their labels or directions differ, so
     * selection checks treat them as one choice.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MobileEntitySortOption that)) {
            return false;
        }
        return Objects.equals(columnKey, that.columnKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(columnKey);
    }
}
