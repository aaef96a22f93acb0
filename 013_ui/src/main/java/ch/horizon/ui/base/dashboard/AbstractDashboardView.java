/*
 * Builds a dashboard from the Spring-supplied stat providers and hosts a guided tour over it. On
 * each translation, initializeDashboard clears the layout and filters the providers by application
 * compatibility, feature flag and menu-view or hasAccess authorization. It sorts the remaining
 * providers by order, then renders them as either a tile grid with an action strip or an overview
 * of merged metrics, tasks and body sections. The provider calls are wrapped so that a failure is
 * logged and the provider is skipped, defaulted or replaced with error text. The tour is started
 * from the first-visit hint or an external launcher. While it runs, tourDrawerController holds the
 * nearest drawer-controlling ancestor, which step changes drive and which closing or detaching
 * releases.
 */
package ch.horizon.ui.base.dashboard;

import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.ui.base.tour.GuidedTour;
import ch.horizon.ui.base.tour.GuidedTourDrawerController;
import ch.horizon.ui.base.tour.GuidedTourHint;
import ch.horizon.ui.base.tour.GuidedTourStep;
import ch.horizon.ui.base.tour.HasGuidedTour;
import ch.horizon.ui.base.view.BaseView;
import ch.horizon.ui.base.workbench.WorkbenchMetricStrip;
import ch.horizon.ui.base.workbench.WorkbenchPageHeader;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.FeatureFlagService;
import ch.horizon.ui.navigation.MenuType;
import ch.horizon.ui.navigation.MenuVisibilityService;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.router.QueryParameters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.springframework.beans.factory.ObjectProvider;

/**
 * Abstract base class for dashboard views that provides a framework for
 * displaying dashboard tiles from multiple sources.
 * <p>
 * The dashboard view dynamically loads and displays components provided by
 * classes implementing the {@link DashboardStatProvider} interface. It
 * checks each provider's compatibility with the current application ID, its
 * feature flag and the current user's access (via the required menu view or
 * {@link DashboardStatProvider#hasAccess()}). Only compatible providers that the
 * user has access to will be displayed, sorted by their order.
 * </p>
 */
public abstract class AbstractDashboardView extends BaseView implements HasGuidedTour {
  /**
   * Returned by getI18nPrefix, so keys passed to i18n are relative to it, while getTranslation
   * calls below spell out the full key.
   */
  private static final String I18N_PREFIX_VIEW = "dashboard.view.";
  /**
   * Tour steps anchored to one of these sit inside the navigation drawer, so handleTourStepChange
   * opens the drawer for them and closes it for every other step.
   */
  private static final Set<String> DRAWER_TOUR_ANCHORS = Set.of(
      DashboardTourAnchors.MAIN_NAVIGATION,
      DashboardTourAnchors.NAVIGATION_SEARCH,
      DashboardTourAnchors.USER_MENU
  );

  /**
   * Streamed afresh on every rebuild, so each refresh filters the current set of provider beans
   * again.
   */
  private final ObjectProvider<DashboardStatProvider> statProviders;
  private final AppIdentity appIdentity;
  private final FeatureFlagService featureFlagService;
  private final MenuVisibilityService menuVisibilityService;
  /**
   * Action buttons for the tile layout; it is added to the view only when useOverviewLayout is
   * false, and renderActionStrip hides it when no action qualifies.
   */
  private final Div dashboardActions;
  /**
   * Receives tiles or overview sections; every rebuild empties it first, and it carries the TILES
   * tour anchor.
   */
  private final Div dashboardLayout;
  private final GuidedTour guidedTour;
  private final GuidedTourHint firstVisitTourHint;
  /**
   * Non-null only between a tour start that found a drawer-controlling ancestor and the next
   * restoreDrawerState; step changes are ignored while it is null.
   */
  private GuidedTourDrawerController tourDrawerController;
  private boolean initialized = false;
  /**
   * Created only for the overview layout, which is why translateView null-checks it.
   */
  private WorkbenchPageHeader overviewHeader;

