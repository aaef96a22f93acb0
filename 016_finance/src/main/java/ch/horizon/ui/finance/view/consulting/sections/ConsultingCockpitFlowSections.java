/*
 * Builds the Vaadin components of a consulting cockpit's workflow area for one case: an
 * empty-state panel, a case overview with prioritized action buttons, a guidance grid, two
 * step-progress rows and a baseline section with assumption cards. Every text, formatter and
 * behavior comes from callbacks gathered in Bindings, so the class lays out components and wires
 * click listeners back to those callbacks. Action, step and task clicks go to the action executor,
 * the step selector and the task executor. Step progress comes from
 * ConsultingWorkflowProgressResolver and guidance from ConsultingGuidanceSummaryResolver, both fed
 * with the quality checks the bindings compute for the case. The planning loader has to be set
 * through withPlanningLoader before the baseline section is rendered, or its withdrawal details
 * show placeholders.
 */
package ch.horizon.ui.finance.view.consulting.sections;

import ch.horizon.core.model.Currency;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.consulting.CaseTask;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionType;
import ch.horizon.finance.model.projection.WithdrawalStrategyParameters;
import ch.horizon.ui.base.components.KpiCard;
import ch.horizon.ui.base.components.KpiComparisonLayout;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.finance.service.ConsultingDisplayMapper;
import ch.horizon.ui.finance.service.consulting.ConsultingAction;
import ch.horizon.ui.finance.service.consulting.ConsultingActionType;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.service.consulting.ConsultingNextBestActionResolver;
import ch.horizon.ui.finance.service.consulting.ConsultingPrioritizedActions;
import ch.horizon.ui.finance.view.consulting.actions.ConsultingQualityCheck;
import ch.horizon.ui.finance.view.consulting.shared.ConsultingCockpitComponents;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingActiveStepResolver;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingGuidanceSummaryResolver;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingTaskTargetResolver;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingWorkflowProgressResolver;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingWorkflowStep;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/** Renders cockpit workflow sections. */
public final class ConsultingCockpitFlowSections {

  /**
   * Bundle of translation lookups, formatters and click callbacks that the host view supplies;
   * text resolves a message key, pluralText resolves a key for a count, and messageResolver
   * resolves keys and free strings such as task fields.
   */
  public record Bindings(
      ConsultingDisplayMapper displayMapper,
      java.util.Locale locale,
      Function<String, String> text,
      BiFunction<String, Long, String> pluralText,
      Function<String, String> messageResolver,
      Function<BigDecimal, String> probabilityFormatter,
      Function<ProjectionType, String> projectionTypeFormatter,
      Function<Currency, String> currencyFormatter,
      Function<ConsultingWorkflowStep, String> stepLabel,
      Function<ConsultingCockpitCase, List<ConsultingQualityCheck>> qualityChecks,
      Function<ConsultingCockpitCase, String> simulationStatusLabel,
      Function<ConsultingCockpitCase, String> simulationStatusDetail,
      Function<ConsultingCockpitCase, Component> simulationFreshnessNotice,
      BiFunction<CaseTask, ConsultingCockpitCase, String> taskActionLabel,
      Consumer<ConsultingActionType> actionExecutor,
      Consumer<ConsultingWorkflowStep> stepSelector,
      BiConsumer<ConsultingCockpitCase, CaseTask> taskExecutor,
      Consumer<ConsultingCockpitCase> editCase,
      Consumer<ConsultingCockpitCase> deleteCase) {}

  private final ConsultingDisplayMapper displayMapper;
  private final java.util.Locale locale;
  private final Function<String, String> text;
  private final BiFunction<String, Long, String> pluralText;
  private final Function<String, String> messageResolver;
  private final Function<BigDecimal, String> probabilityFormatter;
  private final Function<ProjectionType, String> projectionTypeFormatter;
  private final Function<Currency, String> currencyFormatter;
  private final Function<ConsultingWorkflowStep, String> stepLabel;
  private final Function<ConsultingCockpitCase, List<ConsultingQualityCheck>> qualityChecks;
  private final Function<ConsultingCockpitCase, String> simulationStatusLabel;
  private final Function<ConsultingCockpitCase, String> simulationStatusDetail;
  private final Function<ConsultingCockpitCase, Component> simulationFreshnessNotice;
  private final BiFunction<CaseTask, ConsultingCockpitCase, String> taskActionLabel;
  private final Consumer<ConsultingActionType> actionExecutor;
  private final Consumer<ConsultingWorkflowStep> stepSelector;
  private final BiConsumer<ConsultingCockpitCase, CaseTask> taskExecutor;
  /**
   * The only mutable field: it is set after construction through withPlanningLoader and read by
   * baselineDetailGrid each time the baseline section renders, so a loader set later affects only
   * sections built afterwards.
   */
  private Function<Long, Projection> planningLoader;

