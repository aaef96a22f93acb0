/*
 * Builds the Vaadin components for a consulting cockpit case's data-driven panels: the advisor
 * summary, data gaps with quality checks, open tasks, and proposal variants. Everything outside
 * this class comes in through one Bindings record of functions: translated text, message
 * resolution, formatting, quality-check lookup, and the click handlers. The class therefore keeps
 * no case state. It only turns a ConsultingCockpitCase into components whose buttons call back
 * into those functions. Public section methods build a new component tree on each call, and shared
 * private builders render the rows and cards. Demo mode, read from DemoAccess, disables proposal
 * creation, correction actions on gaps that are neither informational nor calculation failures,
 * and tasks that resolve to creating a proposal.
 */
package ch.horizon.ui.finance.view.consulting.sections;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.consulting.AdvisorSnapshot;
import ch.horizon.finance.dto.consulting.CaseTask;
import ch.horizon.finance.dto.consulting.DataGap;
import ch.horizon.finance.dto.consulting.RegulatoryConfigurationIssue;
import ch.horizon.finance.dto.consulting.ValidationDiagnostic;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.workbench.WorkbenchContextActions;
import ch.horizon.ui.finance.service.ConsultingDisplayMapper;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.service.consulting.ConsultingProposalVariant;
import ch.horizon.ui.finance.view.consulting.actions.ConsultingProposalVariantText;
import ch.horizon.ui.finance.view.consulting.actions.ConsultingQualityCheck;
import ch.horizon.ui.finance.view.consulting.actions.ConsultingTaskActionSupport;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingDiagnosticDetailsDialog;
import ch.horizon.ui.finance.view.consulting.shared.ConsultingCockpitComponents;
import ch.horizon.ui.finance.view.consulting.shared.ConsultingCockpitTextSupport;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingDataGapTargetResolver;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingTaskTargetResolver;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingWorkflowStep;
import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Holds only the callbacks bound at construction, so one instance can render sections for any
 * number of cases.
 */
public final class ConsultingCockpitDataSections {
  private final ConsultingDisplayMapper displayMapper;
  private final Function<String, String> text;
  /**
   * Receives a message key, the number of gaps in a group and that group's blocking count, and
   * returns the badge text shown on each workflow-step group.
   */
  private final TriFunction<String, Integer, Long, String> groupCountText;
  /**
   * Applied to message keys and texts carried by the DTOs (summaries, next steps, gap messages,
   * task descriptions), while text translates this view's own keys.
   */
  private final Function<String, String> messageResolver;
  private final Function<BigDecimal, String> probabilityFormatter;
  private final Function<ConsultingWorkflowStep, String> stepLabel;
  /**
   * Evaluated once per dataGapSection call; its result decides both the empty state and the
   * quality-check subsection.
   */
  private final Function<ConsultingCockpitCase, List<ConsultingQualityCheck>> qualityChecks;
  private final Function<ConsultingCockpitCase, Component> simulationFreshnessNotice;
  private final BiConsumer<ConsultingCockpitCase, DataGap> dataGapExecutor;
  private final Consumer<ConsultingQualityCheck> qualityCheckExecutor;
  private final BiConsumer<ConsultingCockpitCase, CaseTask> taskExecutor;
  private final Consumer<ConsultingCockpitCase> proposalCreator;
  private final Consumer<Long> comparisonNavigator;

  /**
   * Copies each record component without null checks, so a missing callback only surfaces when a
   * rendering path or click actually uses it.
   */
  public ConsultingCockpitDataSections(Bindings bindings) {
    this.displayMapper = bindings.displayMapper();
    this.text = bindings.text();
    this.groupCountText = bindings.groupCountText();
    this.messageResolver = bindings.messageResolver();
    this.probabilityFormatter = bindings.probabilityFormatter();
    this.stepLabel = bindings.stepLabel();
    this.qualityChecks = bindings.qualityChecks();
    this.simulationFreshnessNotice = bindings.simulationFreshnessNotice();
    this.dataGapExecutor = bindings.dataGapExecutor();
    this.qualityCheckExecutor = bindings.qualityCheckExecutor();
    this.taskExecutor = bindings.taskExecutor();
    this.proposalCreator = bindings.proposalCreator();
    this.comparisonNavigator = bindings.comparisonNavigator();
  }

