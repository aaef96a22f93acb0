/*
 * A modal dialog that lets the current user load, replace or delete finance sample data built from
 * one of two templates. The constructor reads the service's sample-data state once into an
 * immutable Presentation. Every later change swaps that record and calls applyPresentation to
 * redraw the buttons, badge, busy indicator and close controls. When a UI is current, load and
 * delete run on the PollingAsyncLoader after beginBusy saves the prior presentation, and the
 * loader's outcome returns through applyAsyncState to completeLoad or completeDelete. Without a
 * current UI the service runs inline and feeds the same completion methods. Those methods either
 * restore the saved presentation or set a fresh one and call onDataChanged.
 */
package ch.horizon.ui.dialog;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.service.sampledata.FinanceSampleDataService;
import ch.horizon.finance.service.sampledata.FinanceSampleDataService.SampleDataDeleteResult;
import ch.horizon.finance.service.sampledata.FinanceSampleDataService.SampleDataResult;
import ch.horizon.finance.service.sampledata.FinanceSampleDataTemplate;
import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.base.dialog.WorkbenchDialog;
import ch.horizon.ui.base.form.ReactiveSupport;
import ch.horizon.ui.base.loading.PollingAsyncLoader;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.util.SignalEffectSupport;
import ch.horizon.user.model.User;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import org.springframework.core.task.AsyncTaskExecutor;

public class FinanceSampleDataDialog extends WorkbenchDialog implements ReactiveSupport {

  private final FinanceSampleDataService sampleDataService;
  private final User user;
  private final Runnable onDataChanged;
  private final PollingAsyncLoader<SampleDataActionResult> asyncLoader;
  final Badge statusBadge;
  final Button loadButton;
  final Button deleteButton;
  final Div busy;
  final RadioButtonGroup<FinanceSampleDataTemplate> templateSelector;
  final Span activeTemplate;
  private final Span busyText;

  /**
   * Current view state; it is replaced as a whole, never mutated, and pushed to the components by
   * applyPresentation.
   */
  private Presentation presentation;
  /**
   * Snapshot taken by beginBusy and restored when an action fails or the service reports
   * REFERENCED_BY_OWN_DATA; it starts equal to presentation so it is never null.
   */
  private Presentation presentationBeforeBusy;

  public FinanceSampleDataDialog(
      FinanceSampleDataService sampleDataService,
      User user,
      AsyncTaskExecutor taskExecutor,
      Runnable onDataChanged) {
    // The empty title is superseded by setHeaderTitle below, and the placeholder Div by removeAll
    // before the workbench content is added.
    super("", new Div());
    setModality(ModalityMode.STRICT);
    setResizable(false);
    setDraggable(false);
    addClassName("finance-sample-data-dialog");
    this.sampleDataService = Objects.requireNonNull(sampleDataService);
    this.user = Objects.requireNonNull(user);
    this.onDataChanged = Objects.requireNonNull(onDataChanged);
    this.asyncLoader = new PollingAsyncLoader<>(taskExecutor);
    // Read once, synchronously; it seeds both the presentation and the initially selected
    // template, and the service is not asked for state again afterwards.
    var sampleDataState = sampleDataService.getSampleDataState(user);
    this.presentation = Presentation.from(sampleDataState);
    this.presentationBeforeBusy = presentation;

    setHeaderTitle(i18n("dialog.title").get());

    statusBadge = BadgeUtil.createBadge("", BadgeUtil.BadgeStyle.WARNING, BadgeVariant.SMALL);
    // The intersection cast makes the lambda serializable, as Vaadin needs for listeners kept in a
    // serialized session; the same cast recurs below.
    loadButton =
        new Button(
            "",
            VaadinIcon.DATABASE.create(),
            (ComponentEventListener<ClickEvent<Button>> & Serializable)
                e -> loadSampleData());
    loadButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
    loadButton.addClassName("finance-sample-data-dialog__load");

    deleteButton =
        new Button(
            "",
            VaadinIcon.TRASH.create(),
            (ComponentEventListener<ClickEvent<Button>> & Serializable)
                e -> confirmDeleteSampleData());
    deleteButton.addThemeVariants(
        ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ERROR);
    deleteButton.addClassName("finance-sample-data-dialog__delete");

    busyText = new Span();
    busyText.addClassName("dashboard-module-busy-text");
    busy = createBusyState();
    activeTemplate = new Span();
    activeTemplate.addClassName("finance-sample-data-template-active");
    templateSelector = createTemplateSelector(sampleDataState);

    var content = createWorkbenchContent("finance-sample-data-workbench");
    content.add(createHero(), createFamilySection(), createTemplateSection(), createManagementSection());

    removeAll();
    add(content);
    getFooter().add(deleteButton, loadButton);
    // Runs before the selector callback is registered so the buttons, badge and busy text, all
    // created with empty text, get their labels at once.
    applyPresentation();
    // Reapplies on every selection change because the load button switches between its load and
    // replace labels depending on the selected versus loaded template.
    dependsOn(templateSelector, selectedTemplate -> applyPresentation());
    // applyAsyncState acts only on SUCCESS and FAILURE; any other status it receives is ignored.
    SignalEffectSupport.bindTerminalState(
        this, asyncLoader.stateSignal(), this::applyAsyncState);
    addDetachListener(
        (ComponentEventListener<DetachEvent> & Serializable) event -> asyncLoader.cancel());
  }

