/*
 * A modal dialog that starts a projection simulation in the background as soon as it is built and
 * reports the outcome. The simulation's progress listener writes each report into a signal, and an
 * effect turns it into the bar value and the status text. The loader's end states (success,
 * failure, cancelled) are mapped to a RunOutcome. Each one closes the dialog and goes to the
 * caller's callback; failures also show an error notification. The cancel button, or detaching
 * while the run is still loading, cancels the background work.
 */
package ch.horizon.ui.finance.dialog.simulation;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.simulation.SimulationResult;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.consulting.ConsultingEngineFacade;
import ch.horizon.finance.service.simulation.SimulationRunner;
import ch.horizon.ui.base.dialog.BaseDialog;
import ch.horizon.ui.base.loading.PollingAsyncLoader;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.util.SignalEffectSupport;
import ch.horizon.ui.finance.util.SimulationErrorSupport;

import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.time.LocalDate;
import java.util.function.Consumer;

import org.springframework.core.task.AsyncTaskExecutor;

public class SimulationProgressDialog extends BaseDialog {

    private final ProgressBar progressBar = new ProgressBar();
    private final Span statusLabel = new Span();
    private final Button btnCancel = new Button();
    /**
     * The initial state has total 0, so applyProgressState draws nothing until the first real
     * report arrives.
     */
    private final ValueSignal<ProgressState> progressState = new ValueSignal<>(ProgressState.running());

    private final PollingAsyncLoader<SimulationResult> asyncLoader;
    /**
     * Captured at construction; it is used to start the loader and to supply the locale for
     * progress dates.
     */
    private final UI ui;
    private final Consumer<RunOutcome> onTerminal;

    public SimulationProgressDialog(Long projectionId,
                                    ConsultingEngineFacade consultingEngineFacade,
                                    AsyncTaskExecutor executor,
                                    Consumer<RunOutcome> onTerminal) {
        // The two public constructors each pass exactly one of projection or projectionId, leaving
        // the other null.
        this(null, projectionId, consultingEngineFacade, executor, onTerminal);
    }

    public SimulationProgressDialog(Projection projection,
                                    ConsultingEngineFacade consultingEngineFacade,
                                    AsyncTaskExecutor executor,
                                    Consumer<RunOutcome> onTerminal) {
        this(projection, null, consultingEngineFacade, executor, onTerminal);
    }

    private SimulationProgressDialog(Projection projection,
                                     Long projectionId,
                                     ConsultingEngineFacade consultingEngineFacade,
                                     AsyncTaskExecutor executor,
                                     Consumer<RunOutcome> onTerminal) {
        this.ui = UI.getCurrent();
        this.onTerminal = onTerminal;
        this.asyncLoader = new PollingAsyncLoader<>(executor);
        setModality(ModalityMode.VISUAL);
        setHeaderTitle(i18n("simulation.progress.title").prefix("projection.").get());
        // With Esc and outside clicks disabled, the run can only be ended through the cancel
        // button or a terminal outcome.
        setCloseOnEsc(false);
        setCloseOnOutsideClick(false);

        // The bar is determinate and starts at 0; applyProgressState fills it as a current/total
        // fraction.
        progressBar.setIndeterminate(false);
        progressBar.setValue(0);
        progressBar.setWidthFull();
        statusLabel.addClassName("simulation-progress-status");

        btnCancel.addThemeVariants(ButtonVariant.LUMO_ERROR, ButtonVariant.LUMO_TERTIARY);
        btnCancel.addClickListener(event -> cancel());

        var layout = new VerticalLayout(progressBar, statusLabel, btnCancel);
        layout.setPadding(true);
        layout.setSpacing(true);
        layout.setAlignItems(FlexComponent.Alignment.CENTER);
        layout.setWidth("400px");

        add(layout);
        translate();

        Signal.effect(this, () -> applyProgressState(progressState.get()));
        // applyLoadState receives the loader's states; its default branch ignores any status that
        // is not terminal.
        SignalEffectSupport.bindTerminalState(this, asyncLoader.stateSignal(), this::applyLoadState);

        // Leaving the page while the run is active cancels it, so the background work does not
        // outlive the dialog.
        addDetachListener(event -> {
            if (asyncLoader.isLoading()) {
                asyncLoader.cancel();
            }
        });

        try {
            // The supplier's listener stores every (current, total, date) report in progressState;
            // the effect registered above renders it.
            asyncLoader.start(ui, () -> {
                var listener = (SimulationRunner.SimulationProgressListener) (current, total, date) ->
                        progressState.set(ProgressState.progress(current, total, date));
                // A projection object passed in is used directly; otherwise the simulation is
                // looked up by id.
                if (projection != null) {
                    return consultingEngineFacade.simulateProjection(projection, listener);
                }
                return consultingEngineFacade.simulateProjection(projectionId, listener);
            });
        } catch (RuntimeException exception) {
            DemoAccess.rethrowIfDenied(exception);
            applyTerminalOutcome(RunOutcome.failure(SimulationErrorSupport.message(this, exception)));
        }
    }

