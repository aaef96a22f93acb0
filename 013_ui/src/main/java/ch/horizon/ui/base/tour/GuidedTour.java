/*
 * Renders a step-by-step tour overlay made of a backdrop, four shade panels, a highlight and a
 * popover dialog whose texts follow the current step. All state lives in one ValueSignal holding
 * an immutable TourState, which start, showStep and finish replace. An effect re-renders the texts
 * on each change, fires StepChangeEvent and asks the browser-side script to position the overlay
 * for the step's anchor id. The hidden attribute and the Back button's enabled state are bound to
 * the same signal. Closing by button can record a seen flag in localStorage, while detaching ends
 * the tour without it.
 */
package ch.horizon.ui.base.tour;

import ch.horizon.ui.base.storage.LocalStorageFlagStore;
import ch.horizon.ui.util.I18nSupport;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.shared.Registration;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;
import com.vaadin.flow.signals.function.SignalMapper;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@JsModule("./horizon-guided-tour.js")
public class GuidedTour extends Div implements I18nSupport {

    private static final String I18N_PREFIX = "guided.tour.";
    /**
     * Shared by all instances so every tour gets distinct ids for its aria links. Each constructor
     * consumes two numbers: the first tour gets title id 1 and body id 2, the second gets 3 and 4.
     */
    private static final AtomicInteger IDS = new AtomicInteger();

    private final Div backdrop = new Div();
    private final Div shadeTop = new Div();
    private final Div shadeRight = new Div();
    private final Div shadeBottom = new Div();
    private final Div shadeLeft = new Div();
    private final Div highlight = new Div();
    private final Div popover = new Div();
    private final Div arrow = new Div();
    private final Span progress = new Span();
    private final Span title = new Span();
    private final Paragraph body = new Paragraph();
    private final Button back = new Button();
    private final Button next = new Button();
    private final Button skip = new Button();
    private final Button close = new Button(VaadinIcon.CLOSE_SMALL.create());
    /**
     * Starts stopped with no steps. Every transition stores a new TourState rather than editing
     * one, so the bindings and the effect see each change.
     */
    private final ValueSignal<TourState> tourState = new ValueSignal<>(TourState.stopped());

    /**
     * Null or blank means finish never writes a seen flag.
     */
    private String seenStorageKey;

    public GuidedTour() {
        var titleId = "guided-tour-title-" + IDS.incrementAndGet();
        var bodyId = "guided-tour-body-" + IDS.incrementAndGet();

        addClassName("guided-tour");
        // The mapper returns null while running, which removes the attribute, and "" otherwise, so
        // the whole overlay stays hidden until start.
        getElement().bindAttribute("hidden", tourState.map(
                (SignalMapper<TourState, String> & Serializable) state -> state.running() ? null : ""));

        backdrop.addClassName("guided-tour__backdrop");
        shadeTop.addClassNames("guided-tour__shade", "guided-tour__shade--top");
        shadeRight.addClassNames("guided-tour__shade", "guided-tour__shade--right");
        shadeBottom.addClassNames("guided-tour__shade", "guided-tour__shade--bottom");
        shadeLeft.addClassNames("guided-tour__shade", "guided-tour__shade--left");
        highlight.addClassName("guided-tour__highlight");
        popover.addClassName("guided-tour__popover");
        popover.getElement().setAttribute("role", "dialog");
        popover.getElement().setAttribute("aria-modal", "true");
        popover.getElement().setAttribute("aria-labelledby", titleId);
        popover.getElement().setAttribute("aria-describedby", bodyId);
        // -1 lets the dialog take focus from script without putting it into the tab order.
        popover.getElement().setAttribute("tabindex", "-1");
        arrow.addClassName("guided-tour__arrow");
        progress.addClassName("guided-tour__progress");
        title.addClassName("guided-tour__title");
        title.setId(titleId);
        body.addClassName("guided-tour__body");
        body.setId(bodyId);

        var header = new Div(progress, close);
        header.addClassName("guided-tour__header");
        var actions = new Div(skip, back, next);
        actions.addClassName("guided-tour__actions");

        close.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
        close.addClassName("guided-tour__close");
        close.setTooltipText(i18n("close").get());
        // Close and Skip both end the tour and mark it seen, just like finishing on the last step.
        close.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> finish(true));