  private RadioButtonGroup<FinanceSampleDataTemplate> createTemplateSelector(
      FinanceSampleDataService.SampleDataState state) {
    var selector = new RadioButtonGroup<FinanceSampleDataTemplate>();
    selector.setLabel(i18n("dialog.template.label").get());
    selector.setHelperText(i18n("dialog.template.helper").get());
    selector.setItems(
        FinanceSampleDataTemplate.CHF_ONLY, FinanceSampleDataTemplate.CHF_EUR);
    selector.setItemLabelGenerator(
        (ItemLabelGenerator<FinanceSampleDataTemplate> & Serializable)
            template -> i18n(templateKey(template)).get());
    // Preselects the template the service reports as loaded, else CHF_ONLY, so the non-null check
    // in selectedTemplate holds from the start.
    selector.setValue(
        state.loadedTemplate().orElse(FinanceSampleDataTemplate.CHF_ONLY));
    selector.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
    selector.addClassName("finance-sample-data-template-selector");
    return selector;
  }

  private VerticalLayout createHero() {
    var eyebrow = new Span(i18n("dialog.eyebrow").get());
    eyebrow.addClassName("flow-workbench-eyebrow");
    var title = new H2(i18n("dialog.title").get());
    title.addClassName("flow-workbench-title");
    var copy = new Paragraph(i18n("dialog.copy").get());
    copy.addClassName("flow-workbench-copy");
    var text = new VerticalLayout(eyebrow, title, copy);
    text.addClassName("flow-workbench-hero-text");
    text.setPadding(false);
    text.setSpacing(false);
    var hero = new VerticalLayout(text);
    hero.addClassNames("flow-workbench-hero", "finance-sample-data-workbench__hero");
    hero.setPadding(false);
    hero.setSpacing(false);
    hero.setWidthFull();
    return hero;
  }

  private VerticalLayout createFamilySection() {
    var title = new H3(i18n("dialog.family.title").get());
    title.addClassName("flow-workbench-section-title");
    var section = new VerticalLayout(title);
    for (var key :
        new String[] {
          "family.parents", "family.grandparents", "family.starter", "family.professional"
        }) {
      // Each key gets the "dialog." prefix, e.g. "family.parents" is looked up as
      // "dialog.family.parents".
      var text = new Paragraph(i18n("dialog." + key).get());
      text.addClassName("flow-workbench-section-copy");
      section.add(text);
    }
    var assumptions =
        new Details(
            i18n("dialog.family.details").get(),
            new Paragraph(i18n("dialog.family.assumptions").get()));
    section.add(assumptions);
    section.addClassNames(
        "flow-workbench-section", "finance-sample-data-workbench__section");
    section.setPadding(false);
    section.setSpacing(false);
    section.setWidthFull();
    return section;
  }