  /**
   * Constructor that injects required services and initializes the dashboard view.
   * <p>
   * Sets up the UI framework for the dashboard view:
   * <ol>
   *   <li>Initializes the service dependencies</li>
   *   <li>Creates the action strip and the layout for the dashboard tiles</li>
   *   <li>Sets up the guided tour and its first-visit hint</li>
   * </ol>
   * </p>
   */
  public AbstractDashboardView(final NavigationService navigationService,
      final ObjectProvider<DashboardStatProvider> statProviders,
      final AppIdentity appIdentity,
      final FeatureFlagService featureFlagService,
      final MenuVisibilityService menuVisibilityService) {
    super(navigationService);
    this.statProviders = statProviders;
    this.appIdentity = appIdentity;
    this.featureFlagService = featureFlagService;
    this.menuVisibilityService = menuVisibilityService;

    addClassName("dashboard-view");
    setSizeFull();

    dashboardActions = new Div();
    dashboardActions.addClassName("dashboard-action-strip");
    dashboardLayout = new Div();
    dashboardLayout.addClassName("dashboard-grid");
    // Lets the "tiles" tour step point at the grid itself.
    GuidedTour.anchor(dashboardLayout, DashboardTourAnchors.TILES);
    // The tour and the hint share this key so that either of them marks the tour as seen for the
    // other; it reads appIdentity, which must already be assigned above.
    final var tourSeenStorageKey = tourSeenStorageKey();
    guidedTour = new GuidedTour();
    guidedTour.setSeenStorageKey(tourSeenStorageKey);
    // The intersection cast makes the lambda serializable, so the listener can be serialized
    // together with the component.
    guidedTour.addStepChangeListener((ComponentEventListener<GuidedTour.StepChangeEvent> & Serializable) event ->
        handleTourStepChange(event));
    // Closing the tour hands the drawer back to its normal state.
    guidedTour.addClosedListener((ComponentEventListener<GuidedTour.ClosedEvent> & Serializable) event ->
        restoreDrawerState());
    // The hint's start action runs the same path as the external launcher.
    firstVisitTourHint = new GuidedTourHint(tourSeenStorageKey, this::startDashboardTour);
    firstVisitTourHint.addClassName("dashboard-tour-hint");
    updateTourHintTexts();

    // Called from the constructor, so an override must not depend on subclass fields, which are
    // not yet initialized at this point.
    if (useOverviewLayout()) {
      addClassNames("flow-workbench", "flow-reference-workbench", "dashboard-overview");
      // An invisible button fills the header's action slot, so the overview header shows no
      // action.
      final var noAction = new Button();
      noAction.setVisible(false);
      overviewHeader = new WorkbenchPageHeader(noAction, false);
      // The overview layout leaves out the action strip and the first-visit hint.
      add(overviewHeader, dashboardLayout, guidedTour);
    } else {
      add(dashboardActions, firstVisitTourHint, dashboardLayout, guidedTour);
    }
  }

  /**
   * Read both here in the constructor and on every rebuild, so an override should return a
   * constant; otherwise the components added at construction would not match what
   * initializeDashboard renders.
   */
  protected boolean useOverviewLayout() {
    return false;
  }

  @Override
  protected void translateView() {
    super.translateView();
    updateTourHintTexts();
    if (overviewHeader != null) {
      overviewHeader.setText(getHeaderText(), i18n("overview.copy").get());
    }
    // Rebuilding here re-renders all tiles with the new translations after a locale change, and
    // gives the first build after the view is set up.
    initializeDashboard();
  }

  @Override
  protected void onAttach(final AttachEvent attachEvent) {
    super.onAttach(attachEvent);

    if (!initialized) {
      initialized = true;
    }
  }

  @Override
  protected void onDetach(final DetachEvent detachEvent) {
    // Ends any drawer presentation left over from a tour that was still running when the user
    // navigated away.
    restoreDrawerState();
    super.onDetach(detachEvent);
  }

  /**
   * Initializes or re-initializes the dashboard.
   * <p>
   * This method clears the existing dashboard tiles and adds all providers
   * compatible with the current application ID and user's security context.
   * The dashboard is also built whenever the view is translated; this method
   * can be called manually to refresh the dashboard content.
   * </p>
   */
  public void refreshDashboard() {
    initializeDashboard();
  }