  /**
   * Fluent setter, so it can be chained onto the constructor; passing null makes the baseline grid
   * fall back to placeholder dashes for strategy and cash reserve.
   */
  public ConsultingCockpitFlowSections withPlanningLoader(Function<Long, Projection> loader) {
    this.planningLoader = loader;
    return this;
  }

  /**
   * Copies the binding callbacks this class renders with into final fields; each section method
   * then reads only these fields and its arguments.
   */
  public ConsultingCockpitFlowSections(Bindings bindings) {
    this.displayMapper = bindings.displayMapper();
    this.locale = bindings.locale();
    this.text = bindings.text();
    this.pluralText = bindings.pluralText();
    this.messageResolver = bindings.messageResolver();
    this.probabilityFormatter = bindings.probabilityFormatter();
    this.projectionTypeFormatter = bindings.projectionTypeFormatter();
    this.currencyFormatter = bindings.currencyFormatter();
    this.stepLabel = bindings.stepLabel();
    this.qualityChecks = bindings.qualityChecks();
    this.simulationStatusLabel = bindings.simulationStatusLabel();
    this.simulationStatusDetail = bindings.simulationStatusDetail();
    this.simulationFreshnessNotice = bindings.simulationFreshnessNotice();
    this.taskActionLabel = bindings.taskActionLabel();
    this.actionExecutor = bindings.actionExecutor();
    this.stepSelector = bindings.stepSelector();
    this.taskExecutor = bindings.taskExecutor();
  }

  /**
   * Positional factory for Bindings; the arguments are passed straight through, so callers must
   * keep the record component order, since adjacent parameters of the same functional type would
   * be swapped silently.
   */
  public static Bindings bindings(
      ConsultingDisplayMapper displayMapper,
      java.util.Locale locale,
      Function<String, String> text,
      BiFunction<String, Long, String> pluralText,
      Function<String, String> messageResolver,
      Function<BigDecimal, String> probabilityFormatter,
      Function<ProjectionType, String> projectionTypeFormatter,
      Function<Currency, String> currencyFormatter,
      Function<ConsultingWorkflowStep, String> stepLabel,
      Function<ConsultingCockpitCase, List<ConsultingQualityCheck>> qualityChecks,
      Function<ConsultingCockpitCase, String> simulationStatusLabel,
      Function<ConsultingCockpitCase, String> simulationStatusDetail,
      Function<ConsultingCockpitCase, Component> simulationFreshnessNotice,
      BiFunction<CaseTask, ConsultingCockpitCase, String> taskActionLabel,
      Consumer<ConsultingActionType> actionExecutor,
      Consumer<ConsultingWorkflowStep> stepSelector,
      BiConsumer<ConsultingCockpitCase, CaseTask> taskExecutor,
      Consumer<ConsultingCockpitCase> editCase,
      Consumer<ConsultingCockpitCase> deleteCase) {
    return new Bindings(
        displayMapper,
        locale,
        text,
        pluralText,
        messageResolver,
        probabilityFormatter,
        projectionTypeFormatter,
        currencyFormatter,
        stepLabel,
        qualityChecks,
        simulationStatusLabel,
        simulationStatusDetail,
        simulationFreshnessNotice,
        taskActionLabel,
        actionExecutor,
        stepSelector,
        taskExecutor,
        editCase,
        deleteCase);
  }

  /**
   * Placeholder shown when there is no case to display; the three keys are resolved once per call.
   */
  public Component emptyOverviewSection() {
    return ConsultingCockpitComponents.emptyOverview(
        text.apply("empty.title"),
        text.apply("empty.subtitle"),
        text.apply("empty.message"));
  }

