/*
 * Shows a numbered step list together with a live status line. showSteps validates the labels and
 * the current index, rebuilds every list item and then shows the component. A single summary span
 * is bound to the current-step and count signals and to the locale, and sits inside the current
 * step's item; every other item gets translated state text. Translations come from I18nSupport
 * under the "workbench.steps." prefix.
 */
package ch.horizon.ui.base.workbench;

import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.util.I18nSupport;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.component.html.OrderedList;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.util.List;

/**
 * Visible sequential progress for fixed multi-step work.
 *
 * <p>The current step and total are shown in a status region.</p>
 */
public final class WorkbenchStepProgress extends Div implements I18nSupport {
  /**
   * Holds a one-based step number, while showSteps takes a zero-based index and adds one.
   */
  private final ValueSignal<Integer> currentStep = new ValueSignal<>(1);
  private final ValueSignal<Integer> stepCount = new ValueSignal<>(1);
  private final Span summary = new Span();
  private final OrderedList steps = new OrderedList();

  /** Creates an initially hidden, accessible step indicator. */
  public WorkbenchStepProgress() {
    addClassName("workbench-step-progress");
    // Stays hidden until the first successful showSteps call.
    setVisible(false);
    summary.addClassName("workbench-step-progress-summary");
    summary.getElement().setAttribute("role", "status");
    summary.bindText(Signal.computed(() -> {
      // Subscribes to the locale so the summary text is rebuilt when the language changes.
      UIContext.localeSignal().get();
      return i18n("current").get() + " · "
          + i18n("summary").params(currentStep.get(), stepCount.get()).get();
    }));
    steps.addClassName("workbench-step-progress-list");
    add(steps);
  }

  @Override
  public String getI18nPrefix() {
    return "workbench.steps.";
  }

  /**
   * Shows all intended steps and marks completed, current, and pending work.
   *
   * @param labels non-blank step names in display order
   * @param currentIndex zero-based index of the active step
   */
  public void showSteps(List<String> labels, int currentIndex) {
    // Copies the labels so later changes to the caller's list do not affect this one; List.copyOf
    // throws on null elements.
    var required = List.copyOf(labels);
    // For three labels, currentIndex 3 or -1 is rejected, as is any blank label; nothing changes
    // when it throws.
    if (required.isEmpty() || currentIndex < 0 || currentIndex >= required.size()
        || required.stream().anyMatch(String::isBlank)) {
      throw new IllegalArgumentException("A valid current step and non-empty labels are required");
    }
    // Removing all items also detaches the shared summary, which is then added to the new current
    // item.
    steps.removeAll();
    currentStep.set(currentIndex + 1);
    stepCount.set(required.size());
    // Passes the step count to the stylesheet as a CSS custom property.
    steps.getStyle().set("--workbench-step-count", String.valueOf(required.size()));
    for (int index = 0; index < required.size(); index++) {
      // With currentIndex 1 and three labels, the states are complete, current and pending, and
      // the summary reports step 2 of 3.
      var state = index < currentIndex ? "complete" : index == currentIndex ? "current" : "pending";
      var number = new Span(String.valueOf(index + 1));
      number.addClassName("workbench-step-number");
      number.getElement().setAttribute("aria-hidden", "true");
      var title = new Span(required.get(index));
      title.addClassName("workbench-step-title");
      // The one summary instance is reused, so only one status region exists at a time.
      var status = index == currentIndex ? summary : new Span();
      status.addClassName("workbench-step-status");
      if (status != summary) {
        // Binds translated state text for the complete or pending key.
        i18n(state).bindText(status);
      }
      var copy = new Div(title, status);
      copy.addClassName("workbench-step-copy");
      var item = new ListItem(number, copy);
      item.addClassNames("workbench-step", "workbench-step-" + state);
      if (index == currentIndex) {
        item.getElement().setAttribute("aria-current", "step");
      }
      steps.add(item);
    }
    setVisible(true);
  }
}