  /**
   * A null advisor snapshot yields only the empty message, so the freshness notice is not shown
   * either. Next steps go through messageResolver, while risks and recommendations are handed to
   * listBlock as they are.
   */
  public Component advisorSection(ConsultingCockpitCase item) {
    Div section = ConsultingCockpitComponents.section(text.apply("section.advisor"), VaadinIcon.LIGHTBULB);
    AdvisorSnapshot advisorSnapshot = item.advisorSnapshot();
    if (advisorSnapshot == null) { section.add(ConsultingCockpitComponents.emptyMessage(text.apply("section.none"))); return section; }
    section.add(simulationFreshnessNotice.apply(item));
    section.add(new Paragraph(messageResolver.apply(advisorSnapshot.executiveSummary())));
    section.add(ConsultingCockpitComponents.listBlock(text.apply("section.risks"), advisorSnapshot.topRisks(), text.apply("section.none")));
    section.add(ConsultingCockpitComponents.listBlock(text.apply("section.recommendations"), advisorSnapshot.topRecommendations(), text.apply("section.none")));
    section.add(ConsultingCockpitComponents.listBlock(text.apply("section.next-steps"), advisorSnapshot.nextSteps().stream().map(messageResolver).toList(), text.apply("section.none")));
    section.add(ConsultingCockpitComponents.textBlock(text.apply("section.comparison"), advisorSnapshot.comparisonHeadline()));
    return section;
  }

  /**
   * Sorts every gap of the case snapshot into exactly one of three lists. Gaps on
   * RegulatoryParameterSet become system gaps. Other INFO gaps become information. All remaining
   * gaps are case gaps. For example, an INFO gap on RegulatoryParameterSet lands among the system
   * gaps, because that filter ignores severity.
   */
  public Component dataGapSection(ConsultingCockpitCase item) {
    Div section = ConsultingCockpitComponents.section(text.apply("section.data-gaps"), VaadinIcon.WARNING);
    section.addClassName("consulting-data-quality-section");
    List<ConsultingQualityCheck> checks = qualityChecks.apply(item);
    // False both for a missing snapshot and for an empty gap list; in either case every derived
    // gap list below falls back to List.of().
    boolean hasDataGaps = item.snapshot() != null && !item.snapshot().dataGaps().isEmpty();
    // The empty message replaces all subsections only when there are neither gaps nor quality
    // checks.
    if (!hasDataGaps && checks.isEmpty()) {
      section.add(ConsultingCockpitComponents.emptyMessage(text.apply("section.none")));
      return section;
    }
    List<DataGap> caseGaps = hasDataGaps ? item.snapshot().dataGaps().stream()
        .filter(gap -> !"RegulatoryParameterSet".equals(gap.entityType())
            && gap.severity() != ValidationDiagnostic.Severity.INFO).toList() : List.of();
    // Gaps in the regulatory configuration are shown separately as system issues
    List<DataGap> systemGaps = hasDataGaps ? item.snapshot().dataGaps().stream()
        .filter(gap -> "RegulatoryParameterSet".equals(gap.entityType())).toList() : List.of();
    // Shown whenever the section is not empty, so a case with only quality checks or only system
    // gaps still gets this heading, followed by the "no case gaps" message.
    section.add(ConsultingCockpitComponents.dataQualitySubheading(text.apply("data-gaps.case.title")));
    if (caseGaps.isEmpty()) {
      section.add(ConsultingCockpitComponents.emptyMessage(text.apply("data-gaps.case.none")));
    } else {
      // Groups are rendered in the order the resolver returns them, each with its own count badge.
      ConsultingDataGapTargetResolver.groupByWorkflowStep(caseGaps).forEach(group ->
          section.add(dataGapGroup(item, group)));
    }
    // Rendered flat, without workflow-step grouping; dataGapRow gives these rows a details button
    // instead of a correction action.
    List<DataGap> information = hasDataGaps ? item.snapshot().dataGaps().stream()
        .filter(gap -> !"RegulatoryParameterSet".equals(gap.entityType())
            && gap.severity() == ValidationDiagnostic.Severity.INFO).toList() : List.of();
    if (!information.isEmpty()) {
      section.add(ConsultingCockpitComponents.dataQualitySubheading(text.apply("diagnostic.information.title")));
      information.forEach(gap -> section.add(dataGapRow(item, gap)));
    }
    if (!checks.isEmpty()) {
      section.add(ConsultingCockpitComponents.dataQualitySubheading(text.apply("quality-checks.title")));
      checks.forEach(check -> section.add(qualityCheckRow(check)));
    }
    // With system gaps present, the return value becomes a padding-free, full-width VerticalLayout
    // holding both the case section and a separate system section; otherwise the single section is
    // returned.
    if (!systemGaps.isEmpty()) {
      Div systemSection = ConsultingCockpitComponents.section(text.apply("data-gaps.system.title"), VaadinIcon.COG);
      systemSection.addClassName("consulting-data-quality-section");
      systemSection.add(new Paragraph(text.apply("data-gaps.system.copy")));
      systemGaps.forEach(gap -> systemSection.add(systemGapRow(item, gap)));
      VerticalLayout sections = new VerticalLayout(section, systemSection);
      sections.setPadding(false);
      sections.setWidthFull();
      return sections;
    }
    return section;
  }

