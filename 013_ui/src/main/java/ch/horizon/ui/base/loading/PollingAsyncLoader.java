/*
 * Runs a supplier on an executor wrapped to carry the caller's Spring Security context, while the
 * given UI polls the server until the result arrives. Each start, cancel and reset advances a
 * generation counter. The worker, the completion callback and the UI dispatch all compare against
 * the value they captured, so work belonging to an earlier load is dropped. Outcomes are stored as
 * LoadState values in a signal that components can read directly or observe through read-only and
 * mapped views. Polling stops when a load finishes or is cancelled.
 */
package ch.horizon.ui.base.loading;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.UIDetachedException;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.springframework.security.concurrent.DelegatingSecurityContextExecutor;

/**
 * Runs expensive, non-Vaadin work outside the current Vaadin transaction and exposes its
 * lifecycle as UI-owned signals.
 */
public final class PollingAsyncLoader<T> {

    public static final int DEFAULT_POLL_INTERVAL_MS = 500;

    private final Executor taskExecutor;
    private final int pollIntervalMs;
    /**
     * A load is current only while this still equals the generation it captured. Start moves it
     * twice: from 0, the cancel moves it to 1 and the new load takes 2.
     */
    private final AtomicLong generation = new AtomicLong();
    private final ValueSignal<LoadState<T>> state = new ValueSignal<>(LoadState.<T>idle());

    /**
     * These are the future and UI of the current load, or null when none is running. They are
     * cleared once the load ends or is superseded.
     */
    private volatile CompletableFuture<T> activeFuture;
    private volatile UI activeUi;

    public PollingAsyncLoader(Executor taskExecutor) {
        this(taskExecutor, DEFAULT_POLL_INTERVAL_MS);
    }

    public PollingAsyncLoader(Executor taskExecutor, int pollIntervalMs) {
        this.taskExecutor = Objects.requireNonNull(taskExecutor, "Task executor must not be null");
        if (pollIntervalMs <= 0) {
            throw new IllegalArgumentException("Poll interval must be greater than zero");
        }
        this.pollIntervalMs = pollIntervalMs;
    }

    public void start(UI ui, Supplier<T> task) {
        Objects.requireNonNull(ui, "UI must not be null");
        Objects.requireNonNull(task, "Task must not be null");

        // Any earlier load is dropped without publishing CANCELLED, so the state goes straight to
        // RUNNING.
        cancelActiveLoad(false);
        var loadGeneration = generation.incrementAndGet();
        var future = new CompletableFuture<T>();
        activeFuture = future;
        activeUi = ui;

        state.set(LoadState.running(loadGeneration));
        // Polling lets results applied through ui.access reach the browser on the next poll.
        ui.setPollInterval(pollIntervalMs);

        future.whenComplete((result, throwable) -> dispatchToUi(ui, loadGeneration, () -> {
            // A newer start, cancel or reset changes the generation or the active future, and then
            // this outcome is ignored.
            if (generation.get() != loadGeneration || activeFuture != future) {
                return;
            }

            activeFuture = null;
            activeUi = null;
            // -1 switches polling off.
            ui.setPollInterval(-1);
            if (throwable == null) {
                state.set(LoadState.success(result, loadGeneration));
            } else {
                var cause = unwrap(throwable);
                state.set(LoadState.failure(cause, loadGeneration));
            }
        }));

        // The task runs with the security context of the thread that calls start.
        var securityAndTenantExecutor = new DelegatingSecurityContextExecutor(taskExecutor);
        try {
            securityAndTenantExecutor.execute(() -> {
                // Work is skipped if the load was superseded or cancelled before the executor
                // picked it up.
                if (generation.get() != loadGeneration || future.isCancelled()) {
                    return;
                }
                try {
                    future.complete(task.get());
                } catch (RuntimeException taskException) {
                    future.completeExceptionally(taskException);
                }
            });
        } catch (RuntimeException ex) {
            // An executor rejection is reported as FAILURE through the same completion callback.
            future.completeExceptionally(ex);
        }
    }

    public void cancel() {
        cancelActiveLoad(true);
    }

    /**
     * Drops any load silently and returns to IDLE, tagged with the generation that the cancel just
     * produced.
     */
    public void reset() {
        cancelActiveLoad(false);
        state.set(LoadState.idle(generation.get()));
    }

    /**
     * The generation moves first, so the completion callback triggered by cancel(true) sees itself
     * superseded. CANCELLED is published only when a load was active and the caller asked for it.
     */
    private void cancelActiveLoad(boolean publishCancellation) {
        var cancelledGeneration = generation.incrementAndGet();
        var future = activeFuture;
        var ui = activeUi;
        activeFuture = null;
        activeUi = null;

        if (future != null) {
            future.cancel(true);
            if (publishCancellation) {
                state.set(LoadState.cancelled(cancelledGeneration));
            }
        }
        if (ui != null) {
            ui.setPollInterval(-1);
        }
    }

    public boolean isLoading() {
        return state.peek().isLoading();
    }

    public LoadState<T> getState() {
        return state.peek();
    }

    public Signal<LoadState<T>> stateSignal() {
        return state.asReadonly();
    }

    public Signal<Boolean> loadingSignal() {
        return state.map(LoadState::isLoading);
    }

    /**
     * Runs the command at once when this thread already holds the session lock. Otherwise it
     * queues the command through ui.access and rechecks the generation and attachment there,
     * because both may change before the access runs.
     */
    private void dispatchToUi(UI ui, long loadGeneration, Runnable command) {
        if (generation.get() != loadGeneration || !ui.isAttached()) {
            return;
        }
        if (ui.getSession() != null && ui.getSession().hasLock()) {
            command.run();
            return;
        }
        try {
            ui.access((Command & Serializable) () -> {
                if (generation.get() == loadGeneration && ui.isAttached()) {
                    command.run();
                }
            });
        } catch (UIDetachedException ignored) {
            // The UI disappeared between the attachment check and the deferred Vaadin access block.
        }
    }

    /**
     * Peels nested CompletionException wrappers. For example,
     * CompletionException(CompletionException(IllegalStateException)) yields the
     * IllegalStateException, and a wrapper without a cause is returned as is.
     */
    private Throwable unwrap(Throwable throwable) {
        var current = throwable;
        while (current instanceof CompletionException
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Revision is the generation the state belongs to, so observers can tell two loads with the
     * same status apart. The initial IDLE state has revision 0.
     */
    public record LoadState<T>(LoadStatus status, T result, Throwable error, long revision) {

        public boolean isLoading() {
            return status == LoadStatus.RUNNING;
        }

        private static <T> LoadState<T> idle() {
            return idle(0L);
        }

        private static <T> LoadState<T> idle(long revision) {
            return new LoadState<>(LoadStatus.IDLE, null, null, revision);
        }

        private static <T> LoadState<T> running(long revision) {
            return new LoadState<>(LoadStatus.RUNNING, null, null, revision);
        }

        private static <T> LoadState<T> success(T result, long revision) {
            return new LoadState<>(LoadStatus.SUCCESS, result, null, revision);
        }

        private static <T> LoadState<T> failure(Throwable error, long revision) {
            return new LoadState<>(LoadStatus.FAILURE, null, error, revision);
        }

        private static <T> LoadState<T> cancelled(long revision) {
            return new LoadState<>(LoadStatus.CANCELLED, null, null, revision);
        }
    }

    public enum LoadStatus {
        IDLE,
        RUNNING,
        SUCCESS,
        FAILURE,
        CANCELLED
    }
}
