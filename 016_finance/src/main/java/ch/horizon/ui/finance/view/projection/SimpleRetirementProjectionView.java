/*
 * Implements a Vaadin route for a simplified retirement projection: the user picks a persona,
 * portfolios, a scenario, a target age and an inflation rate, and gets an end-wealth estimate with
 * its calculation basis. All form values live in one immutable ProjectionInputState held by the
 * projectionInput signal. Each change is deferred to the next client response, which calls
 * handleInputChanged; that derives a ProjectionStatus and calls updateState, and updateState
 * redraws the summary, the status badge and a basis preview fetched from the service.
 * runProjection snapshots the inputs into a request and runs it on the injected executor through a
 * PollingAsyncLoader, or runs it directly when no UI is current. The loader's terminal state
 * reaches renderResult, which records which inputs the shown result belongs to so later edits can
 * mark it stale. Numeric helpers are delegated to the presenter, and guided-tour steps point at
 * anchors placed on the built components.
 */
package ch.horizon.ui.finance.view.projection;

import ch.horizon.core.model.Currency;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.simulation.SimulationResult;
import ch.horizon.finance.dto.simulation.SimulationSnapshot;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.service.portfolio.AssetAllocationEntryService;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.components.KpiCard;
import ch.horizon.ui.base.components.KpiComparisonLayout;
import ch.horizon.ui.base.dialog.BusyDialog;
import ch.horizon.ui.base.dialog.DialogThemeSupport;
import ch.horizon.ui.base.loading.PollingAsyncLoader;
import ch.horizon.ui.base.tour.GuidedTour;
import ch.horizon.ui.base.tour.GuidedTourStep;
import ch.horizon.ui.base.tour.HasGuidedTour;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.util.SignalEffectSupport;
import ch.horizon.ui.base.view.BaseView;
import ch.horizon.ui.base.workbench.WorkbenchCenteredState;
import ch.horizon.ui.base.workbench.WorkbenchPageHeader;
import ch.horizon.ui.base.workbench.WorkbenchStatusBadge;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.base.workbench.WorkbenchTaskHint;
import ch.horizon.ui.finance.components.projection.RetirementProjectionBasisOverview;
import ch.horizon.ui.finance.components.projection.RetirementProjectionResultHeader;
import ch.horizon.ui.finance.components.projection.RetirementProjectionSeriesChart;
import ch.horizon.ui.finance.dialog.portfolio.PortfolioAssetAllocationDialog;
import ch.horizon.ui.finance.service.SimpleRetirementProjectionRequest;
import ch.horizon.ui.finance.service.SimpleRetirementProjectionResult;
import ch.horizon.ui.finance.service.SimpleRetirementProjectionService;
import ch.horizon.ui.finance.util.SimulationErrorSupport;
import ch.horizon.ui.finance.view.support.FinanceHeaderIllustration;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.Text;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import jakarta.annotation.security.RolesAllowed;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every injection point a fresh instance, so the mutable per-view fields
 * below are not shared between browser UIs. The route is limited to the USER role.
 */
@Service
@Scope("prototype")
@StyleSheet("horizon-theme/finance/components/simple-retirement-projection.css")
@Route(value = "retirement-projection", layout = AdminLayout.class)
@RolesAllowed("USER")
@MenuEntry(
    icon = VaadinIcon.LINE_CHART,
    titleKey = "finance.layout.menu.retirement-projection-light",
    order = 30,
    featureKey = "FINANCE_RETIREMENT_PROJECTION",
    parentTitleKey = "finance.layout.menu.planning"
)
public class SimpleRetirementProjectionView extends BaseView implements HasGuidedTour {

    /**
     * text() puts this prefix in front of every key, so text("header") resolves to this prefix
     * followed by "header". getI18nPrefix returns the same value.
     */
    private static final String I18N_PREFIX = "simple.retirement.projection.view.";
    /**
     * detailsPanel writes its translation key into this attribute. translateView uses it to
     * remember which disclosures were open before it rebuilds them. The keys must be unique among
     * the view's disclosures, because Collectors.toMap throws IllegalStateException on a duplicate
     * key.
     */
    private static final String DISCLOSURE_KEY_ATTRIBUTE = "data-retirement-disclosure";
    /**
     * Used as the field's starting value, as the target age for a persona without its own
     * retirement age, and as the reset value in clearSelection.
     */
    private static final int DEFAULT_RETIREMENT_AGE = 65;
    /**
     * The lower bound of the target-age field when no persona or birth date is known. Otherwise
     * updateTargetAgeBounds raises it to the persona's current age plus one.
     */
    private static final int MIN_TARGET_AGE_FALLBACK = 1;
    /**
     * Upper clamp for normalizeTargetAge and for the minimum set in updateTargetAgeBounds. It also
     * caps the "+5 years" variant, which is disabled once the age reaches this value.
     */
    private static final int MAX_TARGET_AGE = 100;
    private static final int TARGET_AGE_STEP = 1;
    /**
     * The inflation rate is held in percent. normalizeInflationRate clamps every value into [-5.0,
     * 15.0], and the "+1 point" variant is capped at and disabled at the upper end.
     */
    private static final double MIN_INFLATION_RATE = -5.0;
    private static final double MAX_INFLATION_RATE = 15.0;
    private static final double INFLATION_RATE_STEP = 0.1;
    /**
     * Handed to guidedTour.setSeenStorageKey in configureControls.
     */
    private static final String TOUR_SEEN_STORAGE_KEY = "horizon.simple-retirement-projection.tour.v1.seen";
    /**
     * Each TOUR_ id is attached to a component with GuidedTour.anchor and referenced by tourStep.
     * hasAnyComponentWithDataTourId searches the "data-tour-id" attribute for these ids to decide
     * whether the quality step exists.
     */
    private static final String TOUR_HEADER = "retirement-header";
    private static final String TOUR_PERSON_AGE = "retirement-person-age";
    private static final String TOUR_PORTFOLIOS = "retirement-portfolios";
    private static final String TOUR_ASSET_CLASSES = "retirement-asset-classes";
    private static final String TOUR_SCENARIO_INFLATION = "retirement-scenario-inflation";
    private static final String TOUR_COMMAND = "retirement-command";
    private static final String TOUR_BASIS = "retirement-basis";
    private static final String TOUR_RESULT = "retirement-result";
    private static final String TOUR_RESULT_QUALITY = "retirement-result-quality";
    private static final String TOUR_CHART = "retirement-chart";
    private static final String TOUR_DETAILS = "retirement-details";
    private static final String TOUR_VARIANTS = "retirement-variants";

    private final SimpleRetirementProjectionService service;
    /**
     * Holds the numeric rules (nominal values, sensitivities, shares, percentages). The many
     * one-line wrappers near the end of the class forward to it.
     */
    private final SimpleRetirementProjectionPresenter presenter = new SimpleRetirementProjectionPresenter();
    private final PortfolioService portfolioService;
    private final AssetAllocationEntryService assetAllocationEntryService;
    /**
     * Runs service.run on the injected executor. Its state signal enables and disables the command
     * buttons and feeds applyProjectionLoadState.
     */
    private final PollingAsyncLoader<SimpleRetirementProjectionResult> projectionLoader;
    private final ComboBox<Persona> personaSelect = new ComboBox<>();
    private final MultiSelectComboBox<Portfolio> portfolioSelect = new MultiSelectComboBox<>();
    private final ComboBox<Scenario> scenarioSelect = new ComboBox<>();
    private final IntegerField targetAgeField = new IntegerField();
    private final NumberField inflationRateField = new NumberField();
    /**
     * Created in controlDeck. It is built with new Details rather than detailsPanel, so it carries
     * no disclosure key and translateView neither records nor restores it. focusInflationRate
     * opens it because the inflation field sits inside it.
     */
    private Details advancedAssumptions;
    /**
     * Reassigned each time resultDetails builds a result, so task handlers always open the latest
     * variants disclosure. It stays null until a result has been rendered, which openDetails
     * tolerates.
     */
    private Details resultVariantsDisclosure;
    private final Button runButton = new Button();
    private final Button clearButton = new Button(VaadinIcon.ERASER.create());
    private final Button assetClassButton = new Button(VaadinIcon.PIE_CHART.create());
    private final GuidedTour guidedTour = new GuidedTour();
    private final Div calculationBasisPanel = new Div();
    private final Div resultPanel = new Div();
    /**
     * A single instance that renderResultContent moves into every newly built result area.
     * renderCalculationStatus makes it visible only in the STALE status.
     */
    private final Div staleResultNotice = new Div();
    private final Button staleResultButton = new Button();
    private final Div bottomSpacer = new Div();
    private final Div selectionSummary = new Div();
    private final WorkbenchStatusBadge calculationStatus = new WorkbenchStatusBadge();
    /**
     * Stays null until buildLayout runs. translateView returns early while it is null.
     */
    private WorkbenchPageHeader pageHeader;

    /**
     * The last rendered result, kept so translateView can rebuild the result area in a new
     * language without recalculating.
     */
    private SimpleRetirementProjectionResult displayedResult;
    /**
     * The metadata currently shown in the basis panel. It comes from service.preview or from a
     * result's metadata, and is cleared when the inputs are not ready or the preview fails.
     */
    private SimpleRetirementProjectionResult.PreviewMetadata displayedBasis;
    /**
     * The busy dialog of an asynchronous run. closeProjectionDialog closes it when the loader
     * finishes and when the view detaches.
     */
    private BusyDialog activeProjectionDialog;
    private List<Persona> personas = List.of();
    private List<Portfolio> portfolios = List.of();
    private List<Scenario> scenarios = List.of();
    /**
     * Latest values per portfolio id, loaded together with the portfolio list and used only to
     * show amounts in the portfolio dropdown. An id that is missing reads as zero.
     */
    private Map<Long, BigDecimal> portfolioValuesById = Map.of();
    /**
     * Stays null until attachGuidedTourLauncher is called. configureTourMenu is a no-op until
     * then.
     */
    private ContextMenu tourMenu;
    private final Checkbox showAllPortfolios = new Checkbox();
    /**
     * Whether visiblePortfolios also lists portfolios beyond the persona's default set. It is
     * reset to false on a persona switch and in clearSelection.
     */
    private final ValueSignal<Boolean> allPortfoliosVisible = new ValueSignal<>(false);
    private final Paragraph portfolioOwnershipHint = new Paragraph();
    /**
     * Created in configureInputBinding, which runs after buildLayout. This is why translateView
     * guards against null here.
     */
    private ValueSignal<ProjectionInputState> projectionInput;
    /**
     * Becomes true once a result has been rendered. It switches the run button label to
     * "run.again" and adds the result steps to the tour.
     */
    private final ValueSignal<Boolean> resultRendered = new ValueSignal<>(false);
    /** Tracks the user input currently represented by the form to avoid handling unchanged deferred updates twice. */
    private ProjectionInputState lastAppliedInput;
    /** Captures the input state submitted for the single in-flight calculation. */
    private ProjectionInputState pendingProjectionInput;
    /** Captures the inputs represented by the currently displayed result. */
    private ProjectionInputState lastCalculatedInput;
    /**
     * The return adjustment submitted with the in-flight run. renderResult copies it to
     * lastExpectedReturnAdjustment.
     */
    private BigDecimal pendingExpectedReturnAdjustment;
    /**
     * Non-null while the displayed result comes from the lower-return variant.
     * renderCalculationStatus then shows the "return-variant" calculated text.
     */
    private BigDecimal lastExpectedReturnAdjustment;
    /**
     * Set by handleInputChanged, runProjection, renderResult and markProjectionFailed, and read
     * only by renderCalculationStatus.
     */
    private ProjectionStatus projectionStatus = ProjectionStatus.INCOMPLETE;
    /** Coalesces several input changes into one handling pass per server response. */
    private final AtomicBoolean inputUpdateScheduled = new AtomicBoolean();

    /**
     * The setup order matters. buildLayout needs the controls configured. configureInputBinding
     * creates projectionInput, which refreshInitialData reads. updateState comes last so the first
     * render sees the loaded default scenario and its inflation rate.
     */
    public SimpleRetirementProjectionView(NavigationService navigationService,
                                          SimpleRetirementProjectionService service,
                                          PortfolioService portfolioService,
                                          AssetAllocationEntryService assetAllocationEntryService,
                                          @Qualifier("applicationTaskExecutor") AsyncTaskExecutor taskExecutor) {
        super(navigationService);
        this.service = service;
        this.portfolioService = portfolioService;
        this.assetAllocationEntryService = assetAllocationEntryService;
        // Each view instance gets its own loader, so cancelling it on detach affects only this
        // view's run.
        this.projectionLoader = new PollingAsyncLoader<>(taskExecutor);
        addClassNames("flow-workbench", "finance-workbench", "flow-reference-workbench", "simple-retirement-reference");

        configureControls();
        buildLayout();
        configureInputBinding();
        // applyProjectionLoadState receives the loader's states through SignalEffectSupport. Its
        // switch acts only on SUCCESS and FAILURE.
        SignalEffectSupport.bindTerminalState(this, projectionLoader.stateSignal(), this::applyProjectionLoadState);
        refreshInitialData();
        updateState();
    }

    private void configureControls() {
        personaSelect.setWidthFull();
        personaSelect.setClearButtonVisible(true);
        // The dropdown labels come from the helper methods, so a null item reads as an empty
        // string instead of failing.
        personaSelect.setItemLabelGenerator(item -> personaLabel((Persona) item));

        portfolioSelect.setWidthFull();
        portfolioSelect.setClearButtonVisible(true);
        portfolioSelect.setItemLabelGenerator(item -> portfolioLabel((Portfolio) item));
        // The label generator gives the selected-chip text ("name · type"), while this renderer
        // draws each dropdown option with its name, its latest value and its type.
        portfolioSelect.setRenderer(new ComponentRenderer<>(item -> portfolioOption((Portfolio) item)));

        scenarioSelect.setWidthFull();
        scenarioSelect.setClearButtonVisible(true);
        scenarioSelect.setItemLabelGenerator(item -> scenarioLabel((Scenario) item));

        targetAgeField.setWidthFull();
        // The minimum starts at the fallback and is raised per persona by updateTargetAgeBounds.
        // normalizeTargetAge clamps against whatever minimum is currently set.
        targetAgeField.setMin(MIN_TARGET_AGE_FALLBACK);
        targetAgeField.setMax(MAX_TARGET_AGE);
        targetAgeField.setStep(TARGET_AGE_STEP);
        // This matches the targetAge of the initial ProjectionInputState, so the field and the
        // signal agree before any user input.
        targetAgeField.setValue(DEFAULT_RETIREMENT_AGE);
        targetAgeField.setStepButtonsVisible(true);
        inflationRateField.setWidthFull();
        inflationRateField.setClearButtonVisible(true);
        inflationRateField.setMin(MIN_INFLATION_RATE);
        inflationRateField.setMax(MAX_INFLATION_RATE);
        inflationRateField.setStep(INFLATION_RATE_STEP);
        // EAGER sends inflation edits while the user types. The deferred scheduling then folds
        // several keystrokes in one round trip into a single handling pass.
        inflationRateField.setValueChangeMode(ValueChangeMode.EAGER);
        inflationRateField.setStepButtonsVisible(true);
        inflationRateField.setSuffixComponent(new Span("%"));

        clearButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        clearButton.addClassNames("reset-button", "flow-workbench-reset-button", "finance-workbench-reset-button");
        clearButton.addClickListener(event -> clearSelection());
        assetClassButton.addClassName("simple-retirement-asset-class-button");
        assetClassButton.addClickListener(event -> openSelectedPortfolioAllocationDialog());
        // Hidden until renderPortfolioConfigurationFeedback sees selected portfolios or
        // asset-class warnings.
        assetClassButton.setVisible(false);
        runButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        runButton.setIcon(null);
        runButton.addClassName("simple-retirement-run-button");
        runButton.addClickListener(event -> runProjection());
        staleResultButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_SMALL);
        // The stale-result notice offers the same plain recalculation as the main button, without
        // a return adjustment.
        staleResultButton.addClickListener(event -> runProjection());
        staleResultNotice.addClassName("simple-retirement-stale-result");
        // The status role and the polite live region let assistive technology announce the status
        // text after it changes.
        staleResultNotice.getElement().setAttribute("role", "status");
        calculationStatus.addClassName("simple-retirement-calculation-status");
        calculationStatus.getElement().setAttribute("aria-live", "polite");

