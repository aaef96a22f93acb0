/*
 * Holds the simulation view's state in four local signals: the three deterministic inputs, the run
 * state, an optional baseline result and the presenter flag. The get and is methods peek at
 * current values without subscribing, while the signal methods return read-only or mapped views
 * for reactive consumers. A run is one startRun followed by completeRun, failRun or cancelRun with
 * the revision startRun returned. Those calls change state only while that revision is still the
 * running one, so a superseded run's late outcome is dropped. Failed and cancelled runs keep the
 * previous result so the view can keep showing it.
 */
package ch.horizon.ui.finance.components.projection;

import ch.horizon.finance.dto.simulation.SimulationResult;

import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.SignalMapper;
import com.vaadin.flow.signals.function.SignalUpdater;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

/**
 * Shared state of the simulation view.
 * <p>
 * Holds what drives a simulation run (the deterministic model factors), its
 * result, and the presenter flag. Updates go through signal writes, so each
 * subscriber reacts to exactly the signals it reads.
 */
public class SimulationState implements Serializable {

    /** Deterministic model inputs. */
    private final ValueSignal<Inputs> inputs = new ValueSignal<>(Inputs.empty());

    /** Current run state. */
    private final ValueSignal<RunState> runState = new ValueSignal<>(RunState.idle());

    /** Optional baseline result. */
    private final ValueSignal<SimulationResult> baselineResult = new ValueSignal<>(null);

    /** Presenter mode flag. */
    private final ValueSignal<Boolean> presenterMode = new ValueSignal<>(false);

    // ========== Snapshot reads (current value, for non-reactive consumers) ==========

    public Integer getRetirementAge() {
        // peek reads without registering a dependency, so calling these inside an effect does not
        // make it re-run on changes.
        return inputs.peek().retirementAge();
    }

    public BigDecimal getSavingRate() {
        return inputs.peek().savingRate();
    }

    public BigDecimal getReturnRate() {
        return inputs.peek().returnRate();
    }

    public SimulationResult getLastResult() {
        return runState.peek().result();
    }

    public SimulationResult getBaselineResult() {
        return baselineResult.peek();
    }

    public boolean isPresenterMode() {
        return presenterMode.peek();
    }

    public boolean isSimulationRunning() {
        return runState.peek().status() == RunStatus.RUNNING;
    }

    // ========== Signals ==========

    /** Read-only inputs signal. */
    public Signal<Inputs> inputsSignal() {
        return inputs.asReadonly();
    }

    public Signal<Integer> retirementAgeSignal() {
        // Each call returns a new mapped view over the single inputs record.
        return inputs.map(Inputs::retirementAge);
    }

    public Signal<BigDecimal> savingRateSignal() {
        return inputs.map(Inputs::savingRate);
    }

    public Signal<BigDecimal> returnRateSignal() {
        return inputs.map(Inputs::returnRate);
    }

    public Signal<SimulationResult> lastResultSignal() {
        return runState.map(RunState::result);
    }

    public Signal<Boolean> presenterModeSignal() {
        return presenterMode.asReadonly();
    }

    public Signal<Boolean> simulationRunningSignal() {
        // The intersection cast makes the lambda Serializable, which the Serializable state class
        // needs for its signal functions.
        return runState.map((SignalMapper<RunState, Boolean> & Serializable) state -> state.status() == RunStatus.RUNNING);
    }

    public RunState getRunState() {
        return runState.peek();
    }

    public Signal<RunState> runStateSignal() {
        return runState.asReadonly();
    }

    // ========== Writes ==========

    /** Updates the deterministic inputs in one signal write. */
    public void setInputs(Integer retirementAge, BigDecimal savingRate, BigDecimal returnRate) {
        Inputs current = inputs.peek();
        // Writes only when some field differs, so repeating the same values causes no signal
        // change.
        if (!Objects.equals(current.retirementAge(), retirementAge)
                || !Objects.equals(current.savingRate(), savingRate)
                || !Objects.equals(current.returnRate(), returnRate)) {
            inputs.set(new Inputs(retirementAge, savingRate, returnRate));
        }
    }