  @Override
  public void attachGuidedTourLauncher(final Button launcher) {
    final var label = i18n("tour.start").get();
    launcher.setText(label);
    launcher.setTooltipText(i18n("tour.start.tooltip").get());
    launcher.setAriaLabel(label);
    launcher.addClassName("dashboard-tour-button");
    launcher.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event ->
        startDashboardTour());
  }

  /**
   * Resolves the drawer controller anew on each start. Without one, for example outside a drawer
   * layout, the tour still runs but never toggles the drawer.
   */
  private void startDashboardTour() {
    firstVisitTourHint.hideHint();
    tourDrawerController = findDrawerController().orElse(null);
    if (tourDrawerController != null) {
      tourDrawerController.beginGuidedTourDrawerPresentation();
    }
    guidedTour.start(dashboardTourSteps());
  }

  /**
   * Yields four steps, or five when navigation search is visible: a centered welcome, then tiles,
   * navigation, optional search and user menu. The list is returned immutable.
   */
  private List<GuidedTourStep> dashboardTourSteps() {
    final var steps = new ArrayList<>(List.of(
        GuidedTourStep.centered(
            i18n("tour.welcome.title").get(),
            i18n("tour.welcome.body").get()),
        tourStep("tiles", DashboardTourAnchors.TILES),
        tourStep("navigation", DashboardTourAnchors.MAIN_NAVIGATION)));
    if (appIdentity.isNavigationSearchVisible()) {
      steps.add(tourStep("search", DashboardTourAnchors.NAVIGATION_SEARCH));
    }
    steps.add(tourStep("user-menu", DashboardTourAnchors.USER_MENU));
    return List.copyOf(steps);
  }

  /**
   * Reads the keys "tour.<key>.title" and "tour.<key>.body"; for example, "search" reads
   * "tour.search.title" and "tour.search.body".
   */
  private GuidedTourStep tourStep(final String key, final String anchorId) {
    return new GuidedTourStep(
        anchorId,
        i18n("tour." + key + ".title").get(),
        i18n("tour." + key + ".body").get());
  }

  private void handleTourStepChange(final GuidedTour.StepChangeEvent event) {
    if (tourDrawerController == null) {
      return;
    }
    final var anchorId = event.getStep().anchorId();
    // A step with no anchor id, or anchored outside the drawer such as the tiles step, closes the
    // drawer.
    tourDrawerController.setGuidedTourDrawerVisible(anchorId != null && DRAWER_TOUR_ANCHORS.contains(anchorId));
  }

  /**
   * Safe to call repeatedly, because it is invoked both when the tour closes and when the view
   * detaches, and clears the field after the first call.
   */
  private void restoreDrawerState() {
    if (tourDrawerController != null) {
      tourDrawerController.endGuidedTourDrawerPresentation();
    }
    tourDrawerController = null;
  }

  /**
   * Walks up the parent chain and returns the nearest ancestor that implements the controller, or
   * empty at the root.
   */
  private Optional<GuidedTourDrawerController> findDrawerController() {
    var current = getParent().orElse(null);
    while (current != null) {
      if (current instanceof GuidedTourDrawerController drawerController) {
        return Optional.of(drawerController);
      }
      current = current.getParent().orElse(null);
    }
    return Optional.empty();
  }

  private String tourSeenStorageKey() {
    // Contains the application id, so each application tracks its seen state separately; for an
    // app id "crm" the key is "horizon.crm.dashboard.tour.v1.seen".
    return "horizon." + appIdentity.getAppId().getId() + ".dashboard.tour.v1.seen";
  }

  private void updateTourHintTexts() {
    // Guards calls made before the constructor has assigned the hint.
    if (firstVisitTourHint == null) {
      return;
    }
    firstVisitTourHint.setCopy(i18n("tour.hint.copy").get());
    firstVisitTourHint.setStartLabel(i18n("tour.hint.start").get());
    firstVisitTourHint.setDismissLabel(i18n("tour.hint.dismiss").get());
  }

  private void initializeDashboard() {
    // Both containers are emptied so that repeated rebuilds do not duplicate tiles or buttons.
    dashboardLayout.removeAll();
    dashboardActions.removeAll();

    // Feature states and visible menu views are fetched once per rebuild and shared by every
    // provider's check.
    final var featureStates = featureFlagService.getAllFeatureStates(appIdentity.getAppId().getId());
    final var visibleMenuViews = safeGetVisibleMenuViews();

    // Filters run cheapest-first: compatibility, then feature flag, then access. Sorting is
    // ascending by order, so a provider with order 10 precedes one with the default 100.
    final var activeProviders = statProviders.stream()
        .filter(this::safeIsCompatible)
        .filter(provider -> safeIsFeatureEnabled(provider, featureStates))
        .filter(provider -> safeIsAuthorized(provider, visibleMenuViews))
        .sorted(Comparator.comparingInt(this::safeGetOrder))
        .toList();

    // In the overview layout neither the action strip nor the tile empty text is produced, because
    // renderOverview handles emptiness itself.
    if (useOverviewLayout()) {
      renderOverview(activeProviders);
      return;
    }

    if (activeProviders.isEmpty()) {
      dashboardLayout.add(new Span(getTranslation("dashboard.view.empty")));
      return;
    }

    renderActionStrip(activeProviders, visibleMenuViews);
    for (final var provider : activeProviders) {
      try {
        final var component = provider.getStatComponent();
        // A null component produces no tile and no error text.
        if (component != null) {
          final var tileShell = new Div(component);
          // The tile size becomes a CSS class, for example WIDE gives "dashboard-tile-wide".
          tileShell.addClassNames("dashboard-tile", "dashboard-tile-" + safeGetTileSize(provider).name().toLowerCase());
          dashboardLayout.add(tileShell);
        }
      } catch (final Exception e) {
        logProviderFailure(provider, "create_component", e);
        final var errorSpan = new Span(getTranslation("dashboard.view.error.component",
            provider.getClass().getSimpleName()));
        errorSpan.addClassName("dashboard-component-error");
        dashboardLayout.add(errorSpan);
      }
    }
  }

  /**
   * Merges the contributions of all providers into one metric strip, one task section and the body
   * sections in provider order. A provider that fails contributes an "unavailable" note instead.
   */
  private void renderOverview(final List<DashboardStatProvider> providers) {
    final var metrics = new ArrayList<DashboardMetric>();
    final var tasks = new ArrayList<DashboardTask>();
    final var bodies = new ArrayList<Component>();
    for (final var provider : providers) {
      try {
        final var contribution = provider.getDashboardContent();
        // A null contribution is skipped without any placeholder.
        if (contribution == null) {
          continue;
        }
        metrics.addAll(contribution.metrics());
        tasks.addAll(contribution.tasks());
        if (contribution.body() != null) {
          contribution.body().addClassName("dashboard-overview-section");
          bodies.add(contribution.body());
        }
      } catch (final Exception exception) {
        logProviderFailure(provider, "create_component", exception);
        // The placeholder counts as a body, so it suppresses the empty text below.
        bodies.add(new Span(i18n("overview.unavailable").get()));
      }
    }

    if (!metrics.isEmpty()) {
      final var strip = new WorkbenchMetricStrip(3);
      strip.addClassName("dashboard-overview-metrics");
      strip.getElement().setAttribute("aria-label", i18n("overview.metrics").get());
      // Metrics are ordered globally by their own order value, independent of the order of the
      // providers that produced them.
      metrics.stream()
          .sorted(Comparator.comparingInt(DashboardMetric::order))
          .forEach(metric -> strip.addMetricWithContext(metric.label(), metric.value(), metric.context()));
      dashboardLayout.add(strip);
    }

    if (!tasks.isEmpty()) {
      final var taskList = new Div();
      taskList.addClassName("dashboard-overview-task-list");
      // Only the three tasks with the lowest priority values across all providers appear; for
      // priorities 5, 1, 3, 2 and 4, the tasks with 1, 2 and 3 are shown.
      tasks.stream()
          .sorted(Comparator.comparingInt(DashboardTask::priority))
          .limit(3)
          .forEach(task -> taskList.add(task.content()));

      final var attention = new WorkbenchSupportingSection(taskList);
      attention.setTitle(i18n("overview.tasks").get());
      attention.useTaskLayout();
      dashboardLayout.add(attention);
    }

    dashboardLayout.add(bodies.toArray(Component[]::new));
    // The empty text depends only on metrics and bodies.
    if (metrics.isEmpty() && bodies.isEmpty()) {
      dashboardLayout.add(new Span(i18n("empty").get()));
    }
  }

  /**
   * Collects each provider's primary action followed by its secondary actions, in provider order,
   * drops those that isActionVisible rejects and keeps the first five. For example, if provider A
   * yields four valid actions and provider B yields two, only B's first action makes the cut.
   */
  private void renderActionStrip(final List<DashboardStatProvider> activeProviders,
      final Set<Class<? extends Component>> visibleMenuViews) {
    final var actions = activeProviders.stream()
        .flatMap(provider -> Stream.concat(
            Stream.of(safeGetPrimaryAction(provider)),
            safeGetSecondaryActions(provider).stream()))
        .filter(action -> isActionVisible(action, visibleMenuViews))
        .limit(5)
        .toList();

    // Hiding the empty strip keeps it from occupying space above the grid.
    if (actions.isEmpty()) {
      dashboardActions.setVisible(false);
      return;
    }

    dashboardActions.setVisible(true);
    actions.forEach(action -> dashboardActions.add(createActionButton(action)));
  }

  private Button createActionButton(final DashboardAction action) {
    final var button = new Button(getTranslation(action.labelKey()));
    if (action.icon() != null) {
      button.setIcon(action.icon().create());
    }
    // Navigation actions get the subdued tertiary style; every other action type is styled as
    // primary.
    button.addThemeVariants(action.type() == DashboardActionType.NAVIGATE
        ? ButtonVariant.LUMO_TERTIARY
        : ButtonVariant.LUMO_PRIMARY);
    button.addClassName("dashboard-action-button");
    button.setEnabled(action.enabled());
    button.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event ->
        runDashboardAction(action));
    return button;
  }

  private void runDashboardAction(final DashboardAction action) {
    // Rechecks the action at click time because the button's listener holds the action itself.
    if (!action.enabled() || action.targetView() == null) {
      return;
    }
    // Plain actions go through the navigation service. Actions with parameters navigate via the UI
    // with query parameters, for example a create action adds "?action=create".
    if (action.queryParameters().isEmpty()) {
      navigationService.navigate(action.targetView());
    } else {
      UI.getCurrent().navigate(action.targetView(), QueryParameters.simple(action.queryParameters()));
    }
  }

  /**
   * A failing provider gets Integer.MAX_VALUE, which sorts it last instead of dropping it.
   */
  private int safeGetOrder(final DashboardStatProvider provider) {
    try {
      return provider.getOrder();
    } catch (final Exception e) {
      logProviderFailure(provider, "get_order", e);
      return Integer.MAX_VALUE;
    }
  }

  /**
   * Treats a failure as incompatible, so the provider is excluded.
   */
  private boolean safeIsCompatible(final DashboardStatProvider provider) {
    try {
      return provider.isCompatible(appIdentity.getAppId().getId());
    } catch (final Exception e) {
      logProviderFailure(provider, "check_compatibility", e);
      return false;
    }
  }

  /**
   * A null size or a failure falls back to COMPACT.
   */
  private DashboardTileSize safeGetTileSize(final DashboardStatProvider provider) {
    try {
      final var size = provider.getTileSize();
      return size == null ? DashboardTileSize.COMPACT : size;
    } catch (final Exception e) {
      logProviderFailure(provider, "get_tile_size", e);
      return DashboardTileSize.COMPACT;
    }
  }

  /**
   * A null result means no primary action; isActionVisible later drops it.
   */
  private DashboardAction safeGetPrimaryAction(final DashboardStatProvider provider) {
    try {
      return provider.getPrimaryAction();
    } catch (final Exception e) {
      logProviderFailure(provider, "get_primary_action", e);
      return null;
    }
  }

  private List<DashboardAction> safeGetSecondaryActions(final DashboardStatProvider provider) {
    try {
      final var actions = provider.getSecondaryActions();
      return actions == null ? List.of() : actions;
    } catch (final Exception e) {
      logProviderFailure(provider, "get_secondary_actions", e);
      return List.of();
    }
  }

  /**
   * A failure or null yields an empty set. Providers gated by a menu view and all actions are then
   * hidden, while providers that rely on hasAccess can still appear.
   */
  private Set<Class<? extends Component>> safeGetVisibleMenuViews() {
    try {
      final var visibleMenuViews = menuVisibilityService.getVisibleMenuViewClasses(MenuType.MAIN);
      return visibleMenuViews == null ? Set.of() : visibleMenuViews;
    } catch (final Exception e) {
      logDashboardFailure("load_visible_menu_views", "MenuVisibilityService", e);
      return Set.of();
    }
  }

  /**
   * A required menu view takes precedence, so hasAccess is consulted only when the provider names
   * no view.
   */
  private boolean safeIsAuthorized(final DashboardStatProvider provider,
      final Set<Class<? extends Component>> visibleMenuViews) {
    try {
      final var requiredView = provider.getRequiredMenuViewClass();
      if (requiredView != null) {
        return isViewVisible(requiredView, visibleMenuViews);
      }
      return provider.hasAccess();
    } catch (final Exception e) {
      logProviderFailure(provider, "check_access", e);
      return false;
    }
  }

  private boolean safeIsFeatureEnabled(final DashboardStatProvider provider,
      final Map<String, Boolean> featureStates) {
    try {
      return isFeatureEnabled(provider, featureStates);
    } catch (final Exception e) {
      logProviderFailure(provider, "check_feature", e);
      return false;
    }
  }

  private void logProviderFailure(final DashboardStatProvider provider, final String operation,
      final Exception exception) {
    logDashboardFailure(operation, provider.getClass().getSimpleName(), exception);
  }

  /**
   * Emits one structured issue-candidate event carrying the failed operation and the provider type
   * name.
   */
  private void logDashboardFailure(final String operation, final String providerType, final Exception exception) {
    StructuredLogEvent.issueCandidate(IssueCandidateEventCode.DASHBOARD_PROVIDER_FAILED)
        .with(StructuredLogField.PROVIDER_OPERATION, operation)
        .with(StructuredLogField.PROVIDER_TYPE, providerType)
        .logError(LOG, "Dashboard provider operation failed", exception);
  }

  private boolean isActionVisible(final DashboardAction action,
      final Set<Class<? extends Component>> visibleMenuViews) {
    // An action needs a non-blank label key, the enabled flag and a target view that is visible in
    // the main menu.
    return action != null
        && action.enabled()
        && action.labelKey() != null
        && !action.labelKey().isBlank()
        && action.targetView() != null
        && isViewVisible(action.targetView(), visibleMenuViews);
  }

  /**
   * Matches in either inheritance direction: a required view counts as visible if it equals a
   * visible view, is a supertype of one or is a subtype of one. An empty set never matches.
   */
  private boolean isViewVisible(final Class<? extends Component> requiredView,
      final Set<Class<? extends Component>> visibleMenuViews) {
    return visibleMenuViews.stream()
        .anyMatch(visibleView -> requiredView.equals(visibleView)
            || requiredView.isAssignableFrom(visibleView)
            || visibleView.isAssignableFrom(requiredView));
  }

  private boolean isFeatureEnabled(final DashboardStatProvider provider, final Map<String, Boolean> featureStates) {
    final var key = provider.getFeatureKey();
    // A null or blank key means the provider is not gated by any feature flag.
    if (key == null || key.isBlank()) {
      return true;
    }
    // Keys are upper-cased before lookup, so "reports" is looked up as "REPORTS"; a key missing
    // from the map counts as disabled.
    return featureStates.getOrDefault(key.toUpperCase(), false);
  }

  @Override
  public String getHeaderText() {
    return i18n("title").get();
  }

  @Override
  public String getI18nPrefix() {
    return I18N_PREFIX_VIEW;
  }
}