  /**
   * Icon-only variant of actionButton: the label becomes the tooltip instead of the button text.
   */
  public Button quickActionButton(ConsultingAction action, boolean primary) {
    Button button = new Button(action.icon().create());
    button.addThemeVariants(ButtonVariant.LUMO_ICON);
    // The primary theme depends only on action.enabled(), so an action that is enabled but blocked
    // by demo mode still looks primary while being disabled.
    if (primary && action.enabled()) {
      button.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
    }
    button.addClassName("finance-workbench-quick-action");
    button.setTooltipText(text.apply(action.labelKey()));
    // Disabled when the action itself is disabled, or when it needs write access and DemoAccess
    // reports demo mode; an enabled read-only action stays clickable in demo mode.
    button.setEnabled(
        action.enabled() && (!action.type().requiresWriteAccess() || !DemoAccess.isDemo()));
    button.addClickListener(event -> actionExecutor.accept(action.type()));
    return button;
  }

  /**
   * Header for the selected case: plan name, active projection name and description, plus a row of
   * buttons for the actions the next-best-action resolver ranks for this case.
   */
  public Component caseOverviewSection(ConsultingCockpitCase consultingCase) {
    HorizontalLayout caseActions = ConsultingCockpitComponents.caseActionRow();
    caseActions.setVisible(false);

    HorizontalLayout flowActions = ConsultingCockpitComponents.caseActionRow();
    ConsultingPrioritizedActions prioritizedActions =
        ConsultingNextBestActionResolver.resolve(consultingCase);
    // The primary action is optional; when it is null only the secondary actions appear, each in
    // the tertiary style.
    if (prioritizedActions.primaryAction() != null) {
      flowActions.add(actionButton(prioritizedActions.primaryAction(), true));
    }
    prioritizedActions.secondaryActions().forEach(action -> flowActions.add(actionButton(action, false)));

    // A case without an active projection shows the grid.no-projection text instead of a null
    // name.
    return ConsultingCockpitComponents.caseOverview(
        text.apply("section.case-overview"),
        consultingCase.financialPlanName(),
        text.apply("case-overview.projection"),
        consultingCase.activeProjectionName() != null ? consultingCase.activeProjectionName() : text.apply("grid.no-projection"),
        consultingCase.financialPlanDescription(),
        caseActions,
        flowActions);
  }

  /**
   * Four tiles in a fixed order: next task, main problem, simulation status and advisor summary,
   * all derived from one guidance summary computed from the case and its quality checks.
   */
  public Component guidanceSection(ConsultingCockpitCase item) {
    Div section = ConsultingCockpitComponents.section(text.apply("section.guidance"), VaadinIcon.BULLSEYE);
    ConsultingGuidanceSummaryResolver.GuidanceSummary summary =
        ConsultingGuidanceSummaryResolver.resolve(item, qualityChecks.apply(item));

    // The advisor tile shows the resolved advisor summary, or guidance.no-advisor when that
    // resolves to null or blank, and always links to the ADVISOR step.
    section.add(
        ConsultingCockpitComponents.guidanceGrid(
            nextTaskGuidanceTile(item, summary),
            mainProblemGuidanceTile(summary),
            ConsultingCockpitComponents.guidanceTile(
                VaadinIcon.REFRESH.create(),
                text.apply("guidance.simulation"),
                simulationStatusLabel.apply(item),
                simulationStatusDetail.apply(item),
                simulationGuidanceAction(item)),
            ConsultingCockpitComponents.guidanceTile(
                VaadinIcon.LIGHTBULB.create(),
                text.apply("guidance.advisor"),
                nonBlank(messageResolver.apply(summary.advisorSummary()), text.apply("guidance.no-advisor")),
                null,
                guidanceStepAction(text.apply("tasks.action.open"), ConsultingWorkflowStep.ADVISOR))));
    return section;
  }

