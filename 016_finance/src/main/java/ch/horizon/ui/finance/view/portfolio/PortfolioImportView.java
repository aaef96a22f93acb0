/*
 * Runs a four-step wizard that imports pension values from a local file into portfolios: choose
 * the file, assign each provider group to a destination, review row decisions, then show the
 * result. The integer step signal drives everything: an effect clears and rebuilds the body and
 * action bar whenever it changes. The render methods share the values, preview and result signals
 * plus the assignment panels and row controls. receiveFile parses and groups the file, the review
 * action asks the import service for a preview, and save submits the chosen and replacement keys.
 * reset and the leave guard clear or protect this unsaved state.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.core.data.base.exception.MutationDeniedException;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.portfolio.importing.PensionImportPreview;
import ch.horizon.finance.dto.portfolio.importing.PensionImportResult;
import ch.horizon.finance.dto.portfolio.importing.PensionImportTarget;
import ch.horizon.finance.service.persona.PersonaService;
import ch.horizon.finance.service.portfolio.PensionImportException;
import ch.horizon.finance.service.portfolio.PensionImportService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.base.workbench.FlowWorkbenchView;
import ch.horizon.ui.base.workbench.WorkbenchPageHeader;
import ch.horizon.ui.base.workbench.WorkbenchStepProgress;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.base.workbench.WorkbenchValidationSummary;
import ch.horizon.ui.finance.view.portfolio.importing.PensionFileCodec;
import ch.horizon.ui.finance.view.portfolio.importing.PensionFileValue;
import ch.horizon.ui.finance.view.portfolio.importing.PensionImportAssignmentPanel;
import ch.horizon.ui.finance.view.portfolio.importing.PensionImportRowControl;
import ch.horizon.ui.finance.view.portfolio.importing.PensionLocalFile;
import ch.horizon.ui.finance.view.support.FinanceHeaderIllustration;
import ch.horizon.ui.navigation.FeatureAccess;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.BeforeLeaveEvent;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;
import com.vaadin.flow.signals.function.SignalComputation;
import com.vaadin.flow.signals.function.SignalMapper;
import com.vaadin.flow.signals.local.ValueSignal;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each request for the bean a new instance, so the wizard state held in
 * fields belongs to one view only.
 */
@Service
@Scope("prototype")
@Route(value = "portfolios/import", layout = AdminLayout.class)
@RolesAllowed("USER")
@FeatureAccess("FINANCE_PORTFOLIO")
public class PortfolioImportView extends FlowWorkbenchView {

    private static final String I18N_PREFIX = "pensionimport.";

    private final PensionImportService imports;

    private final PersonaService people;

    private final PensionFileCodec codec;

    /**
     * 0 is file, 1 assignment, 2 review, and 3 or above the result; setting it re-renders through
     * the effect in the constructor.
     */
    private final ValueSignal<Integer> step = new ValueSignal<>(0);

    /**
     * Holds every parsed value, usable or not; an empty list means there is nothing to lose, which
     * onBeforeLeave relies on.
     */
    private final ValueSignal<List<PensionFileValue>> values = new ValueSignal<>(List.of());

    /**
     * Stays null until the review action succeeds; renderReview draws nothing while it is null.
     */
    private final ValueSignal<PensionImportPreview> preview = new ValueSignal<>(null);

    /**
     * A non-null result marks the import as done: save refuses to run again and the leave guard
     * stops prompting.
     */
    private final ValueSignal<PensionImportResult> result = new ValueSignal<>(null);

    /**
     * One panel per group of usable values, rebuilt on each received file; the same instances are
     * re-added on every render, so their selections survive moving between steps.
     */
    private final List<PensionImportAssignmentPanel> assignments = new ArrayList<>();
    /**
     * Maps a target key to the label used as a review section title, filled when review is
     * clicked; renderReview falls back to the target's new name.
     */
    private final Map<String, String> destinationLabels = new LinkedHashMap<>();

    /**
     * Row controls are kept across re-renders so review decisions survive going back to
     * assignment; they are cleared only when the preview changes or on reset.
     */
    private final List<PensionImportRowControl> controls = new ArrayList<>();

    private final Div body = new Div();

    private final WorkbenchStepProgress steps = new WorkbenchStepProgress();

    private final Div actions = new Div();

    private final WorkbenchValidationSummary errors = new WorkbenchValidationSummary();

    private final Button back = new Button(VaadinIcon.ARROW_LEFT.create());

