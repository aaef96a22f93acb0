/*
 * Moves the consulting workbench to a workflow step or a data gap and highlights it on the page.
 * Each scroll call runs the same sequence: it normalizes the target step, passes it to the
 * active-step setter, lets the host rerender, and then runs a client-side script through the
 * JsExecutor with the target's selector or element id as parameters. The host supplies these three
 * callbacks, either on every static call or once through a Navigator, so the class depends on no
 * concrete page type. Data-gap targets come from ConsultingDataGapTargetResolver, and a null step
 * always ends up as DATA_CHECK.
 */
package ch.horizon.ui.finance.view.consulting.workbench;

import ch.horizon.finance.dto.consulting.DataGap;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingActiveStepResolver;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingDataGapTargetResolver;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingWorkflowStep;

import java.util.function.Consumer;

/**
 * Applies consulting-workbench scroll orchestration without binding to a concrete page host.
 */
public final class ConsultingScrollOrchestrationSupport {

  private ConsultingScrollOrchestrationSupport() {
  }

  /**
   * Runs a page script for the host; the scripts below read $0 and $1 from the parameters in the
   * order they are passed and search the subtree of this.
   */
  @FunctionalInterface
  public interface JsExecutor {
    void execute(String script, Object... parameters);
  }

  /**
   * A resolved scroll destination: the normalized step, a CSS selector for querySelector, and the
   * bare element id that the scripts use as a fallback.
   */
  public record Target(ConsultingWorkflowStep step, String selector, String elementId) {
  }

  public static Navigator navigator(
      Consumer<ConsultingWorkflowStep> activeStepSetter,
      Runnable rerender,
      JsExecutor jsExecutor) {
    return new Navigator(activeStepSetter, rerender, jsExecutor);
  }

  public static void scrollToFirstDataGap(
      ConsultingCockpitCase consultingCase,
      Consumer<ConsultingWorkflowStep> activeStepSetter,
      Runnable rerender,
      JsExecutor jsExecutor) {
    var target = ConsultingDataGapTargetResolver.resolveFirstTarget(consultingCase);
    scrollToDataGapTarget(target.selector(), target.step(), activeStepSetter, rerender, jsExecutor);
  }

  public static void scrollToStep(
      ConsultingWorkflowStep step,
      Consumer<ConsultingWorkflowStep> activeStepSetter,
      Runnable rerender,
      JsExecutor jsExecutor) {
    var target = stepTarget(step);
    // The step is set and the host rerendered before the script runs, so the script queries the
    // markup of the newly active step; if no element matches, the script does nothing.
    activeStepSetter.accept(target.step());
    rerender.run();
    // Only the element id is passed, because the script adds the '#' itself.
    jsExecutor.execute(stepScrollScript(), target.elementId());
  }

  public static void scrollToDataGapTarget(
      DataGap dataGap,
      Consumer<ConsultingWorkflowStep> activeStepSetter,
      Runnable rerender,
      JsExecutor jsExecutor) {
    var target = ConsultingDataGapTargetResolver.resolveTarget(dataGap);
    scrollToDataGapTarget(target.selector(), target.step(), activeStepSetter, rerender, jsExecutor);
  }

  public static void scrollToDataGapTarget(
      String selector,
      ConsultingWorkflowStep step,
      Consumer<ConsultingWorkflowStep> activeStepSetter,
      Runnable rerender,
      JsExecutor jsExecutor) {
    // A null or blank selector is replaced by '#' plus the step's element id, so $0 is never
    // empty; the element id goes in as $1 for the script's fallback lookup.
    var target = dataGapTarget(selector, step);
    activeStepSetter.accept(target.step());
    rerender.run();
    jsExecutor.execute(dataGapScrollScript(), target.selector(), target.elementId());
  }

  /**
   * Example: stepTarget(null) normalizes to DATA_CHECK and yields the selector '#' plus its
   * element id, with the same id on its own.
   */
  public static Target stepTarget(ConsultingWorkflowStep step) {
    var targetStep = ConsultingActiveStepResolver.normalize(step);
    return new Target(targetStep, "#" + targetStep.elementId(), targetStep.elementId());
  }

  public static Target dataGapTarget(String selector, ConsultingWorkflowStep step) {
    var targetStep = ConsultingActiveStepResolver.normalize(step);
    return new Target(
        targetStep,
        ConsultingDataGapTargetResolver.targetSelector(selector, targetStep),
        targetStep.elementId());
  }

  public static String stepScrollScript() {
    return """
        const target = this.querySelector('#' + $0);
        if (target) {
          target.scrollIntoView({ behavior: 'smooth', block: 'start' });
          target.animate([{ outlineColor: 'var(--lumo-primary-color)' }, { outlineColor: 'transparent' }], { duration: 900 });
        }
        """;
  }

  /**
   * Centers the gap element instead of aligning it to the top and flashes both outline and
   * background for 1100 ms; when the gap selector matches nothing it falls back to the step's
   * section.
   */
  public static String dataGapScrollScript() {
    return """
        const target = this.querySelector($0) || this.querySelector('#' + $1);
        if (target) {
          target.scrollIntoView({ behavior: 'smooth', block: 'center' });
          target.animate(
            [
              { outlineColor: 'var(--lumo-primary-color)', backgroundColor: 'var(--lumo-primary-color-10pct)' },
              { outlineColor: 'transparent', backgroundColor: 'transparent' }
            ],
            { duration: 1100 }
          );
        }
        """;
  }

  /**
   * Holds the three host callbacks so callers pass only the step, gap or case; each method
   * delegates to the static method of the same name.
   */
  public static final class Navigator {
    private final Consumer<ConsultingWorkflowStep> activeStepSetter;
    private final Runnable rerender;
    private final JsExecutor jsExecutor;

    private Navigator(
        Consumer<ConsultingWorkflowStep> activeStepSetter,
        Runnable rerender,
        JsExecutor jsExecutor) {
      this.activeStepSetter = activeStepSetter;
      this.rerender = rerender;
      this.jsExecutor = jsExecutor;
    }

    public void scrollToFirstDataGap(ConsultingCockpitCase consultingCase) {
      ConsultingScrollOrchestrationSupport.scrollToFirstDataGap(consultingCase, activeStepSetter, rerender, jsExecutor);
    }

    public void scrollToStep(ConsultingWorkflowStep step) {
      ConsultingScrollOrchestrationSupport.scrollToStep(step, activeStepSetter, rerender, jsExecutor);
    }

    public void scrollToDataGapTarget(DataGap dataGap) {
      ConsultingScrollOrchestrationSupport.scrollToDataGapTarget(dataGap, activeStepSetter, rerender, jsExecutor);
    }

    public void scrollToDataGapTarget(String selector, ConsultingWorkflowStep step) {
      ConsultingScrollOrchestrationSupport.scrollToDataGapTarget(selector, step, activeStepSetter, rerender,
          jsExecutor);
    }
  }
}