  /**
   * Compact progress row over ten steps (ADVISOR and TASKS are not listed), followed by a metric
   * strip and the freshness notice; the row order here is the display order.
   */
  public Component flowProgress(
      ConsultingCockpitCase item, ConsultingWorkflowStep activeStep) {
    Div section = ConsultingCockpitComponents.section(text.apply("section.progress"), VaadinIcon.CLIPBOARD_CHECK);
    // A step missing from the map reaches progressStep as null, which substitutes an EMPTY
    // placeholder.
    Map<ConsultingWorkflowStep, ConsultingWorkflowProgressResolver.StepProgress> progress =
        ConsultingWorkflowProgressResolver.resolve(item, qualityChecks.apply(item));
    HorizontalLayout steps =
        ConsultingCockpitComponents.flowStepRow(
            progressStep(
                "progress.case",
                progress.get(ConsultingWorkflowStep.CASE),
                activeStep),
            progressStep(
                "progress.baseline",
                progress.get(ConsultingWorkflowStep.BASELINE),
                activeStep),
            progressStep(
                "progress.personas",
                progress.get(ConsultingWorkflowStep.PERSONAS),
                activeStep),
            progressStep(
                "progress.scenario",
                progress.get(ConsultingWorkflowStep.SCENARIO),
                activeStep),
            progressStep(
                "progress.assets",
                progress.get(ConsultingWorkflowStep.ASSETS),
                activeStep),
            progressStep(
                "progress.cashflows",
                progress.get(ConsultingWorkflowStep.CASHFLOWS),
                activeStep),
            progressStep(
                "progress.real-estates",
                progress.get(ConsultingWorkflowStep.REAL_ESTATE),
                activeStep),
            progressStep(
                "progress.target-allocation",
                progress.get(ConsultingWorkflowStep.TARGET_ALLOCATION),
                activeStep),
            progressStep(
                "progress.data",
                progress.get(ConsultingWorkflowStep.DATA_CHECK),
                activeStep),
            progressStep(
                "progress.simulation",
                progress.get(ConsultingWorkflowStep.SIMULATION),
                activeStep));
    // The freshness notice component comes from the bindings and is added as returned.
    section.add(steps, statusStrip(item), simulationFreshnessNotice.apply(item));
    // Without an active projection, a baseline-creation prompt is appended; its button is disabled
    // in demo mode regardless of any action flags.
    if (!item.hasActiveProjection()) {
      Button createBaseline = new Button(text.apply("action.create-baseline"), VaadinIcon.PLUS_CIRCLE.create());
      createBaseline.setEnabled(!DemoAccess.isDemo());
      createBaseline.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
      createBaseline.addClickListener(event -> actionExecutor.accept(ConsultingActionType.CREATE_BASELINE));
      section.add(ConsultingCockpitComponents.emptyMessage(text.apply("progress.no-baseline")), createBaseline);
    }
    return section;
  }

  /**
   * Full overview row over twelve steps, including ADVISOR and TASKS; the active step is marked
   * both by a CSS class and by aria-current for assistive technology.
   */
  public Component stepOverview(
      ConsultingCockpitCase item, ConsultingWorkflowStep activeStep) {
    Div section = ConsultingCockpitComponents.section(text.apply("section.progress"), VaadinIcon.SITEMAP);
    Map<ConsultingWorkflowStep, ConsultingWorkflowProgressResolver.StepProgress> progress =
        ConsultingWorkflowProgressResolver.resolve(item, qualityChecks.apply(item));
    // Starts as an empty row; the step buttons are appended in list order by the stream below.
    HorizontalLayout steps = ConsultingCockpitComponents.flowStepRow();
    List.of(
            ConsultingWorkflowStep.CASE,
            ConsultingWorkflowStep.BASELINE,
            ConsultingWorkflowStep.PERSONAS,
            ConsultingWorkflowStep.SCENARIO,
            ConsultingWorkflowStep.ASSETS,
            ConsultingWorkflowStep.CASHFLOWS,
            ConsultingWorkflowStep.REAL_ESTATE,
            ConsultingWorkflowStep.TARGET_ALLOCATION,
            ConsultingWorkflowStep.ADVISOR,
            ConsultingWorkflowStep.DATA_CHECK,
            ConsultingWorkflowStep.TASKS,
            ConsultingWorkflowStep.SIMULATION)
        .stream()
        .map(step -> {
          Button button = stepOverviewButton(step, progress.get(step));
          // Both sides of the comparison go through normalizeStep only on the active step side
          // here, because each listed step is compared with the normalized active step; a match
          // toggles the class on, a mismatch removes it.
          button.setClassName("consulting-progress-step-active", step == normalizeStep(activeStep));
          if (step == normalizeStep(activeStep)) {
            button.getElement().setAttribute("aria-current", "step");
          }
          return button;
        })
        .forEach(steps::add);
    section.add(steps);
    return section;
  }