  /**
   * Shows at most the first five tasks in snapshot order; further tasks are neither rendered nor
   * counted.
   */
  public Component taskSection(ConsultingCockpitCase item) {
    Div section = ConsultingCockpitComponents.section(text.apply("section.tasks"), VaadinIcon.CLIPBOARD_CHECK);
    if (item.snapshot() == null || item.snapshot().caseTasks().isEmpty()) {
      section.add(ConsultingCockpitComponents.emptyMessage(text.apply("section.none")));
      return section;
    }
    item.snapshot().caseTasks().stream().limit(5).forEach(task -> section.add(taskRow(item, task)));
    return section;
  }

  /**
   * Without a compare callback, the block gets its titled heading and each card's compare button
   * navigates to the case baseline.
   */
  public Component proposalVariantSection(ConsultingCockpitCase item) { return proposalVariantSection(item, null); }

  /**
   * A null compare yields a titled text block; a non-null compare yields a bare Div, and only the
   * aria-label carries the title then.
   */
  public Component proposalVariantSection(ConsultingCockpitCase item, Consumer<Long> compare) {
    Div block = compare == null ? ConsultingCockpitComponents.textBlock(text.apply("proposal.variants.title"), null) : new Div();
    block.addClassName("consulting-proposal-list");
    block.getElement().setAttribute("role", "group");
    block.getElement().setAttribute("aria-label", text.apply("proposal.variants.title"));
    // A null case or a null variant list is treated like an empty list and leads to the create
    // button.
    List<ConsultingProposalVariant> variants = item == null || item.proposalVariants() == null ? List.of() : item.proposalVariants();
    if (variants.isEmpty()) {
      block.add(new Paragraph(text.apply("proposal.variants.empty")));
      Button create = new Button(text.apply("action.create-proposal"), VaadinIcon.COPY.create());
      // Creating a proposal is switched off in demo mode, but the button stays visible.
      create.setEnabled(!DemoAccess.isDemo());
      create.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
      create.addClickListener(event -> proposalCreator.accept(item));
      block.add(create);
      return block;
    }
    // One card per variant, in the order of the case's variant list.
    block.add(ConsultingCockpitComponents.proposalVariantGrid(variants.stream()
        .map(variant -> proposalVariantCard(item, variant, compare))
        .toArray(Component[]::new)));
    return block;
  }

