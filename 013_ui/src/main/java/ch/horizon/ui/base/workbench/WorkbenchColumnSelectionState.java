package ch.horizon.ui.base.workbench;

import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/** Owns the selected column set for one reusable workbench. */
public final class WorkbenchColumnSelectionState {

    private final Set<String> allowed;
    private final Set<String> defaults;
    private final ValueSignal<Set<String>> selected;
    private long revision;

    public WorkbenchColumnSelectionState(Set<String> allowed, Set<String> defaults) {
        // Keys must start with a letter and contain only letters and digits. This keeps commas out
        // of keys, which encode and restore rely on as the separator.
        if (!allowed.containsAll(defaults) || allowed.stream().anyMatch(key -> !key.matches("[A-Za-z][A-Za-z0-9]*"))) {
            throw new IllegalArgumentException("Invalid column preference keys");
        }
        this.allowed = Set.copyOf(allowed);
        this.defaults = Set.copyOf(defaults);
        this.selected = new ValueSignal<>(this.defaults);
    }

    public Signal<Set<String>> selectedSignal() {
        return selected.asReadonly();
    }

    /** Publishes a user-owned selection and prevents delayed browser storage from replacing it later. */
    public boolean select(Set<String> keys) {
        if (!allowed.containsAll(keys)) {
            throw new IllegalArgumentException("Unknown column preference");
        }
        var value = Set.copyOf(keys);
        var changed = !value.equals(selected.peek());
        if (changed) {
            // The revision advances only on a real change.
            revision++;
            selected.set(value);
        }
        return changed;
    }

    public void reset() {
        // The revision advances even if the selection is already the defaults, so a pending
        // restore is still discarded.
        revision++;
        selected.set(defaults);
    }

    /** Returns the revision a pending restore must still match to be applied. */
    public long revision() {
        return revision;
    }

    /** Serializes the current selection as a versioned, sorted key list. */
    public String encode() {
        // For example, {"name", "age"} encodes as "v1:age,name", and an empty selection as "v1:".
        return "v1:" + String.join(",", new TreeSet<>(selected.peek()));
    }

    /** Applies a stored selection only if nothing changed since it was requested and all its keys are allowed. */
    public void restore(String stored, long requestedRevision) {
        // Values over 256 characters are rejected before splitting.
        if (revision != requestedRevision || stored == null || stored.length() > 256 || !stored.startsWith("v1:")) {
            return;
        }
        var value = stored.substring(3);
        // Splitting with -1 keeps empty parts. "v1:a," yields "a" and "", and since "" is not
        // allowed, the whole value is ignored. An empty list after the prefix means no columns.
        var keys = value.isEmpty() ? Set.<String>of() : Arrays.stream(value.split(",", -1)).collect(Collectors.toSet());
        if (allowed.containsAll(keys)) {
            // A restore does not advance the revision.
            selected.set(Set.copyOf(keys));
        }
    }
}