  private VerticalLayout createManagementSection() {
    var status = new Div();
    status.addClassName("finance-sample-data-workbench__status");
    var statusLabel = new Span(i18n("dialog.status.label").get());
    statusLabel.addClassName("finance-sample-data-workbench__status-label");
    status.add(statusLabel, statusBadge);

    var copy = new Paragraph(i18n("dialog.warning").get());
    copy.addClassName("flow-workbench-section-copy");
    // busy holds the progress bar and busyText; applyPresentation shows it only while an action
    // runs.
    var section = new VerticalLayout(status, copy, busy);
    section.addClassNames(
        "flow-workbench-section", "finance-sample-data-workbench__section");
    section.setPadding(false);
    section.setSpacing(false);
    section.setWidthFull();
    return section;
  }

  private VerticalLayout createTemplateSection() {
    var title = new H3(i18n("dialog.template.title").get());
    title.addClassName("flow-workbench-section-title");
    var copy = new Paragraph(i18n("dialog.template.copy").get());
    copy.addClassName("flow-workbench-section-copy");
    // activeTemplate sits under the selector and names the loaded template, or is hidden when none
    // is known.
    var section = new VerticalLayout(title, copy, templateSelector, activeTemplate);
    section.addClassNames(
        "flow-workbench-section", "finance-sample-data-template-section");
    section.setPadding(false);
    section.setSpacing(false);
    section.setWidthFull();
    return section;
  }

  private Div createBusyState() {
    var progress = new ProgressBar();
    progress.setIndeterminate(true);
    progress.addClassName("dashboard-module-busy-progress");
    var busyState = new Div(progress, busyText);
    busyState.addClassNames(
        "dashboard-module-busy", "finance-sample-data-workbench__busy");
    return busyState;
  }

  private void loadSampleData() {
    var template = selectedTemplate();
    // Chooses between a plain load and a confirmed replace; e.g. complete data from CHF_ONLY with
    // CHF_EUR selected asks for confirmation, while an empty store loads at once.
    if (isReplacementRequested()) {
      confirmReplaceSampleData(template);
    } else {
      executeSampleDataLoad(Operation.LOAD, template);
    }
  }

  private void confirmReplaceSampleData(FinanceSampleDataTemplate template) {
    // Only the confirm action triggers REPLACE; nothing here changes presentation or data before
    // it.
    ConfirmDialog.createDelete(
            i18n("replace.confirm.title").get(),
            i18n("replace.confirm.message").get(),
            i18n("replace.confirm.action").get(),
            i18n("replace.confirm.cancel").get(),
            () -> executeSampleDataLoad(Operation.REPLACE, template))
        .open();
  }

  private void executeSampleDataLoad(
      Operation operation, FinanceSampleDataTemplate template) {
    var ui = UI.getCurrent();
    // UI.getCurrent() is null on threads with no bound UI; then the service runs inline and its
    // result is applied directly, without beginBusy or the async loader.
    if (ui == null) {
      completeLoad(operation, template, executeLoad(operation, template));
      return;
    }

    // beginBusy must precede start: it snapshots the presentation for rollback and disables
    // buttons, selector and close controls before the background task can finish.
    beginBusy(operation);
    asyncLoader.start(
        ui,
        () ->
            SampleDataActionResult.loaded(
                operation, template, executeLoad(operation, template)));
  }

  private SampleDataResult executeLoad(
      Operation operation, FinanceSampleDataTemplate template) {
    // REPLACE maps to replaceFor and every other operation to loadFor; DELETE never reaches here.
    return operation == Operation.REPLACE
        ? sampleDataService.replaceFor(user, template)
        : sampleDataService.loadFor(user, template);
  }

  private void confirmDeleteSampleData() {
    ConfirmDialog.createDelete(
            i18n("delete.confirm.title").get(),
            i18n("delete.confirm.message").get(),
            i18n("delete.confirm.action").get(),
            i18n("delete.confirm.cancel").get(),
            this::deleteSampleData)
        .open();
  }

