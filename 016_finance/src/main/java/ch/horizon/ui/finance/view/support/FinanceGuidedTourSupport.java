/*
 * Builds a guided tour for a view from steps registered as a translation key plus an anchor id.
 * install adds the tour component to a container, and attachLauncher labels a button and makes its
 * click call start. On each start, only steps whose anchor sits on a visible component in the
 * owner's tree are kept, in the order they were added, and their texts are translated. All text
 * keys get the i18n prefix and fall back to the raw key when the translator gives nothing usable.
 */
package ch.horizon.ui.finance.view.support;

import ch.horizon.ui.base.tour.GuidedTour;
import ch.horizon.ui.base.tour.GuidedTourStep;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.button.Button;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public final class FinanceGuidedTourSupport {

    private final Component owner;
    private final Function<String, String> translator;
    private final String i18nPrefix;
    private final GuidedTour guidedTour = new GuidedTour();
    private final List<StepDefinition> stepDefinitions = new ArrayList<>();
    /**
     * Set by the first install, so that later calls do not add the same tour component to a
     * container again.
     */
    private boolean installed;

    public FinanceGuidedTourSupport(
        Component owner,
        Function<String, String> translator,
        String i18nPrefix
    ) {
        this.owner = Objects.requireNonNull(owner);
        this.translator = Objects.requireNonNull(translator);
        this.i18nPrefix = Objects.requireNonNull(i18nPrefix);
    }

    public static <T extends Component> T anchor(T component, String anchorId) {
        return GuidedTour.anchor(component, anchorId);
    }

    /**
     * Only the first call has any effect, even when a different container is passed on a later
     * call.
     */
    public void install(HasComponents container) {
        if (!installed) {
            container.add(guidedTour);
            installed = true;
        }
    }

    public void addStep(String key, String anchorId) {
        stepDefinitions.add(new StepDefinition(key, anchorId));
    }

    public void attachLauncher(Button launcher, String className) {
        launcher.setText(translate("start"));
        launcher.setTooltipText(translate("start.tooltip"));
        launcher.addClassName(className);
        // The intersection cast makes the lambda Serializable, so the listener can be serialized
        // together with the button.
        launcher.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> start());
    }

    /**
     * Visibility is checked again on every call, so a step whose anchor is currently hidden or
     * absent is skipped for that run. If no step matches, an empty list is passed to the tour.
     */
    public void start() {
        var steps = stepDefinitions.stream()
            .filter(step -> hasVisibleAnchor(owner, step.anchorId()))
            .map(step -> new GuidedTourStep(
                step.anchorId(),
                translate(step.key() + ".title"),
                translate(step.key() + ".body")
            ))
            .toList();
        guidedTour.start(steps);
    }

    /**
     * With prefix "finance.tour." and key "start", the lookup key is "finance.tour.start". A null
     * or blank result, or one starting with "!" or "?", returns that full key so the gap stays
     * visible.
     */
    private String translate(String key) {
        String translationKey = i18nPrefix + key;
        String translation = translator.apply(translationKey);
        if (translation == null
            || translation.isBlank()
            || translation.startsWith("!")
            || translation.startsWith("?")
        ) {
            return translationKey;
        }
        return translation;
    }

    /**
     * Searches depth first from the given component. An invisible component ends the search for
     * its whole subtree, and text nodes are never matched. A match is a component whose
     * "data-tour-id" attribute equals the anchor id.
     */
    private boolean hasVisibleAnchor(Component component, String anchorId) {
        if (component.getElement().isTextNode()) {
            return false;
        }
        if (!component.isVisible()) {
            return false;
        }
        if (anchorId.equals(component.getElement().getAttribute("data-tour-id"))) {
            return true;
        }
        return component.getChildren().anyMatch(child -> hasVisibleAnchor(child, anchorId));
    }

    /**
     * Rejects a null key or anchor id when a step is added, not later when start runs.
     */
    private record StepDefinition(String key, String anchorId) {

        private StepDefinition {
            Objects.requireNonNull(key);
            Objects.requireNonNull(anchorId);
        }
    }
}