  /**
   * Combines a purpose badge, a hidden-or-shown selected badge, a simulation freshness badge, a
   * probability line, the difference text and one compare action into a card.
   */
  private Component proposalVariantCard(
      ConsultingCockpitCase item, ConsultingProposalVariant variant, Consumer<Long> compare) {
    Badge purpose = BadgeUtil.createBadge(text.apply(variant.purposeKey()),
        BadgeUtil.BadgeStyle.CONTRAST, BadgeVariant.SMALL);
    Badge selected = new Badge(text.apply("proposal.selected"));
    selected.addThemeVariants(BadgeVariant.SMALL);
    selected.addClassName("consulting-proposal-selected");
    // Visible only when both ids are present and equal; a variant without a projection id is never
    // marked as selected.
    selected.setVisible(item != null && variant.projectionId() != null
        && variant.projectionId().equals(item.activeProjectionId()));
    // Either a simulation timestamp or a probability counts as calculated. This gives three
    // states: not calculated shows not-run with contrast style, calculated and stale shows stale
    // with warning style, and otherwise it is current with success style. A variant with
    // probability set, no timestamp and stale false therefore shows current.
    boolean calculated = variant.lastSimulationAt() != null || variant.probabilityOfSuccess() != null;
    Badge freshness = BadgeUtil.createBadge(text.apply(!calculated
        ? "simulation.status.not-run"
        : variant.simulationStale() ? "simulation.status.stale" : "simulation.status.current"),
        !calculated ? BadgeUtil.BadgeStyle.CONTRAST
            : variant.simulationStale() ? BadgeUtil.BadgeStyle.WARNING : BadgeUtil.BadgeStyle.SUCCESS,
        BadgeVariant.SMALL);
    // With a compare callback, the click passes this variant's projection id. Without one, every
    // card navigates to the same case baseline projection.
    Button comparison = WorkbenchContextActions.action(VaadinIcon.CHART_LINE, () -> {
      if (compare != null) compare.accept(variant.projectionId());
      else comparisonNavigator.accept(item.baselineProjectionId());
    });
    comparison.setText(text.apply("planning.compare"));
    // Enabled only with a baseline projection id, even when the compare callback would use the
    // variant's own id.
    comparison.setEnabled(item != null && item.baselineProjectionId() != null);
    WorkbenchContextActions actions = new WorkbenchContextActions(comparison);
    actions.expandActions();
    actions.useSecondaryButtons();
    // A blank or null name shows "-". A null probability shows the pending text, otherwise the
    // label, a colon and the formatted probability.
    return ConsultingCockpitComponents.proposalVariantCard(nonBlank(variant.name(), "-"), purpose, freshness,
        variant.probabilityOfSuccess() == null
            ? text.apply("proposal.probability.pending")
            : text.apply("proposal.probability.label") + ": "
                + probabilityFormatter.apply(variant.probabilityOfSuccess()),
        ConsultingProposalVariantText.formatDifference(variant, text), actions, selected);
  }

  /**
   * The count badge turns to error style as soon as one gap in the group is blocking. For example,
   * 3 gaps with 1 blocking give the texts for 3 and 1 with an error badge; 3 gaps with 0 blocking
   * give a contrast badge.
   */
  private Component dataGapGroup(ConsultingCockpitCase item, ConsultingDataGapTargetResolver.DataGapGroup group) {
    Badge count = BadgeUtil.createBadge(groupCountText.apply("data-gaps.group-count",
        group.dataGaps().size(), group.blockingCount()),
        group.blockingCount() > 0 ? BadgeUtil.BadgeStyle.ERROR : BadgeUtil.BadgeStyle.CONTRAST,
        BadgeVariant.SMALL);
    return ConsultingCockpitComponents.dataGapGroup(stepLabel.apply(group.step()), count,
        group.dataGaps().stream().map(dataGap -> dataGapRow(item, dataGap)).toArray(Component[]::new));
  }