  /**
   * Two layouts: without an active projection only a header with a create-baseline button is shown
   * and the method returns early; otherwise a header with an edit button plus the assumption grid.
   */
  public Component baselineSection(ConsultingCockpitCase item) {
    Div section = ConsultingCockpitComponents.workbenchHeaderSection();
    if (!item.hasActiveProjection()) {
      Button createBaseline = baselineSectionActionButton(
          new ConsultingAction(
              ConsultingActionType.CREATE_BASELINE,
              "action.create-baseline",
              VaadinIcon.PLUS_CIRCLE,
              true),
          true);
      section.add(
          ConsultingCockpitComponents.sectionFilterHeader(
              text.apply("section.baseline"),
              text.apply("baseline.no-baseline"),
              createBaseline));
      return section;
    }
    // Both actions are built here with enabled set to true, so only demo mode and the write-access
    // flag of the action type can disable them.
    Button edit = baselineSectionActionButton(new ConsultingAction(ConsultingActionType.EDIT_PROJECTION, "action.edit-projection", VaadinIcon.PENCIL, true), true);
    section.add(
        ConsultingCockpitComponents.sectionFilterHeader(
            text.apply(java.util.Objects.equals(item.activeProjectionId(), item.baselineProjectionId())
                ? "section.baseline"
                : "planning.variant"),
            text.apply("baseline.ready-copy"),
            edit));
    section.add(baselineDetailGrid(item));
    return section;
  }

  /**
   * Labelled action button for the case overview: primary style only for an enabled primary
   * action, tertiary otherwise, with the same demo-mode enabling rule as quickActionButton.
   */
  private Button actionButton(ConsultingAction action, boolean primary) {
    Button button = new Button(text.apply(action.labelKey()), action.icon().create());
    button.addThemeVariants(
        primary && action.enabled() ? ButtonVariant.LUMO_PRIMARY : ButtonVariant.LUMO_TERTIARY);
    // Adds a per-type CSS class, for example CREATE_BASELINE gives
    // consulting-action-create-baseline.
    button.addClassName(actionClassName(action));
    button.setEnabled(
        action.enabled() && (!action.type().requiresWriteAccess() || !DemoAccess.isDemo()));
    button.addClickListener(event -> actionExecutor.accept(action.type()));
    return button;
  }

  /**
   * Seven metrics in fixed order; counts are shown as plain numbers via String.valueOf, while
   * status, confidence and simulation go through the bound formatters.
   */
  private Component statusStrip(ConsultingCockpitCase item) {
    return ConsultingCockpitComponents.statusStrip(
        ConsultingCockpitComponents.metric(
            text.apply("metric.status"), displayMapper.formatCaseStatus(item.caseStatus())),
        ConsultingCockpitComponents.metric(
            text.apply("metric.data-gaps"), String.valueOf(item.dataGapCount())),
        ConsultingCockpitComponents.metric(
            text.apply("metric.blocking"), String.valueOf(item.blockingDataGapCount())),
        ConsultingCockpitComponents.metric(
            text.apply("metric.tasks"), String.valueOf(item.taskCount())),
        ConsultingCockpitComponents.metric(
            text.apply("metric.critical"), String.valueOf(item.criticalRecommendationCount())),
        ConsultingCockpitComponents.metric(
            text.apply("metric.confidence"), probabilityFormatter.apply(item.probabilityOfSuccess())),
        ConsultingCockpitComponents.metric(
            text.apply("metric.simulation"), simulationStatusLabel.apply(item)));
  }