  private void deleteSampleData() {
    // Same inline-versus-async split as executeSampleDataLoad, with DELETE as the busy operation
    // and the delete result as payload.
    var ui = UI.getCurrent();
    if (ui == null) {
      completeDelete(sampleDataService.deleteFor(user));
      return;
    }

    beginBusy(Operation.DELETE);
    asyncLoader.start(
        ui, () -> SampleDataActionResult.deleted(sampleDataService.deleteFor(user)));
  }

  private void beginBusy(Operation operation) {
    // Snapshot first; the busy copy then keeps the data flags and loaded template but swaps labels
    // and sets busy.
    presentationBeforeBusy = presentation;
    presentation = presentation.busy(operation);
    applyPresentation();
  }

  private void completeLoad(
      Operation operation,
      FinanceSampleDataTemplate template,
      SampleDataResult result) {
    // On REFERENCED_BY_OWN_DATA the pre-busy presentation is restored, an error notification is
    // shown and onDataChanged is skipped.
    if (result == SampleDataResult.REFERENCED_BY_OWN_DATA) {
      presentation = presentationBeforeBusy;
      applyPresentation();
      showNotification(
          i18n("references.notification").get(),
          NotificationVariant.LUMO_ERROR);
    } else {
      // Any other result is shown as complete data from the requested template, whatever the exact
      // result value.
      presentation = Presentation.loaded(template);
      applyPresentation();
      // REPLACE wins over the result: a replace reports "replaced" even for CREATED; a load
      // reports "created" for CREATED and "exists" for anything else.
      var notificationKey =
          operation == Operation.REPLACE
              ? "replaced.notification"
              : result == SampleDataResult.CREATED
                  ? "created.notification"
                  : "exists.notification";
      showNotification(
          i18n(notificationKey).get(),
          NotificationVariant.LUMO_SUCCESS);
      onDataChanged.run();
    }
  }

  private void completeDelete(SampleDataDeleteResult result) {
    if (result == SampleDataDeleteResult.REFERENCED_BY_OWN_DATA) {
      presentation = presentationBeforeBusy;
      applyPresentation();
      showNotification(
          i18n("references.notification").get(),
          NotificationVariant.LUMO_ERROR);
    } else {
      presentation = Presentation.ready();
      // Resets the selector before redrawing; with the ready presentation isReplacementRequested
      // is false, so the load button reads as a plain load.
      templateSelector.setValue(FinanceSampleDataTemplate.CHF_ONLY);
      applyPresentation();
      var notificationKey =
          result == SampleDataDeleteResult.DELETED
              ? "deleted.notification"
              : "delete.empty.notification";
      // DELETED is a success; any other non-reference result, keyed "delete.empty.notification",
      // is a warning, and both paths still run onDataChanged.
      showNotification(
          i18n(notificationKey).get(),
          result == SampleDataDeleteResult.DELETED
              ? NotificationVariant.LUMO_SUCCESS
              : NotificationVariant.LUMO_WARNING);
      onDataChanged.run();
    }
  }

  private void applyAsyncState(
      PollingAsyncLoader.LoadState<SampleDataActionResult> loadState) {
    // SUCCESS routes by the recorded operation: LOAD and REPLACE to completeLoad, DELETE to
    // completeDelete.
    if (loadState.status() == PollingAsyncLoader.LoadStatus.SUCCESS) {
      var actionResult = loadState.result();
      if (actionResult.operation() == Operation.LOAD
          || actionResult.operation() == Operation.REPLACE) {
        completeLoad(
            actionResult.operation(),
            actionResult.template(),
            actionResult.loadResult());
      } else {
        completeDelete(actionResult.deleteResult());
      }
    } else if (loadState.status() == PollingAsyncLoader.LoadStatus.FAILURE) {
      // Restores and redraws before rethrowIfDenied, so a rethrown denial does not leave the
      // dialog locked busy; other errors only get a notification.
      presentation = presentationBeforeBusy;
      applyPresentation();
      DemoAccess.rethrowIfDenied(loadState.error());
      showNotification(
          i18n("failed.notification").get(),
          NotificationVariant.LUMO_ERROR);
    }
  }