    private final WorkbenchPageHeader heading = new WorkbenchPageHeader(back, false);

    private final PensionLocalFile localFile;

    private final WorkbenchSupportingSection preparation;

    public PortfolioImportView(NavigationService navigation, PensionImportService imports, PersonaService people, Clock clock) {
        super(navigation);
        this.imports = imports;
        this.people = people;
        this.codec = new PensionFileCodec(clock);
        // The file component hands its content to receiveFile.
        this.localFile = new PensionLocalFile(this::receiveFile);
        addClassNames("finance-workbench", "flow-reference-workbench", "pension-import-workbench");
        // A null height removes any fixed height, so the view grows with its content.
        setHeight(null);
        // The intersection cast with Serializable makes the lambda serializable along with the
        // view.
        back.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> navigationService.navigate(PortfolioView.class));
        body.addClassName("pension-import-body");
        actions.addClassName("pension-import-actions");
        back.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        FinanceHeaderIllustration.addTo(heading, "pension-import", i18n("hero.introduction"));

        var source = new Anchor("https://pension-export.example/", "");
        var sourceLabel = new Span();
        i18n("file.source.link").bindText(sourceLabel);
        var external = VaadinIcon.EXTERNAL_LINK.create();
        external.getElement().setAttribute("aria-hidden", "true");
        source.add(sourceLabel, external);
        // The link opens in a new tab; noopener and noreferrer hide this page from the opened one.
        source.setTarget("_blank");
        source.getElement().setAttribute("rel", "noopener noreferrer");
        i18n("file.source.accessible").bindProperty(source, "ariaLabel");
        var instruction = new Span();
        i18n("file.source.description").bindText(instruction);
        var preparationContent = new Div(instruction, source);
        preparationContent.addClassName("pension-import-preparation-content");
        preparation = new WorkbenchSupportingSection(preparationContent);
        preparation.bindTitle(i18n("file.source.prompt"));
        // The preparation hint is shown only on the file step.
        preparation.bindVisible(step.map((SignalMapper<Integer, Boolean> & Serializable) value -> value == 0));