        skip.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        skip.addClassName("guided-tour__skip");
        skip.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> finish(true));
        back.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        back.addClassName("guided-tour__back");
        back.bindEnabled(tourState.map(
                (SignalMapper<TourState, Boolean> & Serializable) state -> state.running() && state.activeIndex() > 0));
        // Back is only enabled when activeIndex > 0, and showStep clamps the index anyway, so this
        // never goes below step 0.
        back.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event ->
                showStep(tourState.peek().activeIndex() - 1));

        next.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        next.addClassName("guided-tour__next");
        next.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            var state = tourState.peek();
            // On the last step, for example index 2 of 3 steps, Next finishes and marks the tour
            // seen instead of advancing.
            if (state.activeIndex() >= state.steps().size() - 1) {
                finish(true);
            } else {
                showStep(state.activeIndex() + 1);
            }
        });

        popover.add(arrow, header, title, body, actions);
        add(backdrop, shadeTop, shadeRight, shadeBottom, shadeLeft, highlight, popover);

        // Reading with get() makes renderState re-run on each tourState change, whereas the click
        // handlers use peek() so they read without subscribing.
        Signal.effect(this, (EffectAction & Serializable) () -> renderState(tourState.get()));
        // Skip and Back texts do not depend on the step, so they are set once here, unlike the
        // Next text that renderState sets.
        updateStaticTexts();
    }

    /**
     * Tags the component with data-tour-id and returns it, so it can be used inline while building
     * a layout. The value is written as given.
     */
    public static <T extends Component> T anchor(T component, String anchorId) {
        component.getElement().setAttribute("data-tour-id", anchorId);
        return component;
    }

    public void setSeenStorageKey(String seenStorageKey) {
        this.seenStorageKey = seenStorageKey;
    }

    /**
     * Drops null steps and steps whose anchorId is blank but not null, since a null anchorId means
     * a centered step. If nothing remains, finish(false) ends any running tour without marking it
     * seen. Otherwise the tour restarts at index 0 and the browser focus trap is activated.
     */
    public void start(List<GuidedTourStep> steps) {
        var validSteps = steps == null ? List.<GuidedTourStep>of()
                : steps.stream()
                        .filter(step -> step != null && (step.anchorId() == null || !step.anchorId().isBlank()))
                        .toList();
        if (validSteps.isEmpty()) {
            finish(false);
            return;
        }
        tourState.set(TourState.running(validSteps));
        activateFocusTrap();
    }

    public boolean isRunning() {
        return tourState.peek().running();
    }

    public List<GuidedTourStep> getSteps() {
        return tourState.peek().steps();
    }

    public Registration addStepChangeListener(ComponentEventListener<StepChangeEvent> listener) {
        return addListener(StepChangeEvent.class, listener);
    }

    /**
     * Fired only when finish stops a tour that was running, whether by a button, an empty start or
     * a detach.
     */
    public Registration addClosedListener(ComponentEventListener<ClosedEvent> listener) {
        return addListener(ClosedEvent.class, listener);
    }

    /**
     * Clamps the index into range before publishing: with 3 steps, 5 becomes 2 and -1 becomes 0.
     * The new running state then triggers renderState through the effect.
     */
    private void showStep(int index) {
        var state = tourState.peek();
        if (state.steps().isEmpty()) {
            finish(false);
            return;
        }
        var activeIndex = Math.max(0, Math.min(index, state.steps().size() - 1));
        tourState.set(new TourState(state.steps(), activeIndex, true));
    }

    private void renderState(TourState state) {
        // finish also publishes states, with running false, so the effect must not render or fire
        // events for those.
        if (!state.running() || state.steps().isEmpty()) {
            return;
        }
        var activeIndex = state.activeIndex();
        var step = state.steps().get(activeIndex);
        title.setText(step.title());
        body.setText(step.body());
        // Shows one-based numbers: index 0 of 3 steps passes 1 and 3 to the "progress" message.
        progress.setText(i18n("progress").params(activeIndex + 1, state.steps().size()).get());
        next.setText(i18n(activeIndex >= state.steps().size() - 1 ? "finish" : "next").get());
        next.setIcon(activeIndex >= state.steps().size() - 1 ? VaadinIcon.CHECK.create() : VaadinIcon.ARROW_RIGHT.create());
        // Listeners hear of each rendered step, including the first one right after start.
        // Positioning follows, with null as the anchor id for centered steps.
        fireEvent(new StepChangeEvent(this, step, activeIndex));
        positionFor(step.anchorId());
    }

    /**
     * running is captured before the state changes so ClosedEvent fires only on a
     * running-to-stopped transition. A repeated call, such as a detach after Close, still releases
     * the focus trap and stores a stopped state, but fires nothing. Steps and index are kept in
     * the stopped state.
     */
    private void finish(boolean markSeen) {
        var wasRunning = tourState.peek().running();
        if (markSeen && seenStorageKey != null && !seenStorageKey.isBlank()) {
            // The flag can only be written while attached to a UI. Without one, the tour still
            // closes but nothing is stored.
            getUI().ifPresent(ui -> LocalStorageFlagStore.store(ui, seenStorageKey, true));
        }
        releaseFocusTrap();
        var state = tourState.peek();
        tourState.set(new TourState(state.steps(), state.activeIndex(), false));
        if (wasRunning) {
            fireEvent(new ClosedEvent(this));
        }
    }

    private void activateFocusTrap() {
        // Delegates to the browser-side HorizonGuidedTour object with this element as argument. It
        // is paired with releaseFocusTrap in finish.
        getElement().executeJs("window.HorizonGuidedTour.activateFocusTrap(this)");
    }

    private void releaseFocusTrap() {
        getElement().executeJs("window.HorizonGuidedTour.releaseFocusTrap(this)");
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        // Stops the tour before detaching so listeners get ClosedEvent and the focus trap is
        // released, without recording the tour as seen.
        finish(false);
        super.onDetach(detachEvent);
    }

    private void positionFor(String anchorId) {
        getElement().executeJs("window.HorizonGuidedTour.position(this, $0)", anchorId);
    }

    private void updateStaticTexts() {
        skip.setText(i18n("skip").get());
        back.setText(i18n("back").get());
        back.setIcon(VaadinIcon.ARROW_LEFT.create());
    }

    @Override
    public String getI18nPrefix() {
        return I18N_PREFIX;
    }

    /**
     * The compact constructor turns a null step list into an empty one and copies the rest into an
     * unmodifiable list, so getSteps never returns null and later edits to the caller's list do
     * not reach the tour. List.copyOf rejects null elements, which start filters out first.
     */
    private record TourState(List<GuidedTourStep> steps, int activeIndex, boolean running)
            implements Serializable {

        private TourState {
            steps = steps == null ? List.of() : List.copyOf(steps);
        }

        private static TourState stopped() {
            return new TourState(List.of(), 0, false);
        }

        private static TourState running(List<GuidedTourStep> steps) {
            return new TourState(steps, 0, true);
        }
    }

    /**
     * Created with fromClient false because the server raises it from state changes, even when a
     * click caused them.
     */
    public static final class StepChangeEvent extends ComponentEvent<GuidedTour> {

        private final GuidedTourStep step;
        private final int stepIndex;

        private StepChangeEvent(GuidedTour source, GuidedTourStep step, int stepIndex) {
            super(source, false);
            this.step = step;
            this.stepIndex = stepIndex;
        }

        public GuidedTourStep getStep() {
            return step;
        }

        public int getStepIndex() {
            return stepIndex;
        }
    }

    public static final class ClosedEvent extends ComponentEvent<GuidedTour> {

        private ClosedEvent(GuidedTour source) {
            super(source, false);
        }
    }
}