    private void applyProgressState(ProgressState state) {
        // The guard skips the initial state and avoids dividing by zero; for example, current 3
        // and total 12 gives a bar value of 0.25.
        if (state.total() > 0) {
            progressBar.setValue((double) state.current() / state.total());
            statusLabel.setText(i18n("simulation.progress.status").prefix("projection.")
                    .params(state.current(), state.total(), FormatUtil.formatDate(state.date(), ui.getLocale()))
                    .get());
        }
    }

    private void applyLoadState(PollingAsyncLoader.LoadState<SimulationResult> state) {
        switch (state.status()) {
            // A success without a result becomes a failure with a null message, so the generic
            // no-result text is shown.
            case SUCCESS -> applyTerminalOutcome(state.result() != null
                    ? RunOutcome.success(state.result())
                    : RunOutcome.failure(null));
            case FAILURE -> applyTerminalOutcome(RunOutcome.failure(SimulationErrorSupport.message(this, state.error())));
            case CANCELLED -> applyTerminalOutcome(RunOutcome.cancelled());
            default -> {
            }
        }
    }

    private void applyTerminalOutcome(RunOutcome outcome) {
        // Closes the dialog, then informs the caller, then notifies; only FAILURE produces a
        // notification, using the fallback text when the message is null.
        close();
        onTerminal.accept(outcome);
        if (outcome.status() == RunStatus.FAILURE) {
            var message = outcome.errorMessage() != null
                    ? outcome.errorMessage()
                    : i18n("simulation.progress.no-result").prefix("projection.").get();
            showNotification(message, NotificationVariant.LUMO_ERROR);
        }
    }

    private void cancel() {
        // Only asks the loader to cancel; no outcome is produced here, so any end result reaches
        // the caller through applyLoadState.
        asyncLoader.cancel();
    }

    private void translate() {
        btnCancel.setText(i18n("button.cancel").prefix("global.").get());
    }

    @Override
    public String getI18nPrefix() {
        return "projection.";
    }

    public enum RunStatus {
        SUCCESS,
        FAILURE,
        CANCELLED
    }

    /**
     * result is set only for SUCCESS, and errorMessage only for FAILURE, where it may still be
     * null. The factories are private, so only this dialog creates outcomes.
     */
    public record RunOutcome(RunStatus status, SimulationResult result, String errorMessage) {

        private static RunOutcome success(SimulationResult result) {
            return new RunOutcome(RunStatus.SUCCESS, result, null);
        }

        private static RunOutcome failure(String errorMessage) {
            return new RunOutcome(RunStatus.FAILURE, null, errorMessage);
        }

        private static RunOutcome cancelled() {
            return new RunOutcome(RunStatus.CANCELLED, null, null);
        }
    }

    /**
     * current and total come straight from the runner's listener; date is formatted with the UI
     * locale for the status text.
     */
    private record ProgressState(int current, int total, LocalDate date) {
        private static ProgressState running() {
            return new ProgressState(0, 0, null);
        }

        private static ProgressState progress(int current, int total, LocalDate date) {
            return new ProgressState(current, total, date);
        }
    }
}