  /**
   * Renders a regulatory configuration gap as an always-blocked row with no action button.
   */
  private Component systemGapRow(ConsultingCockpitCase item, DataGap gap) {
    RegulatoryConfigurationIssue issue = gap.systemIssue();
    // A requested year on the issue wins. Otherwise the year of the active projection's simulation
    // start is used, and without either the unknown-year text appears.
    Integer year = issue != null && issue.requestedYear() != null
        ? issue.requestedYear()
        : item.activeProjectionSimulationStart() == null ? null : Integer.valueOf(item.activeProjectionSimulationStart().getYear());
    String yearText = year == null ? text.apply("data-gaps.system.year-unknown") : year.toString();
    // Serves as the I18nBuilder context for every lookup below and is also passed to diagnosticRow
    // as the row's trailing component.
    Div context = new Div();
    // The lowercased enum name picks the message key suffix; a missing issue falls back to the
    // "unknown" suffix.
    String kind = issue == null ? "unknown" : issue.kind().name().toLowerCase(Locale.ROOT);
    // Starts as the raw issue key, or an empty string. Tax tariff and bracket kinds translate it
    // lowercased, parameter values translate it as is, and other kinds keep the raw key.
    String requirement = issue == null || issue.key() == null ? "" : issue.key();
    if (issue != null && (issue.kind() == RegulatoryConfigurationIssue.Kind.TAX_TARIFF
        || issue.kind() == RegulatoryConfigurationIssue.Kind.TAX_BRACKETS)) {
      requirement = new I18nBuilder(context, "taxtariff.type.").key(requirement.toLowerCase(Locale.ROOT)).get();
    }
    if (issue != null && issue.kind() == RegulatoryConfigurationIssue.Kind.PARAMETER_VALUE) {
      requirement = new I18nBuilder(context, "consulting.cockpit.view.data-gaps.system.parameter.")
          .key(requirement).get();
    }
    String message = new I18nBuilder(context, "consulting.cockpit.view.data-gaps.system.")
        .key(kind).params(yearText, requirement).get();
    String suggested = text.apply("data-gaps.system.fix");
    // When a configured year is known, a sentence naming it is appended to the suggestion text
    // after a space.
    if (issue != null && issue.configuredYear() != null) {
      suggested = suggested + " " + new I18nBuilder(context,
          "consulting.cockpit.view.data-gaps.system.").key("configured-year")
          .params(issue.configuredYear().toString()).get();
    }
    // Uses "700", the same value dataGapRow passes for blocking gaps.
    return ConsultingCockpitComponents.diagnosticRow(BadgeUtil.createBadge(text.apply("data-gaps.system.blocked"),
        BadgeUtil.BadgeStyle.ERROR), message, suggested, "700", context);
  }

  /**
   * Builds one gap row whose button either opens a details dialog or hands the gap to
   * dataGapExecutor, depending on severity and code.
   */
  private Component dataGapRow(ConsultingCockpitCase item, DataGap dataGap) {
    // This code marks a calculation result outside its range; it gets its own button label and the
    // details dialog instead of a correction action.
    boolean calculationFailure = "simulation.validation.result-out-of-range".equals(dataGap.code());
    boolean detailsOnly = dataGap.severity() == ValidationDiagnostic.Severity.INFO || calculationFailure;
    // Calculation failure takes precedence in the label. Otherwise INFO severity gets the details
    // label, and any other gap gets the correction label with an arrow icon.
    Button correction = new Button(text.apply(calculationFailure
        ? "diagnostic.calculation.action" : detailsOnly ? "diagnostic.details.action" : "data-gaps.fix"),
        (detailsOnly ? VaadinIcon.INFO_CIRCLE : VaadinIcon.ARROW_RIGHT).create());
    // Details stay available in demo mode; only the correction path is disabled there.
    correction.setEnabled(detailsOnly || !DemoAccess.isDemo());
    correction.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
    correction.addClickListener(event -> {
      if (detailsOnly) {
        new ConsultingDiagnosticDetailsDialog(item, messageResolver.apply(dataGap.messageKey()),
            messageResolver.apply(dataGap.suggestedFix())).open();
      } else {
        dataGapExecutor.accept(item, dataGap);
      }
    });
    correction.setVisible(!"RegulatoryParameterSet".equals(dataGap.entityType()));
    // Looks up the persona by entity id among the involved personas; a gap that names no matching
    // persona keeps the generic title and detail.
    Persona persona = "Persona".equals(dataGap.entityType())
        ? item.involvedPersonas().stream()
            .filter(person -> person.getId() != null && person.getId().equals(dataGap.entityId()))
            .findFirst().orElse(null)
        : null;
    String title = messageResolver.apply(dataGap.messageKey());
    String detail = messageResolver.apply(dataGap.suggestedFix());
    // For persona fields other than taxData, the title becomes "persona label · field label". The
    // detail is prefixed with the field's current value before the resolved message and
    // suggestion.
    if (persona != null && dataGap.field() != null && !"taxData".equals(dataGap.field())) {
      Div translator = new Div();
      String label = new I18nBuilder(translator, "persona.form.").key(dataGap.field()).get();
      title = persona.getLabel() + " \u00b7 " + label;
      String value = personaFieldValue(persona, dataGap.field());
      detail = new I18nBuilder(translator, "consulting.cockpit.view.correction.")
          .key("current").params(value).get() + " "
          + messageResolver.apply(dataGap.messageKey())
          + " " + messageResolver.apply(dataGap.suggestedFix());
    }
    // Blocking gaps get the blocked badge and "700"; all others get "500".
    return ConsultingCockpitComponents.diagnosticRow(diagnosticBadge(dataGap.severity(), dataGap.blocking()), title, detail,
        dataGap.blocking() ? "700" : "500", correction);
  }