        guidedTour.setSeenStorageKey(TOUR_SEEN_STORAGE_KEY);
    }

    /**
     * Binds all inputs to one shared input signal that also drives the command state.
     */
    private void configureInputBinding() {
        // The starting state has no persona, no portfolios and no scenario, a target age of 65,
        // inflation 0.0 and no manual age edit, so isReady() is false. refreshInitialData later
        // fills in the default scenario.
        projectionInput = new ValueSignal<>(new ProjectionInputState(null, Set.of(), null, DEFAULT_RETIREMENT_AGE, 0.0, false));
        // Each control is paired with a mapped view of the shared state and a handler. Every
        // handler writes back through projectionInput.update, so the signal holds the single
        // source of truth.
        bindValueState(personaSelect, projectionInput.map(ProjectionInputState::persona), this::setPersona);
        // The show-all checkbox has its own signal because it changes which portfolios are
        // offered, not the input state. The handler rebuilds the choices and keeps the selected
        // portfolios that are still visible.
        bindValueState(showAllPortfolios, allPortfoliosVisible, value -> {
            allPortfoliosVisible.set(value);
            refreshPortfolioChoices(projectionInput.peek().portfolios());
        });
        bindValueState(portfolioSelect, projectionInput.map(ProjectionInputState::portfolios), this::setPortfolios);
        bindValueState(scenarioSelect, projectionInput.map(ProjectionInputState::scenario), this::setScenario);
        bindValueState(targetAgeField, projectionInput.map(ProjectionInputState::targetAge), this::setTargetAgeFromField);
        bindValueState(inflationRateField, projectionInput.map(ProjectionInputState::inflationRate), this::setInflationRateFromField);
        // Computed signals re-evaluate when either the input state or the loader state changes, so
        // the run button is enabled only for complete inputs and while no calculation is running.
        runButton.bindEnabled(Signal.computed(() -> projectionInput.get().isReady()
            && !projectionLoader.stateSignal().get().isLoading()));
        // Editing asset classes needs at least one selected portfolio and is blocked while a
        // calculation runs.
        assetClassButton.bindEnabled(Signal.computed(() -> !projectionInput.get().portfolios().isEmpty()
            && !projectionLoader.stateSignal().get().isLoading()));
        // Reading projectionInput.get() subscribes the effect to every state change. The initial
        // run is skipped so construction schedules nothing, and later changes only schedule
        // deferred handling.
        Signal.effect(this, context -> {
            projectionInput.get();
            if (!context.isInitialRun()) {
                scheduleInputUpdate();
            }
        });
    }

    /**
     * Personas are compared by id, so reloaded instances of the same persona do not reset the
     * show-all option. The bounds are updated before the state so normalizeTargetAge clamps
     * against the new minimum. For example, a persona aged 70 with no manual age edit gets minimum
     * 71, and the default 65 is raised to 71. A manually edited age is kept but re-clamped.
     */
    private void setPersona(Persona persona) {
        Persona previous = projectionInput.peek().persona();
        if (!Objects.equals(previous == null ? null : previous.getId(), persona == null ? null : persona.getId())) {
            allPortfoliosVisible.set(false);
        }
        updateTargetAgeBounds(persona);
        projectionInput.update(current -> {
            Integer targetAge = current.targetAgeManuallyEdited()
                ? normalizeTargetAge(current.targetAge())
                : normalizeTargetAge(retirementAge(persona));
            return current.withPersona(persona, targetAge);
        });
        // The visible portfolios depend on the persona, so the choices are rebuilt and the
        // selection is narrowed to portfolios that remain visible.
        refreshPortfolioChoices(projectionInput.peek().portfolios());
    }

    private List<Portfolio> visiblePortfolios() {
        // Which portfolios qualify is decided by ProjectionPortfolioSelection from the full list,
        // the current persona and the show-all flag.
        return ProjectionPortfolioSelection.visible(portfolios, projectionInput.peek().persona(), allPortfoliosVisible.peek());
    }

    /**
     * The selection is matched by id, not by instance, so it survives a new item list made of
     * freshly loaded Portfolio objects. The set passed to setPortfolios holds the instances from
     * the new visible list.
     */
    private void refreshPortfolioChoices(Set<Portfolio> selected) {
        Set<Long> ids = selected.stream().map(Portfolio::getId).collect(Collectors.toSet());
        List<Portfolio> visible = visiblePortfolios();
        portfolioSelect.setItems(visible);
        setPortfolios(visible.stream().filter(value -> ids.contains(value.getId())).collect(Collectors.toSet()));
    }

    /**
     * Any portfolio that is not currently visible is dropped. This keeps portfolios from another
     * persona out of the request.
     */
    private void setPortfolios(Set<Portfolio> portfolios) {
        Set<Long> visibleIds = visiblePortfolios().stream().map(Portfolio::getId).collect(Collectors.toSet());
        Set<Portfolio> retained = portfolios.stream()
            .filter(value -> visibleIds.contains(value.getId()))
            .collect(Collectors.toSet());
        projectionInput.update(current -> current.withPortfolios(retained));
    }

    /**
     * Choosing a scenario resets the inflation rate to that scenario's global rate, clamped, and
     * overwrites any manual inflation edit. A null scenario or rate gives 0.0.
     */
    private void setScenario(Scenario scenario) {
        projectionInput.update(current -> current.withScenario(scenario, inflationRateForScenario(scenario)));
    }

    /**
     * The manual flag makes later persona switches keep this age instead of the persona's
     * retirement age.
     */
    private void setTargetAgeFromField(Integer targetAge) {
        projectionInput.update(current -> current.withManualTargetAge(normalizeTargetAge(targetAge)));
    }

    /**
     * A cleared field counts as 0.0, and values are clamped, so typing 20 stores 15.0.
     * inflationRate therefore stays non-null on this path.
     */
    private void setInflationRateFromField(Double inflationRate) {
        Double normalized = normalizeInflationRate(inflationRate != null ? inflationRate : 0.0);
        projectionInput.update(current -> current.withInflationRate(normalized));
    }

    /**
     * Defers input handling until before the next client response; the flag prevents duplicate scheduling
     * and the state comparison skips handling when nothing actually changed.
     */
    private void scheduleInputUpdate() {
        // compareAndSet lets only the first change in a round trip queue a callback. Later changes
        // in the same round trip are picked up by that one callback.
        if (!inputUpdateScheduled.compareAndSet(false, true)) {
            return;
        }
        // The flag is cleared before handling, so changes made during handleInputChanged can
        // schedule again. Without an attached UI the flag is reset at once and nothing is handled.
        // The equality check skips work when the record equals the last handled state.
        getUI().ifPresentOrElse(ui -> ui.beforeClientResponse(this, context -> {
            inputUpdateScheduled.set(false);
            if (!Objects.equals(lastAppliedInput, projectionInput.peek())) {
                handleInputChanged();
            }
        }), () -> inputUpdateScheduled.set(false));
    }

    /**
     * The order of the children fixes the page layout: header, controls, result area above the
     * basis panel, then the tour host and a spacer.
     */
    private void buildLayout() {
        setPadding(false);
        setSpacing(false);
        add(header(), controlDeck(), resultPanel, calculationBasisPanel, guidedTour, bottomSpacer);
        calculationBasisPanel.setWidthFull();
        resultPanel.setWidthFull();
        bottomSpacer.setWidthFull();
        calculationBasisPanel.addClassName("simple-retirement-basis-panel");
        resultPanel.addClassNames("flow-workbench-section", "finance-workbench-section",
            "simple-retirement-result-panel");
        bottomSpacer.addClassName("simple-retirement-bottom-spacer");
        // The result area starts with the empty placeholder. projectionInput does not exist yet at
        // this point, and showEmptyResult does not need it.
        showEmptyResult();
    }

    private Component header() {
        // The clear button is placed in the page header rather than in the control deck.
        pageHeader = new WorkbenchPageHeader(clearButton, false);
        pageHeader.addClassName("finance-workbench-hero");
        pageHeader.setText(text("header"), text("subtitle"));
        FinanceHeaderIllustration.addTo(pageHeader, "retirement-projection", i18n("hero.introduction"));
        GuidedTour.anchor(pageHeader, TOUR_HEADER);
        return pageHeader;
    }

    private Component controlDeck() {
        Paragraph copy = new Paragraph();
        i18n("filter.copy").bindText(copy);
        copy.addClassName("simple-retirement-selection-copy");

        H3 startingPointTitle = new H3();
        i18n("inputs.starting-point").bindText(startingPointTitle);
        startingPointTitle.addClassName("simple-retirement-input-group-title");

        // The anchor ids let tour steps point at these rows. GuidedTour.anchor returns the
        // component it was given, hence the casts.
        HorizontalLayout personRow = (HorizontalLayout) GuidedTour.anchor(
            row(personaSelect), TOUR_PERSON_AGE);
        HorizontalLayout portfolioRow = row(portfolioSelect, assetClassButton);
        portfolioRow.addClassName("simple-retirement-portfolio-row");
        GuidedTour.anchor(portfolioRow, TOUR_PORTFOLIOS);
        GuidedTour.anchor(assetClassButton, TOUR_ASSET_CLASSES);
        Div startingPointGrid = new Div(personRow, portfolioRow);
        startingPointGrid.addClassName("simple-retirement-starting-point-grid");

        H3 assumptionsTitle = new H3();
        i18n("inputs.assumptions").bindText(assumptionsTitle);
        assumptionsTitle.addClassName("simple-retirement-input-group-title");
        HorizontalLayout scenarioRow = row(scenarioSelect, targetAgeField);
        scenarioRow.addClassName("simple-retirement-assumption-row");
        HorizontalLayout advancedAssumptionRow = row(inflationRateField);
        advancedAssumptionRow.addClassName("simple-retirement-advanced-assumption-row");
        Span advancedSummary = new Span();
        i18n("inputs.advanced").bindText(advancedSummary);
        // Inflation sits in a collapsed disclosure of its own. focusInflationRate has to open it
        // before focusing the field.
        advancedAssumptions = new Details(advancedSummary, advancedAssumptionRow);
        advancedAssumptions.addClassNames("simple-retirement-advanced-assumptions", "flow-disclosure-contained");
        advancedAssumptions.setOpened(false);
        Div assumptionStack = (Div) GuidedTour.anchor(
            new Div(scenarioRow, advancedAssumptions), TOUR_SCENARIO_INFLATION);
        assumptionStack.addClassName("simple-retirement-assumption-stack");
        selectionSummary.addClassName("simple-retirement-selection-summary");
        Div commandSummary = new Div(selectionSummary, calculationStatus);
        commandSummary.addClassName("simple-retirement-command-summary");
        HorizontalLayout commandRow = new HorizontalLayout(commandSummary, runButton);
        commandRow.setWidthFull();
        commandRow.setPadding(false);
        commandRow.setAlignItems(FlexComponent.Alignment.CENTER);
        commandRow.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
        commandRow.addClassName("simple-retirement-command-row");
        GuidedTour.anchor(commandRow, TOUR_COMMAND);
        // The order of the filter bar matches the tour order: starting point, show-all and
        // ownership hint, assumptions, then the command row.
        VerticalLayout filterBar = new VerticalLayout(
            startingPointTitle,
            startingPointGrid,
            showAllPortfolios,
            portfolioOwnershipHint,
            assumptionsTitle,
            assumptionStack,
            commandRow);
        filterBar.addClassName("filter-bar");
        filterBar.setPadding(false);
        filterBar.setSpacing(false);
        filterBar.setWidthFull();
        WorkbenchSupportingSection deck = new WorkbenchSupportingSection(copy, filterBar);
        deck.bindTitle(i18n("filter.eyebrow"));
        deck.addClassNames("flow-workbench-control-deck", "finance-workbench-control-deck",
            "simple-retirement-control-deck");
        return deck;
    }

    private HorizontalLayout row(Component... components) {
        HorizontalLayout row = new HorizontalLayout(components);
        row.addClassName("filter-bar-row");
        row.setWidthFull();
        row.setPadding(false);
        row.setAlignItems(FlexComponent.Alignment.START);
        return row;
    }

    /**
     * Loads every list once at construction. Portfolio values are looked up for the loaded
     * portfolios only and are reloaded after an allocation change.
     */
    private void refreshInitialData() {
        personas = service.loadPersonas();
        portfolios = service.loadPortfolios();
        portfolioValuesById = service.loadLatestPortfolioValuesById(portfolios);
        scenarios = service.loadScenarios();
        Scenario defaultScenario = service.defaultScenario(scenarios);
        // When no scenarios are stored but the service still offers a default, the combo box gets
        // a one-item list so the default can be displayed.
        if (scenarios.isEmpty() && defaultScenario != null) {
            scenarios = List.of(defaultScenario);
        }

        personaSelect.setItems(personas);
        refreshPortfolioChoices(projectionInput.peek().portfolios());
        scenarioSelect.setItems(scenarios);
        // setScenario also sets the scenario's inflation rate, so the initial inflation value
        // comes from the default scenario.
        setScenario(defaultScenario);
    }

    /**
     * Runs on every updateState as well as on translation, so labels always follow the current
     * locale. The run button reads "run.again" once a result is shown.
     */
    private void translateControls() {
        personaSelect.setLabel(text("persona"));
        portfolioSelect.setLabel(text("portfolios"));
        showAllPortfolios.setLabel(text("portfolios.show-all"));
        portfolioOwnershipHint.setText(text("portfolios.ownership-hint"));
        portfolioOwnershipHint.addClassName("simple-retirement-portfolio-ownership-hint");
        scenarioSelect.setLabel(text("scenario"));
        scenarioSelect.setHelperText(text("scenario.help"));
        targetAgeField.setLabel(text("target-age"));
        inflationRateField.setLabel(text("inflation-rate"));
        clearButton.setText(text("clear"));
        clearButton.setTooltipText(text("clear"));
        clearButton.setAriaLabel(text("clear"));
        runButton.setText(text(resultRendered.peek() ? "run.again" : "run"));
        staleResultButton.setText(text("status.stale.action"));
    }

    /**
     * Rebuilding the result and basis panels would collapse their disclosures, so their open
     * states are recorded by key first and restored afterwards. The basis is redrawn from
     * displayedBasis without a new preview call.
     */
    @Override
    protected void translateView() {
        if (pageHeader == null || projectionInput == null) {
            return;
        }
        // Only Details created through detailsPanel carry the key attribute, so
        // advancedAssumptions is not included.
        Map<String, Boolean> disclosureStates = disclosures(this)
            .filter(details -> details.getElement().hasAttribute(DISCLOSURE_KEY_ATTRIBUTE))
            .collect(Collectors.toMap(
                details -> details.getElement().getAttribute(DISCLOSURE_KEY_ATTRIBUTE),
                Details::isOpened));
        pageHeader.setText(text("header"), text("subtitle"));
        translateControls();
        if (resultRendered.peek()) {
            renderResultContent(displayedResult);
        } else {
            showEmptyResult();
        }
        calculationBasisPanel.removeAll();
        // Without ready inputs the basis panel stays empty, which matches renderCalculationBasis.
        if (isReady()) {
            if (displayedBasis != null) {
                calculationBasisPanel.add(basisPanel(displayedBasis, false));
            } else {
                calculationBasisPanel.add(emptyState(VaadinIcon.INFO_CIRCLE,
                    text("basis.unavailable.title"), text("basis.unavailable.copy")));
            }
        }
        renderSelectionSummary();
        renderCalculationStatus();
        renderPortfolioConfigurationFeedback(displayedBasis);
        configureTourMenu();
        // Details without a recorded key, such as newly created ones, keep the state detailsPanel
        // gave them.
        disclosures(this).forEach(details -> {
            Boolean opened = disclosureStates.get(details.getElement().getAttribute(DISCLOSURE_KEY_ATTRIBUTE));
            if (opened != null) {
                details.setOpened(opened);
            }
        });
    }

    /**
     * A depth-first walk that yields every Details in the subtree, including nested ones such as
     * the technical details inside the combined basis panel.
     */
    private Stream<Details> disclosures(Component component) {
        Stream<Details> current = component instanceof Details details ? Stream.of(details) : Stream.empty();
        return Stream.concat(current, component.getChildren().flatMap(this::disclosures));
    }

    /**
     * The common refresh after a state change. renderCalculationBasis calls service.preview
     * whenever the inputs are ready, so every handled input change triggers a preview request.
     */
    private void updateState() {
        translateControls();
        renderSelectionSummary();
        renderCalculationStatus();
        renderCalculationBasis();
        configureTourMenu();

        // This puts the placeholder back only when the result area is empty. A stale result stays
        // visible.
        if (!isReady() && resultPanel.getComponentCount() == 0) {
            showEmptyResult();
        }
    }

    /**
     * Status derivation, for example: with ready inputs and a rendered result, equal
     * lastCalculatedInput and input give CALCULATED. Changing the age gives STALE, and changing it
     * back gives CALCULATED again, because record equality compares every component.
     */
    private void handleInputChanged() {
        ProjectionInputState input = projectionInput.peek();
        /* A persona switch discards the displayed result; other input changes only mark it as stale. */
        if (lastAppliedInput != null && !Objects.equals(lastAppliedInput.persona(), input.persona())) {
            resultRendered.set(false);
            displayedResult = null;
            displayedBasis = null;
            lastCalculatedInput = null;
            lastExpectedReturnAdjustment = null;
            showEmptyResult();
        }
        // Recording the handled state lets the deferred callback skip the next pass when nothing
        // has changed since.
        lastAppliedInput = input;
        projectionStatus = !input.isReady()
            ? ProjectionStatus.INCOMPLETE
            : resultRendered.peek()
                ? Objects.equals(lastCalculatedInput, input) ? ProjectionStatus.CALCULATED : ProjectionStatus.STALE
                : ProjectionStatus.READY;
        updateState();
    }

    /**
     * Maps the status to a text key, a badge variant and modifier classes. The stale notice is
     * rebuilt on every call so its text follows the current locale.
     */
    private void renderCalculationStatus() {
        String key = switch (projectionStatus) {
            case INCOMPLETE -> incompleteStatusKey();
            case READY -> "status.ready";
            // A calculated result from the lower-return variant gets its own text so it is not
            // taken for the baseline.
            case CALCULATED -> lastExpectedReturnAdjustment != null
                ? "status.calculated.return-variant"
                : "status.calculated";
            case STALE -> "status.stale";
            case LOADING -> "status.loading";
            case FAILED -> "status.failed";
        };
        calculationStatus.setText(text(key));
        calculationStatus.setSemanticVariant(switch (projectionStatus) {
            case STALE -> BadgeVariant.WARNING;
            case FAILED -> BadgeVariant.ERROR;
            default -> BadgeVariant.CONTRAST;
        });
        calculationStatus.getElement().getClassList().set(
            "simple-retirement-calculation-status--incomplete", projectionStatus == ProjectionStatus.INCOMPLETE);
        calculationStatus.getElement().getClassList().set(
            "simple-retirement-calculation-status--stale", projectionStatus == ProjectionStatus.STALE);
        calculationStatus.getElement().getClassList().set(
            "simple-retirement-calculation-status--error", projectionStatus == ProjectionStatus.FAILED);
        staleResultNotice.setVisible(projectionStatus == ProjectionStatus.STALE);
        staleResultNotice.removeAll();
        staleResultNotice.add(VaadinIcon.WARNING.create(), new Span(text("status.stale.result")), staleResultButton);
    }

    private boolean isReady() {
        return projectionInput.peek().isReady();
    }

    /**
     * The checks run from the broadest gap to the narrowest. For example, a persona with no
     * portfolios gives "status.choose-portfolios". The final key is reached only when persona,
     * portfolios and scenario are set, so the target age must be the missing piece.
     */
    private String incompleteStatusKey() {
        ProjectionInputState input = projectionInput.peek();
        if (input.persona() == null && input.portfolios().isEmpty()) {
            return "status.choose-person-and-portfolios";
        }
        if (input.persona() == null) {
            return "status.choose-person";
        }
        if (input.portfolios().isEmpty()) {
            return "status.choose-portfolios";
        }
        if (input.scenario() == null) {
            return "status.choose-scenario";
        }
        return "status.choose-age";
    }

    /**
     * Builds "persona · current age · portfolio count · target age" from whatever is set. The
     * target age is added only when at least one other value exists, and the summary is hidden
     * when nothing is selected.
     */
    private void renderSelectionSummary() {
        ProjectionInputState input = projectionInput.peek();
        List<String> values = new ArrayList<>();
        if (input.persona() != null) {
            values.add(personaLabel(input.persona()));
            if (input.persona().getBirthDate() != null) {
                values.add(currentAgeSummary());
            }
        }
        if (!input.portfolios().isEmpty()) {
            int count = input.portfolios().size();
            // Placeholders are filled with plain string replacement. For example, a count of 3
            // with the plural template replaces "{0}" by "3".
            values.add(text(count == 1 ? "summary.portfolio-count.one" : "summary.portfolio-count")
                .replace("{0}", String.valueOf(count)));
        }
        if (!values.isEmpty() && input.targetAge() != null) {
            values.add(text("summary.target-age").replace("{0}", String.valueOf(input.targetAge())));
        }
        selectionSummary.setText(String.join(" \u00b7 ", values));
        selectionSummary.setVisible(!values.isEmpty());
    }

    private String currentAgeSummary() {
        Persona persona = projectionInput.peek().persona();
        if (persona == null || persona.getBirthDate() == null) {
            return text("summary.no-current-age");
        }
        return text("summary.current-age").replace("{0}", String.valueOf(currentAge(persona)));
    }

    /**
     * Counts full years only through Period.between, so a birth date one day short of its 35th
     * anniversary gives 34. Returns 0 without a persona or birth date.
     */
    private int currentAge(Persona persona) {
        return persona == null || persona.getBirthDate() == null
            ? 0
            : Period.between(persona.getBirthDate(), LocalDate.now()).getYears();
    }

    /**
     * The earliest allowed target age is the year after the current age, capped at 100. For
     * example, age 40 gives 41 and age 100 gives 100.
     */
    private void updateTargetAgeBounds(Persona persona) {
        int minTargetAge = persona == null || persona.getBirthDate() == null
            ? MIN_TARGET_AGE_FALLBACK
            : Math.min(MAX_TARGET_AGE, currentAge(persona) + 1);
        targetAgeField.setMin(minTargetAge);
    }

    /**
     * Clamps into [current field minimum, 100]. With minimum 41, a value of 30 becomes 41 and 120
     * becomes 100. Null stays null, which leaves the input not ready.
     */
    private Integer normalizeTargetAge(Integer value) {
        if (value == null) {
            return null;
        }
        return Math.max(targetAgeField.getMin(), Math.min(MAX_TARGET_AGE, value));
    }

    /**
     * Clamps into [-5.0, 15.0]. Null passes through unchanged.
     */
    private Double normalizeInflationRate(Double value) {
        if (value == null) {
            return null;
        }
        return Math.max(MIN_INFLATION_RATE, Math.min(MAX_INFLATION_RATE, value));
    }

    /**
     * The baseline run, without a return adjustment.
     */
    private void runProjection() {
        runProjection(null);
    }

    /**
     * Ignored while a run is in progress or the inputs are incomplete. The request and the input
     * state are taken together, so the result can later be compared with the inputs it was
     * computed from.
     */
    private void runProjection(BigDecimal expectedReturnAdjustment) {
        if (projectionLoader.isLoading() || !isReady()) {
            return;
        }
        SimpleRetirementProjectionRequest request = requestFromSelection(expectedReturnAdjustment);
        ProjectionInputState input = projectionInput.peek();
        UI ui = UI.getCurrent();
        // UI.getCurrent() is null when this is called outside a UI request thread.
        if (ui == null) {
            /* Without a current UI there is nothing to poll, so the projection runs directly. */
            runProjectionSynchronously(request, input, expectedReturnAdjustment);
            return;
        }
        // The pending fields record which inputs and adjustment this run belongs to, so
        // renderResult can decide between CALCULATED and STALE.
        pendingProjectionInput = input;
        pendingExpectedReturnAdjustment = expectedReturnAdjustment;
        projectionStatus = ProjectionStatus.LOADING;
        // The LOADING status is rendered before the busy dialog opens. The loader's state signal
        // then disables the run and variant buttons.
        updateState();
        activeProjectionDialog = BusyDialog.open(text("busy.title"), text("busy.message"));
        // The request object is built on the UI thread before submission, so edits made while the
        // task runs do not change what is calculated.
        projectionLoader.start(ui, () -> service.run(request));
    }

    /**
     * Runs the projection on the calling thread and shares the success/failure presentation
     * of the asynchronous path.
     */
    private void runProjectionSynchronously(SimpleRetirementProjectionRequest request, ProjectionInputState input,
                                            BigDecimal expectedReturnAdjustment) {
        // The same bookkeeping as the asynchronous path, so renderResult and markProjectionFailed
        // behave the same in both paths.
        pendingProjectionInput = input;
        pendingExpectedReturnAdjustment = expectedReturnAdjustment;
        projectionStatus = ProjectionStatus.LOADING;
        updateState();
        try {
            renderResult(service.run(request));
        } catch (RuntimeException ex) {
            // DemoAccess decides whether this exception propagates before any failure notification
            // is shown.
            DemoAccess.rethrowIfDenied(ex);
            markProjectionFailed();
            showError(SimulationErrorSupport.message(this, ex, text("notification.failed")));
        }
    }

    /**
     * The dialog is closed and the state redrawn first. On SUCCESS, renderResult then replaces the
     * LOADING status. On FAILURE, markProjectionFailed sets FAILED and shows a notification whose
     * text comes from SimulationErrorSupport.
     */
    private void applyProjectionLoadState(PollingAsyncLoader.LoadState<SimpleRetirementProjectionResult> loadState) {
        closeProjectionDialog();
        updateState();
        switch (loadState.status()) {
            case SUCCESS -> renderResult(loadState.result());
            case FAILURE -> {
                markProjectionFailed();
                showError(SimulationErrorSupport.message(this, loadState.error(), text("notification.failed")));
            }
            default -> {
                /* Other statuses leave the result area unchanged. */
            }
        }
    }

    /**
     * Clears the captured submission state and marks the calculation as failed.
     */
    private void markProjectionFailed() {
        // Clearing the pending fields means a later renderResult without a new submission falls
        // back to the current input state.
        pendingProjectionInput = null;
        pendingExpectedReturnAdjustment = null;
        projectionStatus = ProjectionStatus.FAILED;
        updateState();
    }

    /**
     * Nulling the field after close keeps a second call harmless.
     */
    private void closeProjectionDialog() {
        if (activeProjectionDialog != null) {
            activeProjectionDialog.close();
            activeProjectionDialog = null;
        }
    }

    /**
     * Cancelling the loader stops a finished run from being rendered into a detached view, and the
     * busy dialog is not left open.
     */
    @Override
    protected void onDetach(DetachEvent detachEvent) {
        projectionLoader.cancel();
        closeProjectionDialog();
        super.onDetach(detachEvent);
    }

    /**
     * The preview request, built without a return adjustment.
     */
    private SimpleRetirementProjectionRequest requestFromSelection() {
        return requestFromSelection(null);
    }

    /**
     * The caller must have checked isReady(), because input.persona().getId() fails on a null
     * persona. Portfolio ids follow the iteration order of the immutable set, which is
     * unspecified.
     */
    private SimpleRetirementProjectionRequest requestFromSelection(BigDecimal expectedReturnAdjustment) {
        ProjectionInputState input = projectionInput.peek();
        return new SimpleRetirementProjectionRequest(
            input.persona().getId(),
            persistentScenarioId(input.scenario()),
            input.portfolios().stream().map(Portfolio::getId).toList(),
            input.targetAge(),
            inflationRateOverride(),
            expectedReturnAdjustment
        );
    }

    /**
     * Converts the percent value to a BigDecimal with four decimals. For example, 2.5 becomes
     * 2.5000. BigDecimal.valueOf goes through Double.toString, so 0.1 becomes 0.1000 and not a
     * long binary expansion.
     */
    private BigDecimal inflationRateOverride() {
        Double value = projectionInput.peek().inflationRate();
        return value != null
            ? BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP)
            : null;
    }

    /**
     * Only positive ids are sent. A scenario with a null, zero or negative id is sent as null.
     */
    private Long persistentScenarioId(Scenario scenario) {
        return scenario != null && scenario.getId() != null && scenario.getId() > 0 ? scenario.getId() : null;
    }

    /**
     * The IllegalArgumentException clause must come before the RuntimeException clause because it
     * is a subclass. Its message is shown as is, while other failures get the generic copy after
     * the DemoAccess check.
     */
    private void renderCalculationBasis() {
        /* Rebuilds only the basis panel; the result area is left untouched. */
        calculationBasisPanel.removeAll();
        if (!isReady()) {
            displayedBasis = null;
            renderPortfolioConfigurationFeedback(null);
            return;
        }
        // The basis anchor is set before the preview call, so the tour can still reach the panel
        // when it shows the unavailable state.
        GuidedTour.anchor(calculationBasisPanel, TOUR_BASIS);
        try {
            SimpleRetirementProjectionResult.PreviewMetadata metadata = service.preview(requestFromSelection());
            displayedBasis = metadata;
            renderPortfolioConfigurationFeedback(metadata);
            calculationBasisPanel.add(basisPanel(metadata, false));
        } catch (IllegalArgumentException ex) {
            displayedBasis = null;
            renderPortfolioConfigurationFeedback(null);
            calculationBasisPanel.add(emptyState(VaadinIcon.INFO_CIRCLE,
                text("basis.unavailable.title"), ex.getMessage()));
        } catch (RuntimeException ex) {
            DemoAccess.rethrowIfDenied(ex);
            displayedBasis = null;
            renderPortfolioConfigurationFeedback(null);
            calculationBasisPanel.add(emptyState(VaadinIcon.INFO_CIRCLE,
                text("basis.unavailable.title"), text("basis.unavailable.copy")));
        }
    }

    /**
     * Every caller here passes false, so the combined basis disclosure starts collapsed.
     * translateView later restores the state the user chose.
     */
    private Component basisPanel(SimpleRetirementProjectionResult.PreviewMetadata metadata, boolean detailsOpened) {
        Div panel = new Div();
        panel.addClassNames("flow-workbench-section", "flow-workbench-data-shell", "finance-workbench-data-shell",
            "simple-retirement-basis-card");

        // Both figures come from the presenter and feed the portfolios fact and the overview
        // header.
        BigDecimal totalStartValue = totalStartValue(metadata);
        long selectedPortfolioCount = selectedPortfolioCount(metadata);
        Div facts = new Div();
        facts.add(
            detailItem(text("basis.person"), personBasis(metadata)),
            detailItem(text("details.period"), periodLabel(metadata.simulationStart(), metadata.targetYear())),
            detailItem(text("target-age"), String.valueOf(metadata.targetAge())),
            detailItem(text("details.scenario"), metadata.scenarioName()),
            detailItem(text("details.base-currency"), baseCurrency(metadata).name()),
            detailItem(text("details.inflation"), formatPercent(metadata.inflationRate())));
        // With zero inflation the real and nominal values are the same, so the value-mode row is
        // left out.
        if (!isZeroInflation(metadata)) {
            facts.add(detailItem(text("details.value-mode"), metadata.inflationAdjustedOutput()
                ? text("details.value-mode.real") : text("details.value-mode.nominal")));
        }
        // The portfolios fact is built last with its sensitive flag set, because it contains a
        // total amount. "{0}" takes the count and "{1}" the formatted total start value.
        facts.add(
            detailItem(text("details.cash-interest"), formatPercent(metadata.cashInterestRate())),
            detailItem(text("details.debit-interest"), formatPercent(metadata.debitInterestRate())),
            detailItem(text("basis.portfolios"),
                text(selectedPortfolioCount == 1 ? "basis.portfolios.value.one" : "basis.portfolios.value")
                    .replace("{0}", String.valueOf(selectedPortfolioCount))
                    .replace("{1}", formatBaseCurrency(totalStartValue, metadata)),
                true));
        facts.addClassName("simple-retirement-detail-grid");

        Div content = new Div();
        content.addClassName("simple-retirement-basis-details-content");
        content.add(
            new Paragraph(text(isZeroInflation(metadata)
                ? "basis.copy.nominal"
                : "basis.copy")),
            basisSection(text("basis.details.title"), facts, basisInfoNotes(metadata)),
            basisSection(text("details.portfolios.title"), portfolioBasis(metadata)),
            basisSection(text("details.assets.title"), assetAssumptions(metadata)));
        Details technicalDetails = detailsPanel("basis.simple.technical", content, false);
        technicalDetails.addClassName("retirement-basis-technical");
        // The overview gets formatting callbacks and openPortfolioAllocationDialog, so its
        // controls can open the allocation editor for a portfolio id.
        RetirementProjectionBasisOverview overview = new RetirementProjectionBasisOverview(metadata,
            formatBaseCurrency(totalStartValue, metadata), weightedEffectiveReturn(metadata), this::text,
            this::formatPercent, this::openPortfolioAllocationDialog);
        Div explanation = new Div(new Paragraph(text("basis.simple.copy")), overview, technicalDetails);
        explanation.addClassName("retirement-basis-explanation");
        Details combinedDetails = detailsPanel("basis.combined.title", explanation, detailsOpened);
        combinedDetails.addClassName("simple-retirement-basis-combined-details");

        panel.add(combinedDetails);
        return panel;
    }

    /**
     * A result computed for a persona that is no longer selected is dropped, and
     * handleInputChanged recomputes the status for the current inputs. For example, if the age
     * changes from 65 to 67 during loading, the result is shown as STALE with its notice.
     */
    private void renderResult(SimpleRetirementProjectionResult projectionResult) {
        if (pendingProjectionInput != null
            && !Objects.equals(pendingProjectionInput.persona(), projectionInput.peek().persona())) {
            pendingProjectionInput = null;
            pendingExpectedReturnAdjustment = null;
            handleInputChanged();
            return;
        }
        // renderResultContent and the tour read this flag, so it is set before they run.
        resultRendered.set(true);
        lastCalculatedInput = pendingProjectionInput != null ? pendingProjectionInput : projectionInput.peek();
        lastExpectedReturnAdjustment = pendingExpectedReturnAdjustment;
        pendingProjectionInput = null;
        pendingExpectedReturnAdjustment = null;
        projectionStatus = Objects.equals(lastCalculatedInput, projectionInput.peek())
            ? ProjectionStatus.CALCULATED : ProjectionStatus.STALE;
        displayedResult = projectionResult;
        displayedBasis = projectionResult != null ? projectionResult.metadata() : null;
        renderResultContent(projectionResult);
    }

    /** Rebuilds the result area from the given projection result. */
    private void renderResultContent(SimpleRetirementProjectionResult projectionResult) {
        resultPanel.removeAll();
        SimulationResult result = projectionResult != null ? projectionResult.simulationResult() : null;
        SimpleRetirementProjectionResult.PreviewMetadata metadata =
            projectionResult != null ? projectionResult.metadata() : null;
        List<SimulationSnapshot> snapshots = result != null && result.getSnapshots() != null
            ? result.getSnapshots() : List.of();
        BigDecimal startWealth = snapshots.isEmpty() ? BigDecimal.ZERO : snapshots.getFirst().getTotalNetWorth();
        BigDecimal endWealth = result != null ? result.getEndWealth() : BigDecimal.ZERO;
        // The nominal end value is derived by the presenter from the last snapshot. The detail
        // cards compare it with the real end value.
        BigDecimal endNominalWealth = nominalValue(endWealth, lastSnapshot(snapshots));
        BigDecimal taxes = result != null ? result.getTotalTaxes() : BigDecimal.ZERO;
        BigDecimal change = endWealth.subtract(startWealth);
        Currency baseCurrency = baseCurrency(metadata);

        RetirementProjectionResultHeader titleBlock = new RetirementProjectionResultHeader(
            text("result.eyebrow"), text("result.title"),
            text(isZeroInflation(metadata) ? "result.copy.nominal" : "result.copy"));
        titleBlock.addClassName("simple-retirement-result-title");
        // The eyebrow text is created but hidden in this layout.
        titleBlock.eyebrow().setVisible(false);
        Component answer = answerCard(startWealth, endWealth, metadata);
        GuidedTour.anchor(answer, TOUR_RESULT);
        Component resultDrivers = resultDrivers(endWealth, endNominalWealth, lastSnapshot(snapshots), metadata);
        Component qualityLine = resultQualityLine(metadata, startWealth, endWealth);
        Component chartComponent = chart(snapshots, metadata, false);
        GuidedTour.anchor(chartComponent, TOUR_CHART);
        Div resultContent = new Div();
        resultContent.addClassName("simple-retirement-result-content");
        // staleResultNotice is moved into each new result area. Its visibility is set again by
        // renderCalculationStatus below.
        resultContent.add(staleResultNotice, answer, qualityLine, chartComponent);
        resultPanel.add(titleBlock, resultContent);
        // The result's metadata replaces the preview in the basis panel, so the basis shown always
        // matches the displayed result.
        if (metadata != null) {
            GuidedTour.anchor(calculationBasisPanel, TOUR_BASIS);
            calculationBasisPanel.removeAll();
            calculationBasisPanel.add(basisPanel(metadata, false));
        }
        if (metadata != null) {
            Component details = resultDetails(resultDrivers, startWealth, endWealth, endNominalWealth, taxes,
                baseCurrency, snapshots, metadata, portfolioDevelopment(metadata));
            GuidedTour.anchor(details, TOUR_DETAILS);
            resultContent.add(details);
        }
        // Set directly because translateControls runs only on the next updateState.
        runButton.setText(text("run.again"));
        renderCalculationStatus();
        configureTourMenu();
    }

    /** Lists the next required or recommended action for the result. */
    private Component resultQualityLine(SimpleRetirementProjectionResult.PreviewMetadata metadata,
                                        BigDecimal startWealth, BigDecimal endWealth) {
        if (metadata == null) {
            return new Div();
        }
        List<Component> tasks = new ArrayList<>();
        boolean missing = metadata.assetClassWarnings() != null && !metadata.assetClassWarnings().isEmpty();
        if (missing) {
            // The edit action goes to the first warned portfolio that has an id. Without one it
            // falls back to the selected-portfolio chooser.
            Long portfolioId = metadata.assetClassWarnings().stream()
                .map(SimpleRetirementProjectionResult.PortfolioAssetClassWarning::portfolioId)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
            tasks.add(resultTask("missing", VaadinIcon.PIE_CHART, text("result.tasks.data"),
                text(metadata.assetClassWarnings().size() == 1
                    ? "result.quality.missing-assets.one" : "result.quality.missing-assets.many")
                    .replace("{0}", String.valueOf(metadata.assetClassWarnings().size())),
                text("asset-class-warning.edit"),
                () -> {
                    if (portfolioId != null) {
                        openPortfolioAllocationDialog(portfolioId);
                    } else {
                        openSelectedPortfolioAllocationDialog();
                    }
                }));
        }
        // For example, end wealth 0 with no warnings gives the critical depletion task, whose
        // action focuses the target-age field.
        if (!missing && endWealth.signum() <= 0) {
            tasks.add(resultTask("critical", VaadinIcon.WARNING, text("result.tasks.depleted"),
                text("result.tasks.depleted.copy"), text("next.target-age.action"), targetAgeField::focus));
        } else if (!missing && endWealth.compareTo(startWealth) < 0) {
            tasks.add(resultTask("attention", VaadinIcon.LINE_CHART, text("result.tasks.compare"),
                text(isZeroInflation(metadata)
                    ? "result.tasks.compare.copy.nominal" : "result.tasks.compare.copy"),
                text("result.tasks.try"), () -> openDetails(resultVariantsDisclosure)));
        } else if (!missing && (cashShare(metadata).compareTo(BigDecimal.valueOf(50)) > 0
            || currencyCount(metadata) > 1)) {
            tasks.add(resultTask("attention", VaadinIcon.INFO_CIRCLE_O,
                text("result.tasks.review"), text("result.quality.review"),
                text("result.tasks.basis"), this::openCalculationBasis));
        }
        // The tour anchor and the warning class are applied only when a real task was found, so
        // the info fallback does not count as a notice.
        boolean attention = !tasks.isEmpty();
        if (!attention) {
            tasks.add(resultTask("info", VaadinIcon.CALENDAR,
                text("result.tasks.try"), text("result.tasks.try.copy"),
                text("result.tasks.try"), () -> openDetails(resultVariantsDisclosure)));
        }
        WorkbenchSupportingSection section = new WorkbenchSupportingSection(tasks.toArray(Component[]::new));
        section.useTaskLayout();
        section.bindTitle(i18n("result.tasks.title"));
        section.addClassNames("simple-retirement-result-confidence", "simple-retirement-next-steps-section",
            missing ? "simple-retirement-result-confidence--missing"
                : attention ? "simple-retirement-result-confidence--warning"
                : "simple-retirement-result-confidence--info");
        if (attention) {
            GuidedTour.anchor(section, TOUR_RESULT_QUALITY);
        }
        return section;
    }

    /**
     * The severity becomes a CSS modifier, such as "simple-retirement-next-task--critical".
     */
    private WorkbenchTaskHint resultTask(String severity, VaadinIcon icon, String title, String copy,
                                         String action, Runnable handler) {
        WorkbenchTaskHint task = new WorkbenchTaskHint(handler);
        task.setReferenceIcon(icon);
        task.setTask(title, copy, action);
        task.addClassNames("simple-retirement-next-task", "simple-retirement-next-task--" + severity);
        return task;
    }

    /** Opens and scrolls to the first disclosure of the calculation basis. */
    private void openCalculationBasis() {
        // Looks two levels deep: the basis panel holds the card Div, and the card holds the
        // combined Details, so that disclosure is the one opened.
        calculationBasisPanel.getChildren()
            .flatMap(Component::getChildren)
            .filter(Details.class::isInstance)
            .map(Details.class::cast)
            .findFirst()
            .ifPresent(this::openDetails);
    }

    /** Shows the tax figure only when the result contains taxes. */
    private Component resultKeyFigures(BigDecimal taxes, Currency currency) {
        Div figures = new Div();
        figures.addClassNames(
            "simple-retirement-key-figures", "simple-retirement-understanding-cards");
        if (taxes != null && taxes.signum() > 0) {
            figures.add(explanationCard(VaadinIcon.WALLET, text("metric.taxes"),
                FormatUtil.formatCurrency(taxes, currency), text("understanding.taxes.copy"), true));
        }
        // The container is hidden when no tax card was added.
        figures.setVisible(figures.getChildren().findAny().isPresent());
        return figures;
    }

    /**
     * Builds the collapsible detail stack. The real and nominal end values are compared side by
     * side only when they differ, and the variants disclosure is stored so tasks can open it.
     */
    private Component resultDetails(Component resultDrivers, BigDecimal startWealth, BigDecimal endWealth,
                                    BigDecimal endNominalWealth, BigDecimal taxes, Currency currency,
                                    List<SimulationSnapshot> snapshots, SimpleRetirementProjectionResult.PreviewMetadata metadata,
                                    Component portfolioDevelopment) {
        Div details = new Div();
        details.addClassName("simple-retirement-result-detail-stack");
        Div understanding = new Div();
        understanding.addClassName("simple-retirement-result-understanding");
        Div comparison = new Div();
        comparison.addClassName("simple-retirement-understanding-cards");
        Div explanation = new Div();
        explanation.addClassName("simple-retirement-explanation-detail");
        if (hasNominalDifference(endWealth, endNominalWealth)) {
            KpiCard nominal = explanationCard(VaadinIcon.WALLET, text("comparison.nominal"),
                FormatUtil.formatCurrency(endNominalWealth, currency),
                text("amounts.balance.copy"), true);
            nominal.addClassName("simple-retirement-answer-card--secondary");
            comparison.add(nominal,
                explanationCard(VaadinIcon.CART, text("understanding.today"),
                    FormatUtil.formatCurrency(endWealth, currency),
                    text("amounts.purchasing-power.copy"), true));
        } else {
            comparison.add(explanationCard(VaadinIcon.INFO_CIRCLE_O, text("understanding.display"),
                text(isZeroInflation(metadata) ? "understanding.display.nominal" : "understanding.today"),
                text(isZeroInflation(metadata) ? "understanding.display.nominal.copy" : "understanding.today.copy"),
                false));
        }
        understanding.add(comparison,
            resultDrivers,
            resultKeyFigures(taxes, currency));
        // Returns null when fewer than two portfolios can be ranked, and then nothing is added.
        Component highlights = portfolioDevelopmentHighlights(metadata.portfolioDevelopments());
        if (highlights != null) {
            understanding.add(highlights);
        }
        // An extra note explains why the nominal and real values are equal, with separate text
        // when both are zero.
        if (endNominalWealth.compareTo(endWealth) == 0) {
            understanding.add(new Paragraph(text(endWealth.signum() == 0
                ? "amounts.zero.copy" : "amounts.equal.copy")));
        }
        explanation.add(chart(snapshots, metadata, true));
        understanding.add(detailsPanel("amounts.notes",
            new Div(interpretation(startWealth, endWealth, metadata),
                resultReadingNoteContent(metadata)), false));
        // The variant buttons use live signal bindings, so their "from → to" texts follow later
        // form edits without a rebuild.
        Div variantsContent = new Div(new Paragraph(text("result.variants.action-copy")),
            visibleVariantQuestions(), manualAssumptionActions());
        variantsContent.addClassName("simple-retirement-variant-details-content");
        resultVariantsDisclosure = detailsPanel("result.variants.details.title", variantsContent, false);
        GuidedTour.anchor(resultVariantsDisclosure, TOUR_VARIANTS);
        details.add(
            detailsPanel("result.understanding.title", understanding, false),
            portfolioDevelopment,
            detailsPanel("understanding.more", explanation, false),
            resultVariantsDisclosure);
        return details;
    }

    /**
     * Three KPI cards (start, change, end) followed by the assessment card. The change percentage
     * comes from presenter.realChangePercentage. The value colour is secondary for zero change,
     * success for growth and error for a loss.
     */
    private Component answerCard(BigDecimal startWealth, BigDecimal endWealth,
                                 SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        Div cards = new Div();
        cards.addClassName("simple-retirement-answer-cards");
        Currency baseCurrency = baseCurrency(metadata);
        BigDecimal change = endWealth.subtract(startWealth);
        KpiCard start = new KpiCard(VaadinIcon.WALLET, text("result-summary.start"),
            FormatUtil.formatCurrency(startWealth, baseCurrency)).withQuietCompact()
            .withSensitive(true)
            .withSecondaryText(text("result.cards.start-context"));
        start.addClassName("simple-retirement-start-card");
        KpiCard development = new KpiCard(VaadinIcon.EXCHANGE,
            text(isZeroInflation(metadata) ? "metric.change" : "result-summary.change"),
            formatSignedCurrency(change, baseCurrency)).withQuietCompact()
            .withSensitive(true).withValueClassName("simple-retirement-change-value")
            .withValueClassName(change.signum() == 0 ? "text-secondary"
                : change.signum() > 0 ? "text-success" : "text-error")
            .withSecondaryText(text("result.cards.change-context")
                .replace("{0}", formatSignedPercent(realChangePercentage(startWealth, change))))
            .withSensitiveSecondary(true);
        development.addClassName("simple-retirement-change-card");
        // A negative change also puts the warning variant on the card, and end wealth at or below
        // zero marks the target card as critical.
        if (change.signum() < 0) {
            development.withVariant("warning");
        }
        KpiCard target = new KpiCard(VaadinIcon.CALENDAR, answerLabel(metadata),
            FormatUtil.formatCurrency(endWealth, baseCurrency))
            .withQuietCompact()
            .withSensitive(true)
            .withValueClassName("simple-retirement-primary-value")
            .withSecondaryText(text(isZeroInflation(metadata)
                ? "answer.value-mode.nominal" : "answer.value-mode"));
        target.addClassName("simple-retirement-target-card");
        if (endWealth.signum() <= 0) {
            target.withVariant("critical");
        }
        // The comparison layout is given a count of 3, matching the three cards added below.
        KpiComparisonLayout comparison = new KpiComparisonLayout(3);
        comparison.addClassName("simple-retirement-result-kpis");
        for (KpiCard card : List.of(start, development, target)) {
            card.addClassName("simple-retirement-result-metric");
        }
        comparison.add(start, development, target);
        Div outcome = new Div(comparison);
        outcome.addClassName("simple-retirement-outcome");
        outcome.add(resultAssessmentCard(startWealth, endWealth, metadata));
        cards.add(outcome);
        return cards;
    }

    /**
     * For example, start 100000, end 80000 and non-zero inflation give direction < 0, severity
     * "attention", title "assessment.decline" and a WARNING badge. End wealth at or below zero
     * overrides everything with "critical".
     */
    private Component resultAssessmentCard(BigDecimal startWealth, BigDecimal endWealth,
                                           SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        int direction = endWealth.compareTo(startWealth);
        boolean depleted = endWealth.signum() <= 0;
        String severity = depleted ? "critical" : direction < 0 ? "attention" : "info";
        String title = depleted
            ? "assessment.depleted"
            : direction == 0 ? "assessment.unchanged"
                : direction > 0 ? "assessment.growth"
                    : isZeroInflation(metadata) ? "assessment.decline.nominal" : "assessment.decline";
        WorkbenchStatusBadge status = new WorkbenchStatusBadge();
        status.setText(text(title));
        status.setSemanticVariant(depleted ? BadgeVariant.ERROR
            : direction < 0 ? BadgeVariant.WARNING : BadgeVariant.CONTRAST);
        Icon icon = (depleted ? VaadinIcon.WARNING : VaadinIcon.LINE_CHART).create();
        icon.getElement().setAttribute("aria-hidden", "true");
        Div copy = new Div(status, new Paragraph(resultAssessment(startWealth, endWealth, metadata)));
        Div card = new Div(icon, copy);
        card.addClassNames("simple-retirement-result-assessment", "simple-retirement-result-assessment--" + severity);
        if (depleted) {
            card.addClassName("simple-retirement-answer-status--warning");
        }
        card.getElement().setAttribute("role", "status");
        return card;
    }

    /**
     * "{0}" takes the target age. Without metadata a label with no age is used.
     */
    private String answerLabel(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        if (metadata == null) {
            return text("answer.label.no-age");
        }
        String key = isZeroInflation(metadata)
            ? "answer.label.nominal" : "answer.label";
        return text(key).replace("{0}", String.valueOf(metadata.targetAge()));
    }

    private Component visibleVariantQuestions() {
        Div actions = new Div();
        actions.addClassName("simple-retirement-variant-cards");
        // Inflation shows, for example, "2% → 3%", capped so 14.5 becomes 15, and is disabled at
        // 15. Age shows current → current + 5, capped so 97 becomes 100, and is disabled at 100.
        // The return variant needs only ready inputs.
        actions.add(
            variantQuestion(text("result.variants.inflation"), text("result.variants.inflation.copy"),
                VaadinIcon.LINE_CHART, display -> display.bindText(Signal.computed(() -> {
                    // projectionInput.get() inside the computed signal subscribes the text to
                    // every later inflation change.
                    Double value = projectionInput.get().inflationRate();
                    double current = value != null ? value : 0.0;
                    return formatPercent(BigDecimal.valueOf(current)) + " \u2192 "
                        + formatPercent(BigDecimal.valueOf(Math.min(MAX_INFLATION_RATE, current + 1.0)));
                })), Signal.computed(() -> projectionInput.get().inflationRate() == null
                    || projectionInput.get().inflationRate() < MAX_INFLATION_RATE),
                event -> runInflationVariant()),
            variantQuestion(text("result.variants.age"), text("result.variants.age.copy"),
                VaadinIcon.CALENDAR, display -> display.bindText(Signal.computed(() -> {
                    // A missing target age shows an en dash instead of a range.
                    Integer current = projectionInput.get().targetAge();
                    return current == null ? "\u2013"
                        : text("result.variants.age.change").replace("{0}", String.valueOf(current))
                            .replace("{1}", String.valueOf(Math.min(MAX_TARGET_AGE, current + 5)));
                })), Signal.computed(() -> projectionInput.get().targetAge() != null
                    && projectionInput.get().targetAge() < MAX_TARGET_AGE),
                event -> runTargetAgeVariant()),
            variantQuestion(text("result.variants.return"), text("result.variants.return.copy"),
                VaadinIcon.PIE_CHART, display -> i18n("result.variants.return.change").bindText(display),
                Signal.computed(() -> projectionInput.get().isReady()),
                event -> runLowerReturnVariant()));
        return actions;
    }

    /**
     * The card markup is appended straight to the button's element, so the whole card is one
     * clickable, focusable button. It is enabled only when the inputs are ready, no run is active
     * and the variant's own condition holds.
     */
    private Button variantQuestion(String label, String copy, VaadinIcon symbol,
                                   Consumer<Span> changeBinding, Signal<Boolean> available,
                                   ComponentEventListener<ClickEvent<Button>> listener) {
        Icon icon = symbol.create();
        icon.getElement().setAttribute("aria-hidden", "true");
        Span heading = new Span(icon, new Span(label));
        heading.addClassName("simple-retirement-variant-card-heading");
        Span value = new Span();
        changeBinding.accept(value);
        value.addClassName("simple-retirement-variant-card-value");
        Span description = new Span(copy);
        description.addClassName("simple-retirement-variant-card-copy");
        Icon actionIcon = VaadinIcon.ARROW_RIGHT.create();
        actionIcon.getElement().setAttribute("aria-hidden", "true");
        Span actionLabel = new Span(new Span(text("result.variants.calculate")), actionIcon);
        actionLabel.addClassName("simple-retirement-variant-card-action");
        Span content = new Span(heading, value, description, actionLabel);
        content.addClassName("simple-retirement-variant-card-content");
        Button button = new Button();
        button.getElement().appendChild(content.getElement());
        button.addClickListener(listener);
        button.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        button.addClassName("simple-retirement-variant-card");
        button.bindEnabled(Signal.computed(() -> projectionInput.get().isReady()
            && !projectionLoader.stateSignal().get().isLoading() && available.get()));
        return button;
    }

    /**
     * The form itself is changed before the run, so the input and the result agree and the run
     * ends as CALCULATED, not STALE. projectionInput.update applies at once, so runProjection
     * already reads the new rate.
     */
    private void runInflationVariant() {
        Double current = projectionInput.peek().inflationRate();
        setInflationRateFromField(Math.min(MAX_INFLATION_RATE, (current != null ? current : 0.0) + 1.0));
        runProjection();
    }

    /**
     * The age goes through the manual setter, so a later persona switch keeps it. With a null age
     * only runProjection is called, and it returns at once because isReady() fails.
     */
    private void runTargetAgeVariant() {
        Integer current = projectionInput.peek().targetAge();
        if (current != null) {
            setTargetAgeFromField(Math.min(MAX_TARGET_AGE, current + 5));
        }
        runProjection();
    }

    /**
     * Unlike the other variants, the form is left unchanged. The adjustment, -1 scaled to -1.0000,
     * goes only into the request and is remembered for the status text.
     */
    private void runLowerReturnVariant() {
        /* Recalculates with the expected return lowered by one. */
        runProjection(BigDecimal.valueOf(-1).setScale(4, RoundingMode.HALF_UP));
    }

    /** Shows weighted return, price effect and cash share as result drivers. */
    private Component resultDrivers(BigDecimal endWealth, BigDecimal endNominalWealth, SimulationSnapshot snapshot,
                                    SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        if (metadata == null) {
            return new Div();
        }
        Div cards = new Div();
        cards.addClassName("simple-retirement-understanding-cards");
        cards.add(explanationCard(VaadinIcon.LINE_CHART, text("drivers.weighted-return"),
            formatPercent(weightedEffectiveReturn(metadata)), text("drivers.weighted-return.copy"), false));
        if (endNominalWealth.compareTo(endWealth) != 0) {
            KpiCard effect = priceEffectCard(endWealth, endNominalWealth, snapshot, baseCurrency(metadata));
            effect.addClassName("simple-retirement-driver-price-effect");
            cards.add(effect);
        }
        cards.add(explanationCard(VaadinIcon.WALLET, text("drivers.cash-share"),
            formatPercent(cashShare(metadata)), text("drivers.cash-share.copy"), false));
        return cards;
    }

    /**
     * Prices count as rising when the last snapshot's cumulative inflation factor is above 1. The
     * key then selects debt or wealth wording, and the amount is the distance between nominal and
     * real. For example, nominal 120000 and real 100000 show 20000.
     */
    private KpiCard priceEffectCard(BigDecimal endWealth, BigDecimal endNominalWealth,
                                    SimulationSnapshot snapshot, Currency currency) {
        boolean pricesRising = Optional.ofNullable(snapshot)
            .map(SimulationSnapshot::getCumulativeInflationFactor)
            .map(factor -> factor.compareTo(BigDecimal.ONE) > 0)
            .orElse(false);
        String effectKey = endWealth.signum() < 0
            ? pricesRising
                ? "amounts.debt.inflation" : "amounts.debt.deflation"
            : pricesRising ? "amounts.loss" : "amounts.gain";
        KpiCard effect = explanationCard(VaadinIcon.CART, text(effectKey),
            FormatUtil.formatCurrency(endNominalWealth.subtract(endWealth).abs(), currency),
            text(effectKey + ".copy"), true);
        // Only a loss of purchasing power on positive wealth gets the warning variant.
        if (pricesRising && endWealth.signum() > 0) {
            effect.withVariant("warning");
        }
        return effect;
    }

    /**
     * The shared compact card format. The sensitive flag is passed on to KpiCard.withSensitive.
     */
    private KpiCard explanationCard(VaadinIcon icon, String label, String value, String copy, boolean sensitive) {
        KpiCard card = new KpiCard(icon, label, value).withQuietCompact()
            .withSecondaryText(copy).withSensitive(sensitive);
        card.addClassName("simple-retirement-explanation-card");
        return card;
    }

    /**
     * The disclosure is opened first, then scrolled to smoothly through client-side JavaScript on
     * its element.
     */
    private void openDetails(Details details) {
        if (details != null) {
            details.setOpened(true);
            details.getElement().executeJs("this.scrollIntoView({block: 'start', behavior: 'smooth'});");
        }
    }

    /**
     * Preview and not-saved notes are always listed. A price note is added for non-zero inflation
     * and a note for a synthetic cash portfolio when the service added one.
     */
    private Component basisInfoNotes(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        Div notes = new Div();
        notes.addClassName("simple-retirement-basis-info");
        H3 title = new H3(text("basis.info.title"));
        title.addClassName("simple-retirement-basis-info-title");
        Div cards = new Div();
        cards.addClassName("simple-retirement-basis-info-list");
        cards.add(basisInfoItem(text("basis.info.preview.title"), text("basis.info.preview")));
        cards.add(basisInfoItem(text("basis.info.excluded.title"), text("details.not-saved")));
        if (metadata != null && !isZeroInflation(metadata)) {
            cards.add(basisInfoItem(text("basis.info.prices.title"),
                text("details.inflation-note")
                    .replace("{0}", formatPercent(metadata.inflationRate()))));
        }
        if (metadata != null && metadata.syntheticCashPortfolioAdded()) {
            cards.add(basisInfoItem(text("basis.info.synthetic-cash.title"),
                text("basis.info.synthetic-cash")));
        }
        notes.add(title, cards);
        return notes;
    }

    private KpiCard basisInfoItem(String title, String copy) {
        // An info card with an empty value, so only the title and the body text show.
        KpiCard card = new KpiCard(VaadinIcon.INFO_CIRCLE_O, title, "")
            .withQuietCompact().withSecondaryText(copy);
        card.addClassName("simple-retirement-basis-info-item");
        return card;
    }

    /**
     * Returns an empty Div when the end wealth is missing or not positive. Otherwise three
     * clickable cards show how inflation, return and target age would shift the end value, with
     * nominal lines only when nominal and real differ.
     */
    private Component sensitivityOverview(BigDecimal endWealth, BigDecimal endNominalWealth,
                                          SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        if (metadata == null || endWealth == null || endWealth.signum() <= 0) {
            return new Div();
        }

        Div section = new Div();
        section.addClassName("simple-retirement-sensitivity");
        Span title = new Span(text("sensitivity.title"));
        title.addClassName("simple-retirement-section-title");
        boolean zeroInflation = isZeroInflation(metadata);
        Paragraph copy = new Paragraph(text(zeroInflation
            ? "sensitivity.copy.nominal" : "sensitivity.copy"));
        copy.addClassName("simple-retirement-sensitivity-copy");

        int years = projectionYears(metadata);
        BigDecimal inflationDelta = sensitivityInflationDelta(endWealth, years);
        BigDecimal returnDelta = sensitivityReturnDelta(endWealth, years, investedShare(metadata));
        BigDecimal targetAgeDelta = sensitivityTargetAgeDelta(endWealth, metadata);
        boolean showNominalSensitivity = !zeroInflation
            && hasNominalDifference(endWealth, endNominalWealth);
        BigDecimal nominalFactor = nominalFactor(endWealth, endNominalWealth);
        Div cards = new Div();
        cards.addClassName("simple-retirement-sensitivity-cards");
        // The inflation card passes true for nominalUnchanged and shows "nominal unchanged" text,
        // while return and target age get a nominal delta converted from the real delta with the
        // factor.
        cards.add(
            sensitivityCard(text(zeroInflation ? "sensitivity.inflation.title.zero"
                    : "sensitivity.inflation.title"),
                sensitivityValue(inflationDelta, BigDecimal.ZERO, true), zeroInflation,
                showNominalSensitivity,
                text("sensitivity.inflation.copy"), "warning", baseCurrency(metadata), event -> focusInflationRate()),
            sensitivityCard(text("sensitivity.return.title"),
                sensitivityValue(returnDelta, nominalDelta(returnDelta, nominalFactor), false), zeroInflation,
                showNominalSensitivity,
                text("sensitivity.return.copy"), "warning", baseCurrency(metadata), event -> openSelectedPortfolioAllocationDialog()),
            sensitivityCard(text("sensitivity.target-age.title"),
                sensitivityValue(targetAgeDelta, nominalDelta(targetAgeDelta, nominalFactor), false), zeroInflation,
                showNominalSensitivity,
                text("sensitivity.target-age.copy"), targetAgeDelta.signum() >= 0 ? "ok" : "warning",
                baseCurrency(metadata), event -> targetAgeField.focus()));

        section.add(title, copy, cards);
        return section;
    }

    /**
     * With plainValue, which here means zero inflation, the amount is shown bare. Otherwise it is
     * wrapped in the "real" template and an optional nominal line follows.
     */
    private Component sensitivityCard(String label, SensitivityValue value, boolean plainValue,
                                      boolean showNominalSensitivity, String copy, String variant,
                                      Currency currency,
                                      ComponentEventListener<ClickEvent<Div>> listener) {
        Div card = new Div();
        card.addClassNames("simple-retirement-sensitivity-card",
            "simple-retirement-sensitivity-card--" + variant,
            "simple-retirement-clickable-card");
        // The button role tells assistive technology that the Div responds to clicks.
        card.getElement().setAttribute("role", "button");
        card.addClickListener(listener);
        Span labelSpan = new Span(label);
        labelSpan.addClassName("simple-retirement-sensitivity-label");
        Div values = new Div();
        values.addClassName("simple-retirement-sensitivity-values");
        String valueText = plainValue
            ? formatSignedCurrency(value.realDelta(), currency)
            : text("sensitivity.real-value")
                .replace("{0}", formatSignedCurrency(value.realDelta(), currency));
        Span valueSpan = new Span(valueText);
        valueSpan.addClassNames("simple-retirement-sensitivity-value", "sensitive-data");
        values.add(valueSpan);
        if (showNominalSensitivity) {
            Span nominalSpan = new Span(value.nominalUnchanged()
                ? text("sensitivity.nominal-unchanged")
                : text("sensitivity.nominal-value")
                    .replace("{0}", formatSignedCurrency(value.nominalDelta(), currency)));
            nominalSpan.addClassNames("simple-retirement-sensitivity-nominal-value", "sensitive-data");
            values.add(nominalSpan);
        }
        Paragraph copyParagraph = new Paragraph(copy);
        copyParagraph.addClassName("simple-retirement-sensitivity-card-copy");
        card.add(labelSpan, values, copyParagraph);
        return card;
    }

    /**
     * Null deltas become zero, so the formatting never sees null.
     */
    private SensitivityValue sensitivityValue(BigDecimal realDelta, BigDecimal nominalDelta, boolean nominalUnchanged) {
        return new SensitivityValue(valueOrZero(realDelta), valueOrZero(nominalDelta), nominalUnchanged);
    }

    /**
     * This wrapper and the ones that follow only forward to the presenter, which holds the
     * calculations.
     */
    private BigDecimal nominalDelta(BigDecimal realDelta, BigDecimal nominalFactor) {
        return presenter.nominalDelta(realDelta, nominalFactor);
    }

    private BigDecimal nominalFactor(BigDecimal realValue, BigDecimal nominalValue) {
        return presenter.nominalFactor(realValue, nominalValue);
    }

    private BigDecimal sensitivityInflationDelta(BigDecimal endWealth, int years) {
        return presenter.sensitivityInflationDelta(endWealth, years);
    }

    private BigDecimal sensitivityReturnDelta(BigDecimal endWealth, int years, BigDecimal investedShare) {
        return presenter.sensitivityReturnDelta(endWealth, years, investedShare);
    }

    private BigDecimal sensitivityTargetAgeDelta(BigDecimal endWealth,
                                                 SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        return presenter.sensitivityTargetAgeDelta(endWealth, metadata);
    }

    private BigDecimal investedShare(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        return presenter.investedShare(metadata);
    }

    private int projectionYears(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        return presenter.projectionYears(metadata);
    }

    private BigDecimal weightedEffectiveReturn(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        return presenter.weightedEffectiveReturn(metadata);
    }

    private BigDecimal cashShare(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        return presenter.cashShare(metadata);
    }

    private long currencyCount(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        return presenter.currencyCount(metadata);
    }

    /**
     * After the equality check the ">= 0" tests can only be true for strict growth, so equal
     * values never reach the growth keys.
     */
    private String resultAssessment(BigDecimal startWealth, BigDecimal endWealth,
                                    SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        if (endWealth.signum() <= 0) {
            return text("result-summary.assessment.depleted");
        }
        if (endWealth.compareTo(startWealth) == 0) {
            return text(isZeroInflation(metadata)
                ? "result-summary.assessment.unchanged.nominal" : "result-summary.assessment.unchanged");
        }
        return text(isZeroInflation(metadata)
            ? endWealth.compareTo(startWealth) >= 0
                ? "result-summary.assessment.growth.nominal"
                : "result-summary.assessment.decline.nominal"
            : endWealth.compareTo(startWealth) >= 0
                ? "result-summary.assessment.growth"
                : "result-summary.assessment.decline");
    }

    /**
     * The key depends on direction and on zero inflation. The amounts go in as separate components
     * so they keep the "sensitive-data" class inside the sentence.
     */
    private Component interpretation(BigDecimal startWealth, BigDecimal endWealth,
                                     SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        Paragraph paragraph = new Paragraph();
        paragraph.addClassName("simple-retirement-interpretation");
        String key = endWealth.compareTo(startWealth) == 0
            ? isZeroInflation(metadata) ? "interpretation.unchanged.nominal" : "interpretation.unchanged"
            : isZeroInflation(metadata)
                ? endWealth.compareTo(startWealth) > 0
                    ? "interpretation.growth.nominal" : "interpretation.decline.nominal"
            : endWealth.compareTo(startWealth) > 0 ? "interpretation.growth" : "interpretation.decline";
        String template = text(key);
        addPrivacyAwareInterpretation(paragraph, template, Map.of(
            "{0}", sensitiveInterpretationValue(formatBaseCurrency(startWealth, metadata)),
            "{1}", sensitiveInterpretationValue(formatBaseCurrency(endWealth, metadata)),
            "{2}", new Text(metadata != null ? String.valueOf(metadata.targetAge()) : "-")));
        return paragraph;
    }

    /**
     * Scans the template for the earliest remaining token, adds the text before it as Text, then
     * the token's component, and moves past it. For example, "From {0} to {1} at {2}" gives "From
     * ", span, " to ", span, " at ", age. A template without tokens becomes a single Text.
     */
    private void addPrivacyAwareInterpretation(HasComponents container, String template,
            Map<String, Component> replacements) {
        int cursor = 0;
        while (cursor < template.length()) {
            int nextIndex = -1;
            String nextToken = null;
            for (String token : replacements.keySet()) {
                int index = template.indexOf(token, cursor);
                if (index >= 0 && (nextIndex < 0 || index < nextIndex)) {
                    nextIndex = index;
                    nextToken = token;
                }
            }
            if (nextToken == null) {
                container.add(new Text(template.substring(cursor)));
                return;
            }
            if (nextIndex > cursor) {
                container.add(new Text(template.substring(cursor, nextIndex)));
            }
            container.add(replacements.get(nextToken));
            // Moving the cursor past the whole token keeps the next search from finding the same
            // occurrence again.
            cursor = nextIndex + nextToken.length();
        }
    }

    /**
     * The "sensitive-data" class is the same marker the table cells use for amounts.
     */
    private Span sensitiveInterpretationValue(String value) {
        Span span = new Span(value);
        span.addClassNames("simple-retirement-interpretation-value", "sensitive-data");
        return span;
    }

    /**
     * Only a positive inflation rate gets this paragraph. Zero or deflation returns an empty Div.
     * "{0}" takes the inflation rate and "{1}" the cash interest rate.
     */
    private Component inflationExplanation(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        if (metadata == null || metadata.inflationRate() == null || metadata.inflationRate().signum() <= 0) {
            return new Div();
        }
        Paragraph paragraph = new Paragraph(text("inflation.explanation")
            .replace("{0}", formatPercent(metadata.inflationRate()))
            .replace("{1}", formatPercent(metadata.cashInterestRate())));
        paragraph.addClassName("simple-retirement-inflation-explanation");
        return paragraph;
    }

    /**
     * The base note is always present. The inflation explanation and the asset-warning line are
     * added only when they apply.
     */
    private Component resultReadingNoteContent(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        Div note = new Div();
        note.addClassName("simple-retirement-reading-note");
        note.add(new Paragraph(text(isZeroInflation(metadata)
            ? "reading-note.copy.nominal" : "reading-note.copy")));
        if (metadata != null && metadata.inflationRate() != null && metadata.inflationRate().signum() > 0) {
            note.add(inflationExplanation(metadata));
        }
        if (metadata != null && metadata.assetClassWarnings() != null && !metadata.assetClassWarnings().isEmpty()) {
            note.add(new Paragraph(text("reading-note.asset-warning")));
        }
        return note;
    }

    /**
     * Both actions only move focus into the form. The user then recalculates.
     */
    private Component manualAssumptionActions() {
        Button inflation = new Button(text("next.inflation.action"), VaadinIcon.PENCIL.create(),
            event -> focusInflationRate());
        Button age = new Button(text("next.target-age.action"), VaadinIcon.PENCIL.create(),
            event -> targetAgeField.focus());
        Div actions = new Div(inflation, age);
        actions.addClassName("simple-retirement-manual-actions");
        return actions;
    }

    /**
     * The field sits inside a collapsed disclosure, so the disclosure is opened before focusing.
     */
    private void focusInflationRate() {
        advancedAssumptions.setOpened(true);
        inflationRateField.focus();
    }

    /**
     * Tags each disclosure with its translation key, which translateView needs to restore its open
     * state. The summary text is translated at creation and rebuilt on translation.
     */
    private Details detailsPanel(String translationKey, Component content, boolean opened) {
        Details details = new Details(text(translationKey), content);
        details.getElement().setAttribute(DISCLOSURE_KEY_ATTRIBUTE, translationKey);
        details.setOpened(opened);
        details.addClassNames("simple-retirement-details", "flow-disclosure-contained");
        return details;
    }

    /**
     * A titled group. The components are added after the heading in the order given.
     */
    private Component basisSection(String title, Component... components) {
        Div section = new Div();
        section.addClassName("simple-retirement-basis-section");
        Span heading = new Span(title);
        heading.addClassName("simple-retirement-basis-section-title");
        section.add(heading);
        section.add(components);
        return section;
    }

    /**
     * The synthetic cash portfolio is left out of the basis table. It appears only in the
     * development table, labelled as additional cash.
     */
    private Component portfolioBasis(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        Div content = new Div();
        content.addClassNames("simple-retirement-table", "simple-retirement-portfolio-basis-table");
        content.add(notice(text("details.portfolios.note")));
        content.add(tableRow(true, textCell(text("table.portfolio")), textCell(text("table.type")),
            numericCell(text("table.start-value")), numericCell(text("table.share")),
            numericCell(text("table.effective-return")), numericCell(text("table.effective-dividend"))));
        metadata.portfolios().stream()
            .filter(portfolio -> !portfolio.syntheticCashPortfolio())
            .forEach(portfolio -> {
            Component row = tableRow(false, portfolioNameCell(portfolio),
                textCell(portfolioTypeLabel(portfolio.type())),
                developmentFigure(text("table.start-value"),
                    FormatUtil.formatCurrency(portfolio.startValue(), portfolio.currency())),
                technicalFigure(text("table.share"), numericCell(formatPercent(portfolio.sharePercentage()))),
                technicalFigure(text("table.effective-return"), portfolioReturnCell(portfolio)),
                technicalFigure(text("table.effective-dividend"),
                    numericCell(formatPercent(portfolio.effectiveDividendYield()))));
            content.add(row);
        });
        return content;
    }

    private Component portfolioNameCell(SimpleRetirementProjectionResult.PortfolioBasis portfolio) {
        return portfolioNameCell(portfolio.name(), portfolio.assetAllocation());
    }

    private Component portfolioNameCell(String portfolioName,
                                        List<SimpleRetirementProjectionResult.PortfolioAssetSlice> assetAllocation) {
        Div cell = new Div();
        cell.addClassNames("simple-retirement-table-cell", "simple-retirement-portfolio-name-cell");
        Span name = new Span(portfolioName != null ? portfolioName : "-");
        name.addClassName("simple-retirement-portfolio-name");
        cell.add(name);
        if (assetAllocation != null && !assetAllocation.isEmpty()) {
            cell.add(assetMix(assetAllocation));
        }
        return cell;
    }

    /**
     * Segment widths are normalised to the sum of the positive percentages. For example, slices of
     * 60 and 20 give total 80 and widths 75% and 25%, and stripTrailingZeros turns "75.00" into
     * "75". A zero total gives every segment 0%.
     */
    private Component assetMix(List<SimpleRetirementProjectionResult.PortfolioAssetSlice> assetAllocation) {
        Div mix = new Div();
        mix.addClassName("simple-retirement-asset-mix");
        Div bar = new Div();
        bar.addClassName("simple-retirement-asset-mix-bar");
        BigDecimal total = assetAllocation.stream()
            .map(SimpleRetirementProjectionResult.PortfolioAssetSlice::percentage)
            .map(this::valueOrZero)
            .filter(value -> value.signum() > 0)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        assetAllocation.forEach(slice -> {
            Div segment = new Div();
            segment.addClassName("simple-retirement-asset-mix-segment");
            BigDecimal width = total.signum() > 0
                ? valueOrZero(slice.percentage())
                .multiply(BigDecimal.valueOf(100))
                .divide(total, 2, RoundingMode.HALF_UP)
                : BigDecimal.ZERO;
            segment.getStyle().set("width", width.stripTrailingZeros().toPlainString() + "%");
            segment.getElement().setAttribute("title", assetMixLabel(slice));
            bar.add(segment);
        });
        Span label = new Span(assetAllocation.stream().map(this::assetMixLabel).collect(Collectors.joining(" \u00b7 ")));
        label.addClassName("simple-retirement-asset-mix-label");
        mix.add(bar, label);
        return mix;
    }

    private String assetMixLabel(SimpleRetirementProjectionResult.PortfolioAssetSlice slice) {
        return assetClassLabel(slice.assetClass()) + " " + formatPercent(slice.percentage());
    }

    /**
     * A portfolio with missing asset classes gets a warning class and a tooltip on its return
     * cell, because its effective return rests on incomplete data.
     */
    private Span portfolioReturnCell(SimpleRetirementProjectionResult.PortfolioBasis portfolio) {
        Span cell = numericCell(formatPercent(portfolio.effectiveReturn()));
        if (portfolio.missingAssetClasses()) {
            cell.addClassName("simple-retirement-table-cell--warning");
            cell.getElement().setAttribute("title", text("table.missing-asset-classes"));
        }
        return cell;
    }

    /**
     * Returns just the empty notice, without a disclosure, when there are no developments. A
     * synthetic cash row is kept only if its start, end or change is non-zero. A single-currency
     * table names that currency; otherwise a generic note is shown.
     */
    private Component portfolioDevelopment(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        Div content = new Div();
        content.addClassNames("simple-retirement-table",
            "simple-retirement-portfolio-development-table");
        if (metadata.portfolioDevelopments().isEmpty()) {
            content.add(notice(text("details.portfolio-development.empty")));
            return content;
        }
        List<SimpleRetirementProjectionResult.PortfolioDevelopment> visiblePortfolios = metadata
            .portfolioDevelopments().stream()
            .filter(portfolio -> !portfolio.syntheticCashPortfolio()
                || valueOrZero(portfolio.startValue()).signum() != 0
                || valueOrZero(portfolio.endValue()).signum() != 0
                || valueOrZero(portfolio.change()).signum() != 0)
            .toList();
        List<Currency> currencies = visiblePortfolios.stream()
            .map(SimpleRetirementProjectionResult.PortfolioDevelopment::currency)
            .filter(Objects::nonNull).distinct().toList();
        content.add(notice(currencies.size() == 1
            ? text("table.single-currency").replace("{0}", currencies.get(0).name())
            : text("details.portfolio-development.note")));
        content.add(tableRow(true, textCell(text("table.portfolio")), textCell(text("table.assessment")),
            numericCell(text("table.today")),
            numericCell(text("table.target-age").replace("{0}", String.valueOf(metadata.targetAge()))),
            numericCell(text(isZeroInflation(metadata) ? "table.change" : "table.change-real"))));
        visiblePortfolios.forEach(portfolio -> {
            Component row = tableRow(false,
                portfolioDevelopmentNameCell(portfolio),
                portfolioAssessmentCell(portfolio, isZeroInflation(metadata)),
                developmentFigure(text("table.today"),
                    FormatUtil.formatCurrency(portfolio.startValue(), portfolio.currency())),
                developmentFigure(text("table.target-age")
                        .replace("{0}", String.valueOf(metadata.targetAge())),
                    FormatUtil.formatCurrency(portfolio.endValue(), portfolio.currency())),
                developmentFigure(text(isZeroInflation(metadata)
                        ? "table.change" : "table.change-real"),
                    formatPortfolioChange(portfolio)));
            if (portfolio.syntheticCashPortfolio()) {
                row.addClassName("simple-retirement-table-row--synthetic");
            }
            content.add(row);
        });
        Div section = new Div();
        section.addClassName("simple-retirement-portfolio-explanation");
        section.add(detailsPanel("understanding.portfolios", content, false));
        return section;
    }

    /**
     * Pairs a caption with a sensitive numeric value, so every development figure carries the
     * "sensitive-data" class.
     */
    private Component developmentFigure(String label, String value) {
        Span caption = new Span(label);
        caption.addClassName("simple-retirement-development-caption");
        Div figure = new Div(caption, sensitiveNumericCell(value));
        figure.addClassNames("simple-retirement-development-figure", "simple-retirement-table-cell--numeric");
        return figure;
    }

    private Component portfolioDevelopmentNameCell(SimpleRetirementProjectionResult.PortfolioDevelopment portfolio) {
        if (!portfolio.syntheticCashPortfolio()) {
            return textCell(portfolio.name());
        }
        return textCell(text("table.additional-cash"));
    }

    /**
     * Only portfolios with a positive start value and a known change percentage are ranked, and at
     * least two are needed. Stream max and min keep the first element on ties, so when all
     * percentages are equal both cards show the same first portfolio.
     */
    private Component portfolioDevelopmentHighlights(
            List<SimpleRetirementProjectionResult.PortfolioDevelopment> developments) {
        List<SimpleRetirementProjectionResult.PortfolioDevelopment> rankable = developments.stream()
            .filter(portfolio -> valueOrZero(portfolio.startValue()).signum() > 0)
            .filter(portfolio -> portfolio.changePercentage() != null)
            .toList();
        if (rankable.size() < 2) {
            return null;
        }
        Optional<SimpleRetirementProjectionResult.PortfolioDevelopment> best = rankable.stream()
            .max(Comparator.comparing(SimpleRetirementProjectionResult.PortfolioDevelopment::changePercentage));
        Optional<SimpleRetirementProjectionResult.PortfolioDevelopment> weakest = rankable.stream()
            .min(Comparator.comparing(SimpleRetirementProjectionResult.PortfolioDevelopment::changePercentage));
        if (best.isEmpty() || weakest.isEmpty()) {
            return null;
        }
        Div highlights = new Div();
        highlights.addClassName("simple-retirement-portfolio-highlights");
        highlights.add(
            portfolioHighlight(text("portfolio-highlight.best"), best.get()),
            portfolioHighlight(text("portfolio-highlight.weakest"), weakest.get()));
        return highlights;
    }

    /**
     * The value colour follows the sign of the absolute change: error for losses, success for
     * gains, neither for zero.
     */
    private Component portfolioHighlight(String label, SimpleRetirementProjectionResult.PortfolioDevelopment portfolio) {
        KpiCard card = explanationCard(VaadinIcon.LINE_CHART, label,
            formatSignedCurrency(valueOrZero(portfolio.change()), portfolio.currency()),
            formatPercent(portfolio.changePercentage()) + " \u00b7 "
                + (portfolio.name() != null ? portfolio.name() : "\u2013"), true);
        card.withSensitiveSecondary(true).withValueClassName("simple-retirement-portfolio-highlight-value")
            .withValueColorError(valueOrZero(portfolio.change()).signum() < 0)
            .withValueColorSuccess(valueOrZero(portfolio.change()).signum() > 0);
        return card;
    }

    /**
     * The label and the variant are separate CSS classes, so a cash account gets cash wording but
     * still a sign-based colour from portfolioAssessmentVariant.
     */
    private Span portfolioAssessmentCell(SimpleRetirementProjectionResult.PortfolioDevelopment portfolio,
                                         boolean zeroInflation) {
        Span cell = textCell(portfolioAssessmentLabel(portfolio, zeroInflation));
        cell.addClassNames("simple-retirement-portfolio-assessment", portfolioAssessmentVariant(portfolio));
        return cell;
    }

    private String portfolioAssessmentLabel(SimpleRetirementProjectionResult.PortfolioDevelopment portfolio,
                                            boolean zeroInflation) {
        // A synthetic cash row is checked before the cash-account type, so it always gets the
        // additional-cash text.
        if (portfolio.syntheticCashPortfolio()) {
            return text("table.additional-cash.copy");
        }
        if (portfolio.type() == PortfolioType.CASH_ACCOUNT) {
            return text("portfolio-assessment.cash");
        }
        BigDecimal change = valueOrZero(portfolio.change());
        if (change.signum() > 0) {
            return text(zeroInflation
                ? "portfolio-assessment.growth.nominal" : "portfolio-assessment.growth");
        }
        if (change.signum() < 0) {
            return text(zeroInflation
                ? "portfolio-assessment.decline.nominal" : "portfolio-assessment.decline");
        }
        return text("portfolio-assessment.flat");
    }

    private String portfolioAssessmentVariant(SimpleRetirementProjectionResult.PortfolioDevelopment portfolio) {
        if (portfolio.syntheticCashPortfolio()) {
            return "neutral";
        }
        BigDecimal change = valueOrZero(portfolio.change());
        if (change.signum() > 0) {
            return "positive";
        }
        if (change.signum() < 0) {
            return "negative";
        }
        return "neutral";
    }

    /**
     * One row per asset assumption, with expected return and dividend yield shown as percentages.
     */
    private Component assetAssumptions(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        Div content = new Div();
        content.addClassNames("simple-retirement-table", "simple-retirement-asset-table");
        content.add(notice(text("details.assets.note")));
        content.add(tableRow(true, textCell(text("table.asset-class")), numericCell(text("table.return")),
            numericCell(text("table.dividend"))));
        metadata.assetAssumptions().forEach(assumption ->
            content.add(tableRow(false, textCell(assetClassLabel(assumption.assetClass())),
                technicalFigure(text("table.return"), numericCell(formatPercent(assumption.expectedReturn()))),
                technicalFigure(text("table.dividend"), numericCell(formatPercent(assumption.dividendYield()))))));
        return content;
    }

    /**
     * Marks the portfolio field and the asset-class button when the metadata carries warnings. The
     * button is shown for warnings or for any selection. With one warning the helper text names
     * the portfolio, falling back to its type label, and with several it gives the count.
     */
    private void renderPortfolioConfigurationFeedback(
            SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        List<SimpleRetirementProjectionResult.PortfolioAssetClassWarning> warnings = metadata != null
                && metadata.assetClassWarnings() != null
                ? metadata.assetClassWarnings()
                : List.of();
        boolean hasWarnings = !warnings.isEmpty();
        portfolioSelect.getElement().getClassList().set("simple-retirement-portfolios--configuration-warning", hasWarnings);
        assetClassButton.getElement().getClassList().set("simple-retirement-asset-class-button--warning", hasWarnings);
        assetClassButton.setVisible(hasWarnings
            || !projectionInput.peek().portfolios().isEmpty());
        if (!hasWarnings) {
            portfolioSelect.setHelperText(null);
            assetClassButton.setText(text("asset-classes"));
            assetClassButton.setTooltipText(projectionInput.peek().portfolios().isEmpty()
                ? text("asset-classes.no-selection")
                : text("asset-classes.tooltip"));
            return;
        }
        String helperText;
        if (warnings.size() == 1) {
            SimpleRetirementProjectionResult.PortfolioAssetClassWarning warning = warnings.getFirst();
            String portfolioName = warning.name() != null ? warning.name() : portfolioTypeLabel(warning.type());
            helperText = text("portfolios.configuration-warning.one").replace("{0}", portfolioName);
        } else {
            helperText = text("portfolios.configuration-warning.many")
                .replace("{0}", String.valueOf(warnings.size()));
        }
        portfolioSelect.setHelperText(helperText);
        assetClassButton.setText(text("asset-class-warning.edit"));
        assetClassButton.setTooltipText(text("basis.simple.complete"));
    }

    /**
     * The changed flag is set by the dialog's callback and checked on close, so data is reloaded
     * only after an edit actually happened. An unknown id shows an error notification instead of a
     * dialog.
     */
    private void openPortfolioAllocationDialog(Long portfolioId) {
        if (portfolioId == null) {
            return;
        }
        portfolioService.getEntity(portfolioId).ifPresentOrElse(
            portfolio -> {
                AtomicBoolean changed = new AtomicBoolean(false);
                PortfolioAssetAllocationDialog dialog = new PortfolioAssetAllocationDialog(
                    assetAllocationEntryService, portfolio, () -> changed.set(true));
                /* Reload data only when the dialog was closed after a change. */
                dialog.addOpenedChangeListener(event -> {
                    if (!event.isOpened() && changed.get()) {
                        refreshDataAfterPortfolioAllocationChanged();
                    }
                });
                dialog.open();
            },
            () -> showError(text("asset-class-warning.portfolio-not-found"))
        );
    }

    /**
     * Opens the allocation dialog directly for a single selected portfolio; with several selected
     * portfolios a chooser lets the user pick which one to edit.
     */
    private void openSelectedPortfolioAllocationDialog() {
        // Portfolios without an id are skipped because the editor loads by id. Sorting by label
        // gives the chooser a stable order.
        List<Portfolio> selectedPortfolios = projectionInput.peek().portfolios().stream()
            .filter(portfolio -> portfolio.getId() != null)
            .sorted(Comparator.comparing(portfolio -> portfolioLabel(portfolio) != null ? portfolioLabel(portfolio) : ""))
            .toList();
        if (selectedPortfolios.isEmpty()) {
            return;
        }
        if (selectedPortfolios.size() == 1) {
            openPortfolioAllocationDialog(selectedPortfolios.getFirst().getId());
            return;
        }
        openPortfolioAllocationChooser(selectedPortfolios);
    }

    /**
     * The chooser closes itself before the editor opens, so only one dialog is shown at a time.
     */
    private void openPortfolioAllocationChooser(List<Portfolio> selectedPortfolios) {
        Dialog dialog = new Dialog();
        dialog.setModality(ModalityMode.VISUAL);
        dialog.setHeaderTitle(text("asset-classes.dialog.title"));
        dialog.setWidth("520px");
        dialog.setMaxWidth("92vw");
        DialogThemeSupport.applySharedChrome(dialog);
        dialog.addClassName("simple-retirement-asset-class-dialog");

        Paragraph copy = new Paragraph(text("asset-classes.dialog.copy"));
        copy.addClassName("simple-retirement-asset-class-dialog-copy");
        Div list = new Div();
        list.addClassName("simple-retirement-asset-class-dialog-list");
        selectedPortfolios.forEach(portfolio -> list.add(portfolioAllocationChooserItem(dialog, portfolio)));

        Button close = new Button(text("asset-classes.dialog.close"), event -> dialog.close());
        close.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        dialog.getFooter().add(close);
        dialog.add(copy, list);
        dialog.open();
    }

    private Component portfolioAllocationChooserItem(Dialog dialog, Portfolio portfolio) {
        Div item = new Div();
        item.addClassName("simple-retirement-asset-class-dialog-item");
        Div text = new Div();
        text.addClassName("simple-retirement-asset-class-dialog-item-text");
        Span name = new Span(portfolioLabel(portfolio));
        name.addClassName("simple-retirement-asset-class-dialog-item-name");
        Span type = new Span(portfolioTypeLabel(portfolio.getType()));
        type.addClassName("simple-retirement-asset-class-dialog-item-type");
        text.add(name, type);

        Button action = new Button(text("asset-classes.dialog.edit"), VaadinIcon.PENCIL.create());
        action.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_SMALL);
        action.addClickListener(event -> {
            dialog.close();
            openPortfolioAllocationDialog(portfolio.getId());
        });
        item.add(text, action);
        return item;
    }

    /**
     * Remembers the selected ids, reloads the portfolios and their values, then reselects by id
     * with the new instances. handleInputChanged runs directly so the status and the basis preview
     * are redone now. The deferred pass that follows finds an equal state and skips.
     */
    private void refreshDataAfterPortfolioAllocationChanged() {
        Set<Long> selectedPortfolioIds = projectionInput.peek().portfolios().stream()
            .map(Portfolio::getId).filter(Objects::nonNull).collect(Collectors.toSet());
        portfolios = service.loadPortfolios();
        portfolioValuesById = service.loadLatestPortfolioValuesById(portfolios);
        // Clearing the selection first means setPortfolios below works only from the fresh visible
        // list.
        refreshPortfolioChoices(Set.of());
        setPortfolios(visiblePortfolios().stream()
            .filter(portfolio -> portfolio.getId() != null && selectedPortfolioIds.contains(portfolio.getId()))
            .collect(Collectors.toSet()));
        handleInputChanged();
    }

    private Component detailItem(String label, String value) {
        return detailItem(label, value, false);
    }

    /**
     * A null value shows as an en dash.
     */
    private Component detailItem(String label, String value, boolean sensitive) {
        KpiCard item = new KpiCard(null, label, value != null ? value : "\u2013")
            .withQuietCompact().withSensitive(sensitive);
        item.addClassName("simple-retirement-detail-item");
        return item;
    }

    private Component technicalFigure(String label, Component value) {
        Span caption = new Span(label);
        caption.addClassName("simple-retirement-development-caption");
        Div figure = new Div(caption, value);
        figure.addClassNames("simple-retirement-development-figure", "simple-retirement-table-cell--numeric");
        return figure;
    }

    private Component notice(String value) {
        Span notice = new Span(value);
        notice.addClassName("simple-retirement-detail-notice");
        return notice;
    }

    /**
     * The header flag only switches the CSS class between header row and body row.
     */
    private Component tableRow(boolean header, Component... cells) {
        Div row = new Div();
        row.addClassName(header ? "simple-retirement-table-header" : "simple-retirement-table-row");
        row.add(cells);
        return row;
    }

    /**
     * A null value shows as "-". numericCell and sensitiveNumericCell build on this and add their
     * classes.
     */
    private Span textCell(String value) {
        Span cell = new Span(value != null ? value : "-");
        cell.addClassName("simple-retirement-table-cell");
        return cell;
    }

    private Span numericCell(String value) {
        Span cell = textCell(value);
        cell.addClassName("simple-retirement-table-cell--numeric");
        return cell;
    }

    private Span sensitiveNumericCell(String value) {
        Span cell = numericCell(value);
        cell.addClassName("sensitive-data");
        return cell;
    }

    /**
     * Only December snapshots plus the first and the last are plotted. For example, monthly data
     * from January of year one to March of year five gives the first point, each December and the
     * final March. The nominal series appears only in the detailed chart and only with non-zero
     * inflation.
     */
    private Component chart(List<SimulationSnapshot> snapshots,
                            SimpleRetirementProjectionResult.PreviewMetadata metadata,
                            boolean includeNominalSeries) {
        if (snapshots.isEmpty()) {
            Div chart = new Div();
            chart.addClassName("simple-retirement-chart");
            chart.add(new Paragraph(text("result.no-chart")));
            return chart;
        }
        // This decides whether the second, nominal series is added below.
        boolean showNominal = includeNominalSeries && !isZeroInflation(metadata);
        List<SimulationSnapshot> chartSnapshots = snapshots.stream()
            .filter(snapshot -> snapshot.getDate() != null)
            .filter(snapshot -> snapshot.getDate().getMonthValue() == 12
                || snapshot.equals(snapshots.getFirst())
                || snapshot.equals(snapshots.getLast()))
            .toList();
        if (chartSnapshots.isEmpty()) {
            Div chart = new Div();
            chart.addClassName("simple-retirement-chart");
            chart.add(new Paragraph(text("result.no-chart")));
            return chart;
        }
        List<RetirementProjectionSeriesChart.Series> series = new ArrayList<>();
        series.add(new RetirementProjectionSeriesChart.Series(text("chart.legend.real"),
            RetirementProjectionSeriesChart.Variant.PRIMARY, chartSnapshots.stream()
                .map(snapshot -> projectionPoint(snapshot, valueOrZero(snapshot.getTotalNetWorth())))
                .toList()));
        if (showNominal) {
            series.add(new RetirementProjectionSeriesChart.Series(text("chart.legend.nominal"),
                RetirementProjectionSeriesChart.Variant.COMPARISON, chartSnapshots.stream()
                    .map(snapshot -> projectionPoint(snapshot,
                        nominalValue(snapshot.getTotalNetWorth(), snapshot)))
                    .toList()));
        }
        // The axis ends show ages when the metadata has positive ages, and otherwise the snapshot
        // years.
        String startAxisLabel = chartAgeLabel(metadata != null ? metadata.currentAge() : null,
            chartSnapshots.getFirst());
        String endAxisLabel = chartAgeLabel(metadata != null ? metadata.targetAge() : null,
            chartSnapshots.getLast());
        RetirementProjectionSeriesChart chart = new RetirementProjectionSeriesChart(
            text(isZeroInflation(metadata) ? "chart.context.compact.nominal" : "chart.context.compact")
                .replace("{0}", String.valueOf(year(metadata.simulationStart())))
                .replace("{1}", String.valueOf(metadata.targetYear()))
                .replace("{2}", String.valueOf(metadata.targetAge())),
            startAxisLabel,
            endAxisLabel,
            text("chart.aria").replace("{0}", startAxisLabel).replace("{1}", endAxisLabel),
            series);
        // Values on the axis are rounded to whole currency units before they are formatted in the
        // view's locale.
        chart.withValueAxis(text("chart.value-axis").replace("{0}", baseCurrency(metadata).name()),
            value -> FormatUtil.formatDecimal(value.setScale(0, RoundingMode.HALF_UP), getLocale()));
        chart.addClassName("simple-retirement-projection-chart");
        return chart;
    }

    /**
     * The x coordinate is the snapshot's epoch day. Math.toIntExact throws ArithmeticException for
     * a day count outside the int range.
     */
    private RetirementProjectionSeriesChart.Point projectionPoint(SimulationSnapshot snapshot,
                                                                  BigDecimal value) {
        return new RetirementProjectionSeriesChart.Point(
            Math.toIntExact(snapshot.getDate().toEpochDay()), value);
    }

    private String chartAgeLabel(Integer metadataAge, SimulationSnapshot snapshot) {
        return metadataAge != null && metadataAge > 0
            ? text("chart.age").replace("{0}", String.valueOf(metadataAge))
            : String.valueOf(snapshot.getDate().getYear());
    }

    /**
     * Replaces whatever the result area holds with the placeholder.
     */
    private void showEmptyResult() {
        resultPanel.removeAll();
        resultPanel.add(emptyState(VaadinIcon.ROCKET,
            text("empty.title"), text("empty.copy")));
    }

    private Component emptyState(VaadinIcon icon, String title, String copy) {
        WorkbenchCenteredState empty = new WorkbenchCenteredState();
        empty.addClassName("simple-retirement-empty-state");
        empty.add(icon.create(), new H3(title), new Paragraph(copy));
        return empty;
    }

    /**
     * Resets the result bookkeeping and all inputs to the starting state with the default
     * scenario. The age bounds are reset before normalizeTargetAge so 65 is clamped against the
     * fallback minimum. set() replaces the whole state, which also clears the manual-age flag.
     */
    private void clearSelection() {
        resultRendered.set(false);
        displayedResult = null;
        displayedBasis = null;
        pendingProjectionInput = null;
        lastCalculatedInput = null;
        pendingExpectedReturnAdjustment = null;
        lastExpectedReturnAdjustment = null;
        projectionStatus = ProjectionStatus.INCOMPLETE;
        Scenario defaultScenario = service.defaultScenario(scenarios);
        updateTargetAgeBounds(null);
        projectionInput.set(new ProjectionInputState(null, Set.of(), defaultScenario,
            normalizeTargetAge(DEFAULT_RETIREMENT_AGE),
            inflationRateForScenario(defaultScenario), false));
        allPortfoliosVisible.set(false);
        refreshPortfolioChoices(Set.of());
        calculationBasisPanel.removeAll();
        showEmptyResult();
        updateState();
    }

    /**
     * A persona without its own retirement age gets the default of 65.
     */
    private Integer retirementAge(Persona persona) {
        return persona != null && persona.getTargetRetirementAge() != null
            ? persona.getTargetRetirementAge()
            : DEFAULT_RETIREMENT_AGE;
    }

    private String personaLabel(Persona persona) {
        return persona != null ? persona.getLabel() : "";
    }

    /**
     * Produces "name · type label". The type part is left out when the type is null.
     */
    private String portfolioLabel(Portfolio portfolio) {
        if (portfolio == null) {
            return "";
        }
        return portfolio.getName()
            + (portfolio.getType() != null ? " \u00b7 " + portfolioTypeLabel(portfolio.getType()) : "");
    }

    /**
     * A null portfolio or name shows "-". The amount uses the latest loaded value and the
     * portfolio's currency.
     */
    private Component portfolioOption(Portfolio portfolio) {
        Div option = new Div();
        option.addClassName("simple-retirement-portfolio-option");
        Span name = new Span(portfolio != null && portfolio.getName() != null ? portfolio.getName() : "-");
        name.addClassName("simple-retirement-portfolio-option-name");
        Span amount = FormatUtil.createSensitiveAmount(portfolioValue(portfolio), portfolioCurrency(portfolio));
        amount.addClassNames("simple-retirement-portfolio-option-amount", "simple-retirement-table-cell--numeric");
        Span type = new Span(portfolio != null && portfolio.getType() != null
            ? portfolioTypeLabel(portfolio.getType()) : "-");
        type.addClassName("simple-retirement-portfolio-option-type");
        option.add(name, amount, type);
        return option;
    }

    /**
     * The enum name is lowercased under the "portfoliotype." prefix. For example, CASH_ACCOUNT
     * gives "portfoliotype.cash_account". This prefix replaces I18N_PREFIX.
     */
    private String portfolioTypeLabel(PortfolioType type) {
        return type != null ? i18n(type.name().toLowerCase()).prefix("portfoliotype.").get() : "-";
    }

    /**
     * Same scheme as portfolio types, under the "assetclass." prefix.
     */
    private String assetClassLabel(AssetClass assetClass) {
        return assetClass != null ? i18n(assetClass.name().toLowerCase()).prefix("assetclass.").get() : "-";
    }

    private BigDecimal portfolioValue(Portfolio portfolio) {
        if (portfolio == null || portfolio.getId() == null) {
            return BigDecimal.ZERO;
        }
        return portfolioValuesById.getOrDefault(portfolio.getId(), BigDecimal.ZERO);
    }

    /**
     * Falls back to Currency.CHF, the same default baseCurrency uses.
     */
    private Currency portfolioCurrency(Portfolio portfolio) {
        return portfolio != null && portfolio.getCurrency() != null ? portfolio.getCurrency() : Currency.CHF;
    }

    private String scenarioLabel(Scenario scenario) {
        return scenario != null && scenario.getName() != null ? scenario.getName() : "";
    }

    /**
     * Used whenever a scenario is chosen or reset. A missing scenario or rate gives 0.0, and the
     * result is clamped into the allowed inflation range.
     */
    private Double inflationRateForScenario(Scenario scenario) {
        BigDecimal rate = scenario != null && scenario.getGlobalInflationRate() != null
            ? scenario.getGlobalInflationRate()
            : BigDecimal.ZERO;
        return normalizeInflationRate(rate.doubleValue());
    }

    private String formatSignedCurrency(BigDecimal value) {
        return formatSignedCurrency(value, null);
    }

    /**
     * Only positive values get a "+" prefix. Zero stays unsigned, and negative values carry
     * whatever sign FormatUtil renders. Null counts as zero.
     */
    private String formatSignedCurrency(BigDecimal value, Currency currency) {
        BigDecimal normalized = value != null ? value : BigDecimal.ZERO;
        String sign = normalized.signum() > 0 ? "+" : "";
        return sign + FormatUtil.formatCurrency(normalized, currency);
    }

    /**
     * The percentage is appended only when the start value is non-zero and a percentage is
     * present.
     */
    private String formatPortfolioChange(SimpleRetirementProjectionResult.PortfolioDevelopment portfolio) {
        BigDecimal start = portfolio.startValue() != null ? portfolio.startValue() : BigDecimal.ZERO;
        BigDecimal change = portfolio.change() != null ? portfolio.change() : BigDecimal.ZERO;
        if (start.signum() != 0 && portfolio.changePercentage() != null) {
            return formatSignedCurrency(change, portfolio.currency()) + " ("
                + formatPercent(portfolio.changePercentage()) + ")";
        }
        return formatSignedCurrency(change, portfolio.currency());
    }

    private BigDecimal realChangePercentage(BigDecimal startWealth, BigDecimal change) {
        return presenter.realChangePercentage(startWealth, change);
    }

    /**
     * Same sign rule as formatSignedCurrency, applied to formatted percentages.
     */
    private String formatSignedPercent(BigDecimal value) {
        BigDecimal normalized = valueOrZero(value);
        String sign = normalized.signum() > 0 ? "+" : "";
        return sign + formatPercent(normalized);
    }

    private BigDecimal totalStartValue(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        return presenter.totalStartValue(metadata);
    }

    private long selectedPortfolioCount(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        return presenter.selectedPortfolioCount(metadata);
    }

    private String formatBaseCurrency(BigDecimal value,
                                      SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        return FormatUtil.formatCurrency(value, baseCurrency(metadata));
    }

    private BigDecimal valueOrZero(BigDecimal value) {
        return presenter.valueOrZero(value);
    }

    private boolean isZeroInflation(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        return presenter.isZeroInflation(metadata);
    }

    /**
     * Null metadata or a null base currency falls back to Currency.CHF.
     */
    private Currency baseCurrency(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        return metadata != null && metadata.baseCurrency() != null ? metadata.baseCurrency() : Currency.CHF;
    }

    private SimulationSnapshot lastSnapshot(List<SimulationSnapshot> snapshots) {
        return presenter.lastSnapshot(snapshots);
    }

    private BigDecimal nominalValue(BigDecimal realValue, SimulationSnapshot snapshot) {
        return presenter.nominalValue(realValue, snapshot);
    }

    private boolean hasNominalDifference(BigDecimal realValue, BigDecimal nominalValue) {
        return presenter.hasNominalDifference(realValue, nominalValue);
    }

    /**
     * "{0}" takes the persona name and "{1}" the current age, each shown as "-" when missing.
     */
    private String personBasis(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        String age = metadata.currentAge() != null ? String.valueOf(metadata.currentAge()) : "-";
        return text("basis.person.value")
            .replace("{0}", metadata.personaName() != null ? metadata.personaName() : "-")
            .replace("{1}", age);
    }

    /**
     * Rounds to two decimals and then strips zeros: 2.500 gives "2.5%", 3.00 gives "3%", null
     * gives "0%". toPlainString keeps 100.00, stripped to 1E+2, readable as "100%".
     */
    private String formatPercent(BigDecimal value) {
        BigDecimal normalized = value != null ? value : BigDecimal.ZERO;
        return normalized.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "%";
    }

    /**
     * A null target year is shown as "-".
     */
    private String periodLabel(LocalDate start, Integer targetYear) {
        return text("details.period.value")
            .replace("{0}", String.valueOf(year(start)))
            .replace("{1}", String.valueOf(targetYear != null ? targetYear : "-"));
    }

    private int year(LocalDate date) {
        return presenter.year(date);
    }

    /**
     * Every view text key goes through this prefix.
     */
    private String text(String key) {
        return i18n(key).prefix(I18N_PREFIX).get();
    }

    /**
     * The selection tour adapts to the current state through selectionTourSteps.
     */
    private void startSelectionTour() {
        guidedTour.start(selectionTourSteps());
    }

    private void startResultTour() {
        guidedTour.start(resultTourSteps());
    }

    /**
     * The purpose step of the header comes first, followed by the selection steps.
     */
    private List<GuidedTourStep> inputTourSteps() {
        List<GuidedTourStep> steps = new ArrayList<>();
        steps.add(tourStep("purpose", TOUR_HEADER));
        steps.addAll(selectionTourSteps());
        return steps;
    }

    /**
     * The asset-class step is included only while its button is visible, and the basis step only
     * for ready inputs, so no step points at a hidden anchor.
     */
    private List<GuidedTourStep> selectionTourSteps() {
        List<GuidedTourStep> steps = new ArrayList<>();
        steps.add(tourStep("person-age", TOUR_PERSON_AGE));
        steps.add(tourStep("portfolios", TOUR_PORTFOLIOS));
        if (assetClassButton.isVisible()) {
            steps.add(tourStep("asset-classes", TOUR_ASSET_CLASSES));
        }
        steps.add(tourStep("scenario-inflation", TOUR_SCENARIO_INFLATION));
        steps.add(tourStep("command", TOUR_COMMAND));
        if (isReady()) {
            steps.add(tourStep("basis", TOUR_BASIS));
        }
        return steps;
    }

    private List<GuidedTourStep> basisTourSteps() {
        return hasBasisTourTarget() ? List.of(tourStep("basis", TOUR_BASIS)) : List.of();
    }

    /**
     * Result steps are appended only after a result has been rendered.
     */
    private List<GuidedTourStep> fullTourSteps() {
        List<GuidedTourStep> steps = new ArrayList<>();
        steps.addAll(inputTourSteps());
        if (resultRendered.peek()) {
            steps.addAll(resultTourSteps());
        }
        return steps;
    }

    /**
     * The quality step depends on whether the current result area actually contains its anchor.
     */
    private List<GuidedTourStep> resultTourSteps() {
        List<GuidedTourStep> steps = new ArrayList<>();
        if (!resultRendered.peek()) {
            return steps;
        }
        steps.add(tourStep("result", TOUR_RESULT));
        if (hasResultQualityNotice()) {
            steps.add(tourStep("quality", TOUR_RESULT_QUALITY));
        }
        steps.add(tourStep("chart", TOUR_CHART));
        steps.add(tourStep("details", TOUR_DETAILS));
        steps.add(tourStep("variants", TOUR_VARIANTS));
        return steps;
    }

    private boolean hasResultQualityNotice() {
        return hasAnyComponentWithDataTourId(resultPanel, TOUR_RESULT_QUALITY);
    }

    /**
     * A recursive search through the component tree for an element whose data-tour-id attribute
     * equals the id.
     */
    private boolean hasAnyComponentWithDataTourId(Component root, String tourId) {
        if (root == null || tourId == null) {
            return false;
        }
        if (tourId.equals(root.getElement().getAttribute("data-tour-id"))) {
            return true;
        }
        return root.getChildren().anyMatch(child -> hasAnyComponentWithDataTourId(child, tourId));
    }

    /**
     * Each step reads "tour.<key>.title" and "tour.<key>.body" under the view prefix.
     */
    private GuidedTourStep tourStep(String key, String anchorId) {
        return new GuidedTourStep(anchorId, text("tour." + key + ".title"),
            text("tour." + key + ".body"));
    }

    /**
     * Rebuilt on every state refresh, so entries appear only when their targets exist: result
     * steps after a result, basis steps for ready inputs or a shown basis.
     */
    private void configureTourMenu() {
        if (tourMenu == null) {
            return;
        }
        tourMenu.removeAll();
        if (resultRendered.peek()) {
            tourMenu.addItem(tourMenuItem(VaadinIcon.LINE_CHART, text("tour.menu.result")),
                event -> startResultTour());
        }
        if (hasBasisTourTarget()) {
            tourMenu.addItem(tourMenuItem(VaadinIcon.INFO_CIRCLE_O, text("tour.menu.basis")),
                event -> guidedTour.start(basisTourSteps()));
        }
        tourMenu.addItem(tourMenuItem(VaadinIcon.FILTER, text("tour.menu.selection")),
            event -> startSelectionTour());
        tourMenu.addItem(tourMenuItem(VaadinIcon.PLAY, text("tour.menu.full")),
            event -> guidedTour.start(fullTourSteps()));
    }

    private Component tourMenuItem(VaadinIcon icon, String label) {
        HorizontalLayout item = new HorizontalLayout(icon.create(), new Span(label));
        item.addClassName("simple-retirement-tour-menu-item");
        item.setPadding(false);
        item.setSpacing(true);
        item.setAlignItems(FlexComponent.Alignment.CENTER);
        return item;
    }

    /** The basis step is offered when the inputs are ready or a basis panel is currently shown. */
    private boolean hasBasisTourTarget() {
        return isReady() || calculationBasisPanel.getComponentCount() > 0;
    }

    /**
     * The launcher becomes the target of a context menu that opens on click, and the entries are
     * filled right away from the current state.
     */
    @Override
    public void attachGuidedTourLauncher(Button launcher) {
        launcher.setText(text("tour.start"));
        launcher.setTooltipText(text("tour.start.tooltip"));
        launcher.addClassName("simple-retirement-tour-button");
        tourMenu = new ContextMenu(launcher);
        tourMenu.setOpenOnClick(true);
        configureTourMenu();
    }

    /**
     * Success notices stay three seconds and errors five, both at the top end.
     */
    private void showSuccess(String message) {
        Notification notification = Notification.show(message, 3000, Notification.Position.TOP_END);
        notification.addThemeVariants(NotificationVariant.LUMO_SUCCESS);
    }

    private void showError(String message) {
        Notification notification = Notification.show(message, 5000, Notification.Position.TOP_END);
        notification.addThemeVariants(NotificationVariant.LUMO_ERROR);
    }

    @Override
    public String getHeaderText() {
        return text("header");
    }

    @Override
    public String getI18nPrefix() {
        return I18N_PREFIX;
    }

    /**
     * Record equality over all six components is what decides CALCULATED versus STALE and whether
     * deferred handling runs. The compact constructor turns null into an empty set and copies the
     * rest with Set.copyOf, which throws NullPointerException on null elements and drops
     * duplicates by equals.
     */
    private record ProjectionInputState(Persona persona, Set<Portfolio> portfolios, Scenario scenario,
                                        Integer targetAge, Double inflationRate,
                                        boolean targetAgeManuallyEdited) {
        private ProjectionInputState {
            portfolios = portfolios == null ? Set.of() : Set.copyOf(portfolios);
        }

        /**
         * Inflation is not part of readiness because it always has a value on the setter paths.
         */
        private boolean isReady() {
            return persona != null && !portfolios.isEmpty() && scenario != null && targetAge != null;
        }

        /**
         * Only withManualTargetAge sets the manual flag. The other copies keep it, and only
         * clearSelection, which builds a fresh state, resets it.
         */
        private ProjectionInputState withPersona(Persona persona, Integer targetAge) {
            return new ProjectionInputState(persona, portfolios, scenario, targetAge, inflationRate,
                targetAgeManuallyEdited);
        }

        private ProjectionInputState withPortfolios(Set<Portfolio> portfolios) {
            return new ProjectionInputState(persona, portfolios, scenario, targetAge, inflationRate,
                targetAgeManuallyEdited);
        }

        private ProjectionInputState withScenario(Scenario scenario, Double inflationRate) {
            return new ProjectionInputState(persona, portfolios, scenario, targetAge, inflationRate,
                targetAgeManuallyEdited);
        }

        private ProjectionInputState withManualTargetAge(Integer targetAge) {
            return new ProjectionInputState(persona, portfolios, scenario, targetAge, inflationRate, true);
        }

        private ProjectionInputState withInflationRate(Double inflationRate) {
            return new ProjectionInputState(persona, portfolios, scenario, targetAge, inflationRate,
                targetAgeManuallyEdited);
        }
    }

    /**
     * Carries the real and nominal deltas for one sensitivity card. nominalUnchanged shows the
     * fixed text in place of a nominal amount.
     */
    private record SensitivityValue(BigDecimal realDelta, BigDecimal nominalDelta, boolean nominalUnchanged) {
    }

    /**
     * INCOMPLETE until isReady, READY before the first result, LOADING during a run, then
     * CALCULATED or FAILED. STALE means a result is shown but the inputs have changed since.
     */
    private enum ProjectionStatus {
        INCOMPLETE,
        READY,
        CALCULATED,
        STALE,
        LOADING,
        FAILED
    }
}