        var flow = new Div(steps, errors, body, actions);
        flow.addClassName("pension-import-flow");
        add(heading, preparation, flow);
        // Reading step with get registers it as the effect's dependency, so each step change
        // re-renders; the render methods read the other state with peek.
        Signal.effect(this, (EffectAction & Serializable) () -> {
            step.get();
            renderStep();
        });
        // Fills body and actions during construction instead of waiting for the effect to run.
        renderStep();
    }

    @Override
    protected String getWorkbenchName() {
        return "pension-import";
    }

    @Override
    public String getHeaderText() {
        return i18n("title").get();
    }

    @Override
    public String getI18nPrefix() {
        return I18N_PREFIX;
    }

    @Override
    protected void translateView() {
        heading.setText(i18n("title").get(), i18n("description").get());
        back.setText(i18n("back").get());
        back.setAriaLabel(i18n("back").get());
        back.setTooltipText(i18n("back").get());
        localFile.setLabels(Map.ofEntries(
                Map.entry("file", i18n("file.label").get()),
                Map.entry("password", i18n("file.password").get()),
                Map.entry("open", i18n("file.open").get()),
                Map.entry("reading", i18n("file.reading").get()),
                Map.entry("error", i18n("file.error").get()),
                Map.entry("fileError", i18n("file.size").get()),
                Map.entry("choose", i18n("file.choose").get()),
                Map.entry("change", i18n("file.changeSelection").get()),
                Map.entry("empty", i18n("file.empty").get()),
                Map.entry("errorTitle", i18n("file.errorTitle").get()),
                Map.entry("reveal", i18n("file.password.reveal").get())));
        // On the file step with content already present, only the progress labels are refreshed,
        // so the shared file component is not rebuilt; any other case, including an empty body,
        // gets a full render.
        if (step.peek() == 0 && body.getComponentCount() > 0) renderProgress(); else renderStep();
    }

    /**
     * Ignored outside step 0, so a late file cannot replace assignments or a review in progress.
     */
    void receiveFile(String content) {
        if (step.peek() != 0) return;
        try {
            var parsed = codec.read(content);
            // Unusable values are stored too, so the assignment step can list them as skipped.
            values.set(parsed);
            assignments.clear();
            var groups = parsed.stream()
                    .filter(PensionFileValue::usable)
                    .collect(java.util.stream.Collectors.groupingBy(
                            PensionFileValue::group,
                            LinkedHashMap::new,
                            java.util.stream.Collectors.toList()));
            // Groups keep first-appearance order: usable values grouped A, B, A give two panels, A
            // with two rows then B with one.
            groups.forEach((provider, rows) -> assignments.add(new PensionImportAssignmentPanel(provider, rows, imports, people,
                    bundleKey -> i18n(bundleKey).get())));
            // With no usable value the wizard stays on the file step with the noValues message; a
            // parse failure passes its message to showError as the key suffix.
            if (assignments.isEmpty()) showError("noValues"); else { errors.clear(); step.set(1); }
        } catch (PensionImportException exception) {
            showError(exception.getMessage());
        }
    }

    /**
     * Clears body and actions before drawing, so each step starts from empty; any step from 3
     * upward falls to the result.
     */
    private void renderStep() {
        body.removeAll();
        actions.removeAll();
        renderProgress();
        // 0: file, 1: assignment, 2: review, otherwise: result
        switch (step.peek()) {
            case 0 -> renderFile();
            case 1 -> renderAssignments();
            case 2 -> renderReview();
            default -> renderResult();
        }
    }

    /**
     * Marks the current step among the four labels; step 3 highlights the last one.
     */
    private void renderProgress() {
        steps.showSteps(List.of(
                i18n("step.0").get(),
                i18n("step.1").get(),
                i18n("step.2").get(),
                i18n("step.3").get()), step.peek());
    }

    private void renderFile() {
        var description = new Paragraph();
        i18n("file.description").bindText(description);
        var privacyTitle = new H3();
        privacyTitle.addClassName("pension-import-privacy-title");
        i18n("file.privacy.title").bindText(privacyTitle);
        var privacyDescription = new Paragraph();
        i18n("file.privacy").bindText(privacyDescription);
        var privacyIcon = VaadinIcon.SHIELD.create();
        privacyIcon.getElement().setAttribute("aria-hidden", "true");
        var privacy = new Div(privacyIcon, new Div(privacyTitle, privacyDescription));
        privacy.addClassName("pension-import-privacy");
        privacy.getElement().setAttribute("role", "note");
        // The shared localFile instance is placed in a new section each time, so its selection
        // persists across renders.
        var fileSection = new WorkbenchSupportingSection(description, localFile, privacy);
        fileSection.bindTitle(i18n("file.title"));
        fileSection.useFormLayout();
        body.add(fileSection);
        // Clears any disabled attribute on the shared file input whenever this step is drawn.
        localFile.getElement().removeAttribute("disabled");
    }

    private void renderAssignments() {
        body.add(WorkbenchSupportingSection.alignedCopy(i18n("group.introduction")));
        // Unusable values are counted and listed below, each as provider plus the translated text
        // of "problem." followed by its problem code.
        long skipped = values.peek().stream()
                .filter(value -> !value.usable())
                .count();
        if (skipped > 0) {
            var details = new Details(i18n("skipped").params(skipped).get());
            values.peek().stream()
                    .filter(value -> !value.usable())
                    .forEach(value -> details.add(new Paragraph(
                            value.provider() + ": " + i18n("problem." + value.problem()).get())));
            body.add(details);
        }
        assignments.forEach(body::add);
        body.add(WorkbenchSupportingSection.alignedCopy(i18n("scope")));
        actions.add(
                button("file.change", VaadinIcon.ARROW_LEFT, () -> discardToFile()),
                primary("review", () -> {
                    // Asks every panel for its target even after a failure, so each panel gets to
                    // report its own problem; each failure replaces the stored exception, so the
                    // one rethrown comes from the last failing panel.
                    try {
                        var targets = new ArrayList<PensionImportTarget>();
                        PensionImportException firstProblem = null;
                        for (var assignment : assignments) {
                            try { targets.add(assignment.target()); }
                            catch (PensionImportException exception) { firstProblem = exception; }
                        }
                        if (firstProblem != null) throw firstProblem;
                        var nextPreview = imports.preview(targets);
                        // When the new preview differs by equals from the stored one, the row
                        // controls are discarded and rebuilt; an identical preview keeps the
                        // user's row decisions.
                        if (!nextPreview.equals(preview.peek())) controls.clear();
                        preview.set(nextPreview);
                        destinationLabels.clear();
                        assignments.forEach(assignment -> destinationLabels.put(
                                assignment.target().key(), assignment.destinationLabel()));
                        errors.clear();
                        // Labels are captured before moving to review so section titles match the
                        // destinations chosen here.
                        step.set(2);
                    } catch (PensionImportException exception) { showError(exception.getMessage()); }
                }));
    }

    private void renderReview() {
        var currentPreview = preview.peek();
        // Nothing is drawn without a preview.
        if (currentPreview == null) return;
        // Indexes file values by key for the row controls; Collectors.toMap throws if two values
        // share a key.
        var source = values.peek().stream().collect(java.util.stream.Collectors.toMap(PensionFileValue::key, value -> value));
        // Controls are built only when empty, sorted newest value date first, which also fixes the
        // display order below.
        if (controls.isEmpty()) currentPreview.rows().stream()
                .sorted(Comparator.comparing(row -> row.value().date(), Comparator.reverseOrder()))
                .forEach(row -> controls.add(new PensionImportRowControl(row, source.get(row.value().key()),
                        getLocale(), localeKey -> i18n(localeKey).get())));

        body.add(WorkbenchSupportingSection.alignedCopy(i18n("review.intro")));
        var lists = new LinkedHashMap<String, Div>();
        // One titled section per target in preview order; lists keeps the row container for each
        // target key.
        currentPreview.targets().forEach(target -> {
            var rows = new Div();
            rows.addClassName("pension-import-review-list");
            lists.put(target.key(), rows);
            var section = new WorkbenchSupportingSection(rows);
            section.useFormLayout();
            var label = destinationLabels.getOrDefault(target.key(), target.newName());
            section.setTitle(label);
            body.add(section);
        });
        for (var targetKey : lists.keySet()) {
            var targetRows = controls.stream()
                    .filter(control -> control.row().targetKey().equals(targetKey))
                    .toList();
            var list = lists.get(targetKey);
            // The summary counts new rows (no snapshot id), unchanged rows and conflicts for this
            // target.
            list.add(new Paragraph(i18n("review.summary").params(
                    targetRows.stream().filter(control -> control.row().snapshotId() == null).count(),
                    targetRows.stream().filter(control -> control.row().unchanged()).count(),
                    targetRows.stream().filter(control -> control.row().conflict()).count()).get()));
            // Conflicts and the five newest other rows stay visible; the rest is collapsed
            var recent = targetRows.stream()
                    .filter(control -> !control.row().conflict())
                    .limit(5)
                    .toList();
            targetRows.stream()
                    .filter(control -> control.row().conflict() || recent.contains(control))
                    .forEach(list::add);
            var more = targetRows.stream()
                    .filter(control -> !control.row().conflict() && !recent.contains(control))
                    .toList();
            if (!more.isEmpty()) {
                var details = new Details(i18n("review.more").params(more.size()).get());
                details.add(more.toArray(Component[]::new));
                list.add(details);
            }
        }
        body.add(
                WorkbenchSupportingSection.alignedCopy(i18n("review.explanation")),
                WorkbenchSupportingSection.alignedCopy(i18n("scope")));

        var save = primary("save", this::save);
        // Save is enabled only outside demo mode, when every control is ready and at least one row
        // is being taken.
        save.bindEnabled(Signal.computed((SignalComputation & Serializable) () ->
                !DemoAccess.isDemo()
                        && controls.stream().allMatch(PensionImportRowControl::ready)
                        && controls.stream().anyMatch(PensionImportRowControl::taking)));
        save.bindText(Signal.computed((SignalComputation & Serializable) () -> {
            long selected = controls.stream().filter(PensionImportRowControl::taking).count();
            // Exactly one selected row uses the singular text; zero or several use the count text.
            return i18n(selected == 1 ? "save.one" : "save.count").params(selected).get();
        }));
        var finish = button("review.noChanges", VaadinIcon.CHECK, () -> {
            // Clearing values first keeps the leave guard from asking for confirmation on this
            // exit.
            values.set(List.of());
            navigationService.navigate(PortfolioView.class);
        });
        // Finish shows only when every control is ready and none is taken; with no controls at all
        // both checks pass.
        finish.bindVisible(Signal.computed((SignalComputation & Serializable) () ->
                controls.stream().allMatch(PensionImportRowControl::ready)
                        && controls.stream().noneMatch(PensionImportRowControl::taking)));
        // This is the negation of the finish condition, so exactly one of the two buttons is
        // visible.
        save.bindVisible(Signal.computed((SignalComputation & Serializable) () ->
                controls.stream().anyMatch(PensionImportRowControl::taking)
                        || controls.stream().anyMatch(control -> !control.ready())));
        actions.add(
                button("assignment.back", VaadinIcon.ARROW_LEFT, () -> { errors.clear(); step.set(1); }),
                finish,
                save);
        if (DemoAccess.isDemo()) {
            body.add(WorkbenchSupportingSection.alignedCopy(i18n("error.demo")));
        }
    }

    private void save() {
        // Runs only on the review step and before any result exists, so a repeated click cannot
        // import twice.
        if (step.peek() != 2 || result.peek() != null) return;
        try {
            var selected = controls.stream()
                    .filter(PensionImportRowControl::take)
                    .map(control -> control.row().value().key())
                    .collect(java.util.stream.Collectors.toSet());
            var replacements = controls.stream()
                    .filter(PensionImportRowControl::replace)
                    .map(control -> control.row().value().key())
                    .collect(java.util.stream.Collectors.toSet());
            // Keys from take form the selection and keys from replace the replacements; a
            // successful import moves to the result step.
            result.set(imports.importReviewed(preview.peek(), selected, replacements));
            errors.clear();
            step.set(3);
        } catch (PensionImportException exception) {
            showError(exception.getMessage());
        } catch (org.springframework.dao.ConcurrencyFailureException
                | org.springframework.dao.DataIntegrityViolationException exception) {
            // Concurrency or integrity failures from the data layer are reported with the stale
            // message.
            showError("stale");
        }
        catch (MutationDeniedException exception) {
            // A denied mutation is reported with the demo message.
            showError("demo");
        }
    }

    private void renderResult() {
        var outcome = result.peek();
        // Nothing is drawn without a result.
        if (outcome == null) return;
        body.add(section("done.title",
                new Paragraph(i18n("done.body").params(outcome.createdValues(),
                        outcome.updatedValues(), outcome.unchangedValues()).get())));
        // A single portfolio opens its detail view; zero or several go to the overview.
        if (outcome.portfolioIds().size() == 1) {
            actions.add(primary("done.open", () -> navigationService.navigate(
                    PortfolioDetailView.class, outcome.portfolioIds().getFirst())));
        } else {
            actions.add(primary("done.openAll", () -> navigationService.navigate(PortfolioView.class)));
        }
        // Starting another import resets the wizard to the file step.
        actions.add(button("done.another", VaadinIcon.UPLOAD, this::reset));
    }

    /**
     * Clears all import state and returns to step 0; the effect then redraws the file step, while
     * the file component keeps its own state.
     */
    private void reset() {
        values.set(List.of());
        preview.set(null);
        result.set(null);
        assignments.clear();
        controls.clear();
        errors.clear();
        step.set(0);
    }

    /**
     * The wizard is reset only after the user confirms the dialog.
     */
    private void discardToFile() {
        new ConfirmDialog(i18n("discard.title").get(), i18n("discard.body").get(),
                i18n("discard.confirm").get(), i18n("cancel").get(), this::reset).open();
    }

    @Override
    protected void onBeforeLeave(BeforeLeaveEvent event) {
        // No prompt when nothing was parsed or the import already finished.
        if (values.peek().isEmpty() || result.peek() != null) return;
        // Navigation stays postponed until the dialog's confirm action calls proceed; cancelling
        // leaves the user on this view.
        var postponed = event.postpone();
        new ConfirmDialog(i18n("discard.title").get(), i18n("discard.body").get(),
                i18n("discard.confirm").get(), i18n("cancel").get(), postponed::proceed).open();
    }

    private WorkbenchSupportingSection section(String key, Component... components) {
        var result = new WorkbenchSupportingSection(components);
        result.setTitle(i18n(key).get());
        return result;
    }

    /**
     * Uses the check icon with the primary theme.
     */
    private Button primary(String key, Runnable action) {
        var button = button(key, VaadinIcon.CHECK, action);
        button.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        return button;
    }

    private Button button(String key, VaadinIcon icon, Runnable action) {
        return new Button(i18n(key).get(), icon.create(),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> action.run());
    }

    /**
     * The key is appended to "error." to find the message; when any panel reports invalid fields,
     * those fields are listed instead of the message, and clicking one focuses it if it can take
     * focus.
     */
    private void showError(String key) {
        var fields = assignments.stream()
                .flatMap(assignment -> assignment.invalidFields().stream())
                .toList();
        errors.showFields(i18n("error.title").get(), fields,
                fields.isEmpty() ? List.of(i18n("error." + key).get()) : List.of(),
                component -> {
                    if (component instanceof Focusable<?> focusable) focusable.focus();
                });
    }
}
