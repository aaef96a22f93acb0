package ch.horizon.ui.finance.components.projection;

import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.util.Objects;

/**
 * Mutable Monte Carlo UI state backed by Vaadin signals.
 *
 * <p>Keep view-owned widget settings here so components can bind controls to
 * state-oriented operations instead of manually reading and writing the same
 * primitive fields.
 */
public class MonteCarloState implements Serializable {

    /**
     * Starts at 1000 iterations, one of the panel's offered choices, and with nominal values
     * shown.
     */
    private final ValueSignal<Integer> iterations = new ValueSignal<>(1000);
    private final ValueSignal<Boolean> realValues = new ValueSignal<>(false);

    public Integer getIterations() {
        // peek reads the current value without making a running effect depend on it.
        return iterations.peek();
    }

    public boolean isRealValues() {
        return realValues.peek();
    }

    public Signal<Integer> iterationsSignal() {
        return iterations.asReadonly();
    }

    public Signal<Boolean> realValuesSignal() {
        return realValues.asReadonly();
    }

    public void setIterations(Integer iterations) {
        // Skips the write when the value is unchanged.
        if (!Objects.equals(this.iterations.peek(), iterations)) {
            this.iterations.set(iterations);
        }
    }

    public void setRealValues(boolean realValues) {
        this.realValues.set(realValues);
    }
}