    /**
     * The single-field setters copy the other two fields from the current record, so each change
     * is still one write through setInputs.
     */
    public void setRetirementAge(Integer retirementAge) {
        Inputs current = inputs.peek();
        setInputs(retirementAge, current.savingRate(), current.returnRate());
    }

    public void setSavingRate(BigDecimal savingRate) {
        Inputs current = inputs.peek();
        setInputs(current.retirementAge(), savingRate, current.returnRate());
    }

    public void setReturnRate(BigDecimal returnRate) {
        Inputs current = inputs.peek();
        setInputs(current.retirementAge(), current.savingRate(), returnRate);
    }

    public void setBaselineResult(SimulationResult result) {
        // Skips the write when the result is equal to the current one, avoiding needless updates
        // to subscribers.
        if (!Objects.equals(baselineResult.peek(), result)) {
            baselineResult.set(result);
        }
    }

    public void setPresenterMode(boolean enabled) {
        presenterMode.set(enabled);
    }

    /**
     * The revision grows by one from the current state and the previous result stays visible while
     * running. Calling this during a run supersedes it: the older run's outcome then carries a
     * stale revision and is ignored.
     */
    public long startRun() {
        RunState current = runState.peek();
        long nextRevision = current.revision() + 1;
        runState.set(RunState.running(current.result(), nextRevision));
        return nextRevision;
    }

    public void completeRun(long revision, SimulationResult result) {
        // A successful run must carry a result; null throws before the state is touched.
        Objects.requireNonNull(result);
        // The check runs inside update against the value at write time; for example startRun
        // returns 3, a second startRun returns 4, and then completeRun(3, r) leaves the state
        // unchanged.
        runState.update((SignalUpdater<RunState> & Serializable) current -> isCurrentRun(current, revision)
                ? RunState.success(result, revision) : current);
    }

    public void failRun(long revision, String errorMessage) {
        // Keeps the previous result next to the error message, so the last good output remains
        // available.
        runState.update((SignalUpdater<RunState> & Serializable) current -> isCurrentRun(current, revision)
                ? RunState.failure(current.result(), errorMessage, revision) : current);
    }

    public void cancelRun(long revision) {
        runState.update((SignalUpdater<RunState> & Serializable) current -> isCurrentRun(current, revision)
                ? RunState.cancelled(current.result(), revision) : current);
    }

    private static boolean isCurrentRun(RunState current, long revision) {
        // Requiring RUNNING as well as a matching revision means a second outcome for an already
        // finished revision is also ignored.
        return current.status() == RunStatus.RUNNING && current.revision() == revision;
    }

    /**
     * All three fields stay null until first set, so readers must handle missing inputs.
     */
    public record Inputs(
            Integer retirementAge,
            BigDecimal savingRate,
            BigDecimal returnRate
    ) implements Serializable {
        private static Inputs empty() {
            return new Inputs(null, null, null);
        }
    }

    public enum RunStatus {
        IDLE,
        RUNNING,
        SUCCESS,
        FAILURE,
        CANCELLED
    }

    /**
     * The revision is 0 when idle, only startRun raises it, and every outcome keeps the revision
     * of the run it ends.
     */
    public record RunState(
            RunStatus status,
            SimulationResult result,
            String errorMessage,
            long revision
    ) implements Serializable {
        private static RunState idle() {
            return new RunState(RunStatus.IDLE, null, null, 0);
        }

        private static RunState running(SimulationResult previousResult, long revision) {
            return new RunState(RunStatus.RUNNING, previousResult, null, revision);
        }

        private static RunState success(SimulationResult result, long revision) {
            return new RunState(RunStatus.SUCCESS, result, null, revision);
        }

        private static RunState failure(SimulationResult previousResult, String errorMessage, long revision) {
            return new RunState(RunStatus.FAILURE, previousResult, errorMessage, revision);
        }

        private static RunState cancelled(SimulationResult previousResult, long revision) {
            return new RunState(RunStatus.CANCELLED, previousResult, null, revision);
        }
    }
}