  /**
   * Reads the value from the persona's tax data. A blank zip code, a null canton and any field not
   * listed here all show the missing text; percentages go through formatPercent.
   */
  private String personaFieldValue(Persona persona, String field) {
    return switch (field) {
      case "taxMultiplierCanton" ->
          ConsultingCockpitTextSupport.formatPercent(persona.getTaxData().getTaxMultiplierCanton());
      case "taxMultiplierMunicipality" ->
          ConsultingCockpitTextSupport.formatPercent(persona.getTaxData().getTaxMultiplierMunicipality());
      case "zipCode" -> persona.getTaxData().getZipCode() == null
          || persona.getTaxData().getZipCode().isBlank()
          ? text.apply("correction.missing") : persona.getTaxData().getZipCode();
      case "canton" -> persona.getTaxData().getCanton() == null
          ? text.apply("correction.missing") : persona.getTaxData().getCanton().name();
      default -> text.apply("correction.missing");
    };
  }

  /**
   * Treats only ERROR severity as blocking, so ERROR checks get the blocked badge, while every row
   * passes "500" and opens the check through qualityCheckExecutor.
   */
  private Component qualityCheckRow(ConsultingQualityCheck check) {
    Button action = new Button(text.apply("quality-checks.action.open"), VaadinIcon.ARROW_RIGHT.create());
    action.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
    action.addClickListener(event -> qualityCheckExecutor.accept(check));
    return ConsultingCockpitComponents.diagnosticRow(diagnosticBadge(check.severity(), check.severity() == ValidationDiagnostic.Severity.ERROR),
        text.apply(check.titleKey()), text.apply(check.detailKey()), "500", action);
  }

  /**
   * The blocking flag overrides severity. Without it, WARNING maps to the warning badge and every
   * other severity, ERROR included, maps to info with contrast style.
   */
  private Badge diagnosticBadge(ValidationDiagnostic.Severity severity, boolean blocking) {
    String key = blocking ? "blocked"
        : severity == ValidationDiagnostic.Severity.WARNING ? "warning" : "info";
    BadgeUtil.BadgeStyle style = blocking ? BadgeUtil.BadgeStyle.ERROR
        : severity == ValidationDiagnostic.Severity.WARNING ? BadgeUtil.BadgeStyle.WARNING : BadgeUtil.BadgeStyle.CONTRAST;
    return BadgeUtil.createBadge(text.apply("diagnostic.status." + key), style, BadgeVariant.SMALL);
  }