  private void applyPresentation() {
    var busyState = presentation.busy();
    var replacementRequested = isReplacementRequested();
    // Load is offered when the state allows loading or data already exists; e.g. loaded has
    // canLoad false but hasSampleData true, so the button stays visible as replace.
    var loadAvailable = presentation.canLoad() || presentation.hasSampleData();

    // While busy, the label from Presentation.busy wins; otherwise the replace label appears when
    // isReplacementRequested, else the state's own label (load or complete).
    var loadTextKey =
        busyState
            ? presentation.loadTextKey()
            : replacementRequested
                ? "dialog.action.replace"
                : presentation.loadTextKey();
    loadButton.setText(i18n(loadTextKey).get());
    loadButton.setVisible(loadAvailable);
    loadButton.setEnabled(loadAvailable && !busyState);
    deleteButton.setText(i18n(presentation.deleteTextKey()).get());
    deleteButton.setVisible(presentation.hasSampleData());
    deleteButton.setEnabled(presentation.hasSampleData() && !busyState);
    busy.setVisible(busyState);
    busyText.setText(i18n(presentation.busyTextKey()).get());
    statusBadge.setText(i18n(presentation.statusTextKey()).get());
    // Both colour variants are removed first so repeated calls never stack SUCCESS and WARNING on
    // the badge.
    statusBadge.removeThemeVariants(BadgeVariant.SUCCESS, BadgeVariant.WARNING);
    statusBadge.addThemeVariants(
        presentation.complete() ? BadgeVariant.SUCCESS : BadgeVariant.WARNING,
        BadgeVariant.SMALL);
    templateSelector.setEnabled(!busyState);
    activeTemplate.setText(
        presentation
            .loadedTemplate()
            .map(
                template ->
                    i18n("dialog.template.active")
                        .params(i18n(templateKey(template)).get())
                        .get())
            .orElse(""));
    activeTemplate.setVisible(presentation.loadedTemplate().isPresent());
    // Header close, Esc and outside click are all disabled while busy, so the dialog cannot be
    // closed mid-action.
    setHeaderCloseButtonEnabled(!busyState);
    setCloseOnEsc(!busyState);
    setCloseOnOutsideClick(!busyState);
  }

  private FinanceSampleDataTemplate selectedTemplate() {
    // Throws with this message if nothing is selected; the constructor's preselection and the
    // reset in completeDelete keep a value in place.
    return Objects.requireNonNull(
        templateSelector.getValue(),
        "A sample-data template must be selected");
  }

  // Existing sample data is replaced when it is complete or was loaded from another template.
  private boolean isReplacementRequested() {
    // Worked cases: partial data from CHF_ONLY with CHF_ONLY selected gives false (plain
    // complete); partial data with no known template gives true via orElse(true); complete data
    // gives true for any selection; a null selection gives false.
    if (!presentation.hasSampleData()) {
      return false;
    }
    var selected = templateSelector.getValue();
    return selected != null
        && (presentation.complete()
            || presentation
                .loadedTemplate()
                .map(current -> current != selected)
                .orElse(true));
  }

  private String templateKey(FinanceSampleDataTemplate template) {
    // The key is "dialog.template." plus the template id; it labels the radio items and the
    // active-template line.
    return "dialog.template." + template.getId();
  }

  /**
   * LOAD and REPLACE go through executeLoad, DELETE through deleteFor; the value also picks the
   * busy labels and the completion path.
   */
  private enum Operation {
    LOAD,
    REPLACE,
    DELETE
  }