  /**
   * Title falls back to guidance.no-task when there is no task or its title is null or blank; the
   * detail prefers the resolved suggested action and otherwise uses the resolved description, and
   * without a task it is null.
   */
  private Component nextTaskGuidanceTile(
      ConsultingCockpitCase item,
      ConsultingGuidanceSummaryResolver.GuidanceSummary summary) {
    CaseTask task = summary.nextTask();
    String title = task != null ? nonBlank(task.title(), text.apply("guidance.no-task")) : text.apply("guidance.no-task");
    String detail =
        task != null
            ? nonBlank(
                messageResolver.apply(task.suggestedAction()),
                messageResolver.apply(task.description()))
            : null;
    // With a task the button runs that task; without one it opens the TASKS step.
    Component action =
        task != null
            ? guidanceTaskAction(item, task)
            : guidanceStepAction(text.apply("tasks.action.open"), ConsultingWorkflowStep.TASKS);
    return ConsultingCockpitComponents.guidanceTile(
        VaadinIcon.CLIPBOARD_CHECK.create(), text.apply("guidance.next-task"), title, detail, action);
  }

  /**
   * Label key is built from the priority constant name, lowercased with underscores turned into
   * hyphens; a constant named A_B would give guidance.problem.a-b.
   */
  private Component mainProblemGuidanceTile(
      ConsultingGuidanceSummaryResolver.GuidanceSummary summary) {
    String priorityKey = summary.priority().name().toLowerCase(java.util.Locale.ROOT).replace('_', '-');
    String label = text.apply("guidance.problem." + priorityKey);
    // The detail names the failing quality check when the summary has one, otherwise the label of
    // the step the summary targets.
    String detail =
        summary.qualityCheck() != null
            ? text.apply(summary.qualityCheck().titleKey())
            : stepLabel.apply(summary.targetStep());
    return ConsultingCockpitComponents.guidanceTile(
        VaadinIcon.WARNING.create(),
        text.apply("guidance.main-problem"),
        label,
        detail,
        guidanceStepAction(text.apply("guidance.open-step"), summary.targetStep()));
  }

  /**
   * Disabled only in demo mode and only when the task's target resolves to CREATE_PROPOSAL; every
   * other task stays clickable in demo mode.
   */
  private Button guidanceTaskAction(ConsultingCockpitCase item, CaseTask task) {
    Button button = new Button(taskActionLabel.apply(task, item), VaadinIcon.ARROW_RIGHT.create());
    button.setEnabled(
        !DemoAccess.isDemo()
            || ConsultingTaskTargetResolver.resolve(task, item).action()
                != ConsultingTaskTargetResolver.Action.CREATE_PROPOSAL);
    button.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
    button.addClassName("consulting-guidance-step-action");
    // The click passes both the case and the task, so the executor receives the task together with
    // the case it belongs to.
    button.addClickListener(event -> taskExecutor.accept(item, task));
    return button;
  }

  /**
   * Tertiary arrow button that just selects a workflow step; it carries no enabling rule, so it is
   * never disabled.
   */
  private Button guidanceStepAction(String label, ConsultingWorkflowStep step) {
    Button button = new Button(label, VaadinIcon.ARROW_RIGHT.create());
    button.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
    button.addClassName("consulting-guidance-step-action");
    button.addClickListener(event -> stepSelector.accept(step));
    return button;
  }

  /**
   * Offers a rerun of the simulation only when the case exists, its simulation is stale and it is
   * ready for simulation; in every other case the tile links to the BASELINE step.
   */
  private Component simulationGuidanceAction(ConsultingCockpitCase item) {
    if (item != null && item.simulationStale() && item.readyForSimulation()) {
      Button button = new Button(text.apply("action.rerun-simulation"), VaadinIcon.PLAY.create());
      button.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
      button.addClickListener(event -> actionExecutor.accept(ConsultingActionType.START_SIMULATION));
      return button;
    }
    return guidanceStepAction(text.apply("guidance.open-step"), ConsultingWorkflowStep.BASELINE);
  }