  /**
   * The button is disabled only in demo mode when the task's resolved target action is
   * CREATE_PROPOSAL; other task actions stay usable in demo mode.
   */
  private Component taskRow(ConsultingCockpitCase item, CaseTask task) {
    Button action = new Button(taskActionLabel(task, item), VaadinIcon.ARROW_RIGHT.create());
    action.setEnabled(!DemoAccess.isDemo()
        || ConsultingTaskTargetResolver.resolve(task, item).action()
            != ConsultingTaskTargetResolver.Action.CREATE_PROPOSAL);
    action.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
    action.addClickListener(event -> taskExecutor.accept(item, task));
    // Joins the resolved description and suggested action with a middle dot and drops blank parts.
    // A task without a description therefore shows only its suggested action.
    String details = String.join(" \u00b7 ", List.of(
        task.description() == null ? "" : messageResolver.apply(task.description()),
        messageResolver.apply(task.suggestedAction())).stream()
        .filter(value -> value != null && !value.isBlank()).toList());
    // A missing title shows "-"; the priority badge text comes from the display mapper.
    return ConsultingCockpitComponents.compactItemRow(
        BadgeUtil.createBadge(displayMapper.badgeText(task.priority()),
            badgeVariant(task.priority())),
        task.title() == null ? "-" : task.title(), details, action);
  }

  private String taskActionLabel(CaseTask task, ConsultingCockpitCase item) {
    return ConsultingTaskActionSupport.actionLabel(task, item, text);
  }

  /**
   * A null priority is styled like LOW; HIGH gets the error style.
   */
  private BadgeUtil.BadgeStyle badgeVariant(CaseTask.Priority priority) {
    return switch (priority == null ? CaseTask.Priority.LOW : priority) {
      case HIGH -> BadgeUtil.BadgeStyle.ERROR;
      case MEDIUM -> BadgeUtil.BadgeStyle.CONTRAST;
      case LOW -> BadgeUtil.BadgeStyle.DEFAULT;
    };
  }
  private String nonBlank(String value, String fallback) { return value == null || value.isBlank() ? fallback : value; }

  /**
   * Factory taking the same thirteen callbacks in the record's order, so callers can build the
   * bindings without naming the record constructor.
   */
  public static Bindings bindings(
      ConsultingDisplayMapper displayMapper,
      Function<String, String> text,
      TriFunction<String, Integer, Long, String> groupCountText,
      Function<String, String> messageResolver,
      Function<BigDecimal, String> probabilityFormatter,
      Function<ConsultingWorkflowStep, String> stepLabel,
      Function<ConsultingCockpitCase, List<ConsultingQualityCheck>> qualityChecks,
      Function<ConsultingCockpitCase, Component> simulationFreshnessNotice,
      BiConsumer<ConsultingCockpitCase, DataGap> dataGapExecutor,
      Consumer<ConsultingQualityCheck> qualityCheckExecutor,
      BiConsumer<ConsultingCockpitCase, CaseTask> taskExecutor,
      Consumer<ConsultingCockpitCase> proposalCreator,
      Consumer<Long> comparisonNavigator) {
    return new Bindings(displayMapper, text, groupCountText, messageResolver, probabilityFormatter,
        stepLabel, qualityChecks, simulationFreshnessNotice, dataGapExecutor, qualityCheckExecutor,
        taskExecutor, proposalCreator, comparisonNavigator);
  }

  /**
   * Three-argument function used for groupCountText, which java.util.function does not provide.
   */
  @FunctionalInterface
  public interface TriFunction<A, B, C, R> { R apply(A a, B b, C c); }
  /**
   * Immutable bundle of every dependency the sections need. Its components are read once by the
   * constructor and copied into the fields above.
   */
  public record Bindings(ConsultingDisplayMapper displayMapper, Function<String, String> text,
      TriFunction<String, Integer, Long, String> groupCountText, Function<String, String> messageResolver,
      Function<BigDecimal, String> probabilityFormatter, Function<ConsultingWorkflowStep, String> stepLabel,
      Function<ConsultingCockpitCase, List<ConsultingQualityCheck>> qualityChecks,
      Function<ConsultingCockpitCase, Component> simulationFreshnessNotice,
      BiConsumer<ConsultingCockpitCase, DataGap> dataGapExecutor,
      Consumer<ConsultingQualityCheck> qualityCheckExecutor,
      BiConsumer<ConsultingCockpitCase, CaseTask> taskExecutor,
      Consumer<ConsultingCockpitCase> proposalCreator,
      Consumer<Long> comparisonNavigator) {}
}