  /**
   * Immutable snapshot of what the dialog shows: data flags, busy flag, loaded template, and the
   * i18n keys for status, the load and delete buttons and the busy text.
   */
  private record Presentation(
      boolean hasSampleData,
      boolean canLoad,
      boolean complete,
      boolean busy,
      Optional<FinanceSampleDataTemplate> loadedTemplate,
      String statusTextKey,
      String loadTextKey,
      String deleteTextKey,
      String busyTextKey) {

    private static Presentation from(
        FinanceSampleDataService.SampleDataState state) {
      // No data maps to ready, complete data to loaded, anything else to partial; the last two
      // keep the service's optional template.
      if (!state.hasSampleData()) {
        return ready();
      }
      return state.isComplete()
          ? loaded(state.loadedTemplate())
          : partial(state.loadedTemplate());
    }

    private static Presentation ready() {
      // Ready: no data, loading allowed, not complete, no template, and the button reads load.
      return new Presentation(
          false,
          true,
          false,
          false,
          Optional.empty(),
          "dialog.status.ready",
          "dialog.action.load",
          "dialog.action.delete",
          "dialog.busy.loading");
    }

    private static Presentation partial(
        Optional<FinanceSampleDataTemplate> loadedTemplate) {
      // Partial: data present and loading still allowed, so the load button reads complete; the
      // badge stays a warning.
      return new Presentation(
          true,
          true,
          false,
          false,
          loadedTemplate,
          "dialog.status.partial",
          "dialog.action.complete",
          "dialog.action.delete",
          "dialog.busy.loading");
    }

    private static Presentation loaded(
        FinanceSampleDataTemplate loadedTemplate) {
      // Overload for a known template; Optional.of rejects null, so the template passed in by
      // completeLoad must be non-null.
      return loaded(Optional.of(loadedTemplate));
    }

    private static Presentation loaded(
        Optional<FinanceSampleDataTemplate> loadedTemplate) {
      // Loaded: complete data with canLoad false; the load button stays visible only because
      // hasSampleData is true, and the badge turns success.
      return new Presentation(
          true,
          false,
          true,
          false,
          loadedTemplate,
          "dialog.status.loaded",
          "dialog.action.load",
          "dialog.action.delete",
          "dialog.busy.loading");
    }

    private Presentation busy(Operation operation) {
      // E.g. REPLACE gives load label "dialog.action.replacing", an unchanged delete label and
      // busy text "dialog.busy.replacing"; DELETE keeps the load label and marks delete as
      // deleting.
      var busyLoadTextKey =
          switch (operation) {
            case LOAD -> "dialog.action.loading";
            case REPLACE -> "dialog.action.replacing";
            case DELETE -> loadTextKey;
          };
      var busyDeleteTextKey =
          operation == Operation.DELETE
              ? "dialog.action.deleting"
              : deleteTextKey;
      var busyStatusTextKey =
          operation == Operation.DELETE
              ? "dialog.busy.deleting"
              : operation == Operation.REPLACE
                  ? "dialog.busy.replacing"
                  : "dialog.busy.loading";
      // statusTextKey is kept, so the badge shows the pre-busy status while busy;
      // busyStatusTextKey fills the busyTextKey slot.
      return new Presentation(
          hasSampleData,
          canLoad,
          complete,
          true,
          loadedTemplate,
          statusTextKey,
          busyLoadTextKey,
          busyDeleteTextKey,
          busyStatusTextKey);
    }
  }

  /**
   * Carries a background result back to the UI; the factories set only one of loadResult and
   * deleteResult, matching operation.
   */
  private record SampleDataActionResult(
      Operation operation,
      FinanceSampleDataTemplate template,
      SampleDataResult loadResult,
      SampleDataDeleteResult deleteResult) {

    private static SampleDataActionResult loaded(
        Operation operation,
        FinanceSampleDataTemplate template,
        SampleDataResult result) {
      return new SampleDataActionResult(operation, template, result, null);
    }

    private static SampleDataActionResult deleted(
        SampleDataDeleteResult result) {
      // template and loadResult stay null; applyAsyncState reads only deleteResult for DELETE.
      return new SampleDataActionResult(Operation.DELETE, null, null, result);
    }
  }

  @Override
  public String getI18nPrefix() {
    return "sample.data.";
  }
}