  /**
   * Label has the form status · step · issue count; for example two blocking and one warning give
   * a count of three, so the plural text for 3 is appended, and a count of zero adds nothing.
   */
  private Component progressStep(
      String labelKey,
      ConsultingWorkflowProgressResolver.StepProgress progress,
      ConsultingWorkflowStep activeStep) {
    // A missing progress entry becomes an EMPTY placeholder with zero counts whose step is
    // DATA_CHECK, so its highlight and click target follow DATA_CHECK rather than the step named
    // by labelKey.
    ConsultingWorkflowProgressResolver.StepProgress effectiveProgress =
        progress != null
            ? progress
            : new ConsultingWorkflowProgressResolver.StepProgress(
                ConsultingWorkflowStep.DATA_CHECK,
                ConsultingWorkflowProgressResolver.StepStatus.EMPTY,
                0,
                0);
    String label = text.apply(progressStatusKey(effectiveProgress.status())) + " · " + text.apply(labelKey);
    long issueCount = effectiveProgress.blockingCount() + effectiveProgress.warningCount();
    if (issueCount > 0) {
      label += " · " + pluralText.apply("progress.issue-count", issueCount);
    }
    Button step = ConsultingCockpitComponents.progressStepButton(
        label,
        effectiveProgress.status(),
        normalizeStep(effectiveProgress.step()) == normalizeStep(activeStep));
    // The click selects the step stored in the progress entry, not a step derived from labelKey.
    step.addClickListener(event -> stepSelector.accept(effectiveProgress.step()));
    return step;
  }

  /**
   * Unlike progressStep, a missing entry here counts as READY with zero issues and keeps the
   * requested step, and the label shows only the step name plus any issue count.
   */
  private Button stepOverviewButton(
      ConsultingWorkflowStep step, ConsultingWorkflowProgressResolver.StepProgress progress) {
    ConsultingWorkflowProgressResolver.StepProgress effectiveProgress =
        progress != null
            ? progress
            : new ConsultingWorkflowProgressResolver.StepProgress(
                step, ConsultingWorkflowProgressResolver.StepStatus.READY, 0, 0);
    long issueCount = effectiveProgress.blockingCount() + effectiveProgress.warningCount();
    String label = stepLabel.apply(step);
    if (issueCount > 0) {
      label += " · " + pluralText.apply("progress.issue-count", issueCount);
    }
    Button button = ConsultingCockpitComponents.stepOverviewButton(label, effectiveProgress.status());
    button.addClickListener(event -> stepSelector.accept(step));
    return button;
  }

  /**
   * Builds the assumption cards for the active projection: start capital per currency, period,
   * scenario, life expectancy, base currency, withdrawal strategy and cash reserve.
   */
  private Component baselineDetailGrid(ConsultingCockpitCase item) {
    // Loads the active projection only when a loader was set; otherwise planning and withdrawal
    // stay null and their cards show a dash.
    ch.horizon.finance.model.projection.Projection planning = planningLoader == null ? null : planningLoader.apply(item.activeProjectionId());
    ch.horizon.finance.model.projection.WithdrawalStrategyParameters withdrawal = planning == null ? null : planning.getWithdrawalParameters();

    // Needs both the start date and the target year; a start in year Y with target year T is shown
    // as Y–T, and if either is missing the value is a single dash.
    String period = item.activeProjectionSimulationStart() != null && item.activeProjectionTargetYear() != null
        ? item.activeProjectionSimulationStart().getYear() + "–" + item.activeProjectionTargetYear()
        : "–";
    String start = item.activeProjectionSimulationStart() == null
        ? ""
        : FormatUtil.formatDate(item.activeProjectionSimulationStart(), locale);
    // The strategy is looked up with a #withdrawalstrategy. key built from the lowercased enum
    // name, and shows a dash when there are no withdrawal parameters or no strategy.
    String strategy = withdrawal != null && withdrawal.getStrategy() != null
        ? messageResolver.apply("#withdrawalstrategy." + withdrawal.getStrategy().name().toLowerCase(java.util.Locale.ROOT))
        : "–";

    // The comparison layout is created with the argument 3, and cards are added in the order they
    // appear below.
    KpiComparisonLayout cards = new KpiComparisonLayout(3);
    Map<Currency, BigDecimal> totals = ConsultingPortfolioList.totals(item.portfolioMembers());
    // One start-capital card per currency returned by the totals helper; a null total shows a
    // dash.
    for (Map.Entry<Currency, BigDecimal> total : totals.entrySet()) {
      // A currency counts as complete only if every member whose portfolio uses that currency has
      // a calculated start value; members without a portfolio are ignored, and an empty match
      // counts as complete.
      boolean complete = item.portfolioMembers().stream()
          .filter(member -> member.getPortfolio() != null && member.getPortfolio().getCurrency() == total.getKey())
          .allMatch(member -> member.getCalculatedStartValue() != null);
      KpiCard capital = assumption(VaadinIcon.MONEY, "baseline.start-capital",
          total.getValue() == null ? "–" : FormatUtil.formatCurrency(total.getValue(), total.getKey()))
          .withSingleLineValue()
          .withSensitive(true)
          .withSecondaryText(text.apply(complete ? "baseline.start-capital-copy" : "assets.total-partial"));
      cards.add(capital);
    }
    // With no totals at all, a single placeholder card stands in so the grid never lacks a
    // start-capital entry.
    if (totals.isEmpty()) {
      cards.add(assumption(VaadinIcon.MONEY, "baseline.start-capital", "–")
          .withSecondaryText(text.apply("assets.total-unknown")));
    }
    cards.add(
      assumption(VaadinIcon.CALENDAR, "baseline.period", period)
        .withSecondaryText(text.apply("baseline.simulation-start") + ": " + start),
      assumption(VaadinIcon.CHART, "baseline.scenario", item.activeProjectionScenarioName()),
      assumption(VaadinIcon.CLOCK, "baseline.life-expectancy",
        item.activeProjectionLifeExpectancy() == null ? "–" : item.activeProjectionLifeExpectancy() + " " + text.apply("personas.age-years")),
      assumption(VaadinIcon.GLOBE, "baseline.base-currency",
        item.activeProjectionBaseCurrency() == null ? "–" : currencyFormatter.apply(item.activeProjectionBaseCurrency()))
        .withSecondaryText(projectionTypeFormatter.apply(item.activeProjectionType())),
      assumption(VaadinIcon.SORT, "baseline.withdrawal-strategy", strategy),
      assumption(VaadinIcon.WALLET, "baseline.cash-reserve",
        withdrawal == null
            ? "–"
            : FormatUtil.formatCurrency(withdrawal.getMinimumCashBuffer(), item.activeProjectionBaseCurrency()))
        .withSingleLineValue()
        .withSensitive(true));
    return cards;
  }

