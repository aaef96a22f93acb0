/*
 * Pairs a value with its display label; both are final and set once in the constructor, and only
 * the value has a getter.
 */
package ch.horizon.ui.base.constant;

import java.io.Serializable;

/**
 * A coded value with a label, used as an item of selection fields.
 */
public class UIConstant<T> implements Serializable {

    /**
     * Read directly by ConstantHelper when matching a value.
     */
    protected final T value;

    protected final String label;

    public UIConstant(T value, String label) {
        this.value = value;
        this.label = label;
    }

    public T getValue() {
        return value;
    }

}
