package ch.horizon.ui.base.form;

import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;

/**
 * Reactive aggregation of the UI state of a form view. Business data are kept in
 * the entity; transient UI state such as dirty and validation status can be
 * observed through read-only signals.
 */
public class FormState<T> implements Serializable {

    private T entity;
    /**
     * Both flags start false, so a new form counts as neither dirty nor valid until a caller sets
     * them.
     */
    private final ValueSignal<Boolean> dirty = new ValueSignal<>(false);
    private final ValueSignal<Boolean> valid = new ValueSignal<>(false);

    public T getEntity() {
        return entity;
    }

    public void setEntity(T entity) {
        this.entity = entity;
    }

    /**
     * peek reads without registering a dependency, so these getters do not make an effect react;
     * use the signals for that.
     */
    public boolean isDirty() {
        return dirty.peek();
    }

    public void setDirty(boolean dirty) {
        this.dirty.set(dirty);
    }

    public boolean isValid() {
        return valid.peek();
    }

    public void setValid(boolean valid) {
        this.valid.set(valid);
    }

    public Signal<Boolean> dirtySignal() {
        return dirty.asReadonly();
    }

    public Signal<Boolean> validSignal() {
        return valid.asReadonly();
    }
}