  /**
   * Common card factory: the key is translated, and a null or blank value is shown as a dash.
   */
  private KpiCard assumption(VaadinIcon icon, String key, String value) {
    return new KpiCard(icon, text.apply(key), value == null || value.isBlank() ? "–" : value).withQuietCompact();
  }

  /**
   * Like actionButton but the style follows only the primary flag, not action.enabled(), and it
   * adds a shared baseline CSS class next to the per-type class.
   */
  private Button baselineSectionActionButton(ConsultingAction action, boolean primary) {
    Button button = new Button(text.apply(action.labelKey()), action.icon().create());
    button.addThemeVariants(primary ? ButtonVariant.LUMO_PRIMARY : ButtonVariant.LUMO_TERTIARY);
    button.addClassName("consulting-baseline-action-button");
    button.addClassName(actionClassName(action));
    button.setEnabled(
        action.enabled() && (!action.type().requiresWriteAccess() || !DemoAccess.isDemo()));
    button.addClickListener(event -> actionExecutor.accept(action.type()));
    return button;
  }

  /**
   * Turns the action type name into a CSS class suffix, lowercased with the root locale so the
   * result does not depend on the user's language.
   */
  private String actionClassName(ConsultingAction action) {
    return "consulting-action-" + action.type().name().toLowerCase(java.util.Locale.ROOT).replace('_', '-');
  }

  /**
   * A null status is treated as EMPTY; the switch has no default, so it compiles only while it
   * covers every StepStatus constant, and adding one requires a new key here.
   */
  private String progressStatusKey(ConsultingWorkflowProgressResolver.StepStatus status) {
    return switch (status != null ? status : ConsultingWorkflowProgressResolver.StepStatus.EMPTY) {
      case EMPTY -> "progress.empty";
      case INCOMPLETE -> "progress.incomplete";
      case WARNING -> "progress.warning";
      case READY -> "progress.ready";
    };
  }

  /**
   * Steps are compared only after this delegation, so both sides of an active-step check are
   * mapped the same way.
   */
  private ConsultingWorkflowStep normalizeStep(ConsultingWorkflowStep step) {
    return ConsultingActiveStepResolver.normalize(step);
  }

  /**
   * Treats null, empty and whitespace-only strings alike; the fallback is returned unchecked, so
   * it may itself be null.
   */
  private String nonBlank(String value, String fallback) {
    return value == null || value.isBlank() ? fallback : value;
  }
}
