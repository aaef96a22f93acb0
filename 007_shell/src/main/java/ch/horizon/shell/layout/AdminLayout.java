/*
 * Builds the application shell: a navbar with a drawer toggle, breadcrumbs and per-view action
 * buttons, and a drawer holding the logo, the navigation search, the main menu and a help/account
 * footer. The constructor builds the navbar once and registers signal effects that rebuild the
 * drawer whenever the locale signal changes. afterNavigation then refreshes the breadcrumbs, the
 * view actions and the highlighted menu item for each new view. Four value signals (display mode,
 * overlay, opened, tour expansion) drive the toggle's label, its aria-expanded value and the
 * compact CSS class, and setDrawerOpenedState keeps the opened signal in step with AppLayout's own
 * flag. Guided tours can force the drawer open for a while and later restore its earlier state.
 */
package ch.horizon.shell.layout;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.shell.navigation.MenuService;
import ch.horizon.shell.security.SecurityService;
import ch.horizon.ui.base.annotation.Breadcrumb;
import ch.horizon.ui.base.dialog.DialogThemeSupport;
import ch.horizon.ui.base.help.ContextHelpDialog;
import ch.horizon.ui.base.help.HasHelpContent;
import ch.horizon.ui.base.theme.ThemeLogoFactory;
import ch.horizon.ui.base.tour.GuidedTour;
import ch.horizon.ui.base.tour.GuidedTourDrawerController;
import ch.horizon.ui.base.tour.HasGuidedTour;
import ch.horizon.ui.base.user.ChangePasswordForm;
import ch.horizon.ui.base.util.SignalEffectSupport;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.view.HeaderTextView;
import ch.horizon.ui.event.PortalReadyEvent;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.MenuEntryDto;
import ch.horizon.ui.navigation.MenuType;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.util.I18nSupport;
import ch.horizon.user.model.User;
import ch.horizon.user.service.UserService;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.applayout.AppLayout;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Footer;
import com.vaadin.flow.component.html.Header;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.dom.DomEventListener;
import com.vaadin.flow.router.AfterNavigationEvent;
import com.vaadin.flow.router.AfterNavigationObserver;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.SignalComputation;
import com.vaadin.flow.signals.local.ValueSignal;

import jakarta.annotation.security.PermitAll;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.context.ApplicationEventPublisher;

/**
 * Shell layout that views render into. It also acts as the GuidedTourDrawerController, so guided
 * tours can show or hide the drawer through it without touching the user's stored display mode.
 */
@PermitAll
public class AdminLayout extends AppLayout implements I18nSupport, AfterNavigationObserver, GuidedTourDrawerController {

    private final NavigationService navigationService;
    private final SecurityService securityService;
    private final MenuService menuService;
    private final UserService userService;
    private final AppIdentity appIdentity;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Immutable copy of the injected providers, or an empty list when null was passed.
     * createUserFooterActions filters these providers by placement each time the footer is
     * rebuilt.
     */
    private final List<UserFooterActionProvider> userFooterActionProviders;
    /**
     * Persists the desktop drawer mode for each app id. The public constructor always uses the
     * local-storage singleton.
     */
    private final DrawerDisplayPreferenceStore drawerDisplayPreferenceStore;

    /**
     * Navbar pieces created once in addHeaderContent. afterNavigation and the breadcrumb methods
     * refill their children.
     */
    private Div viewTitleCluster;
    private Div viewBreadcrumbs;
    /**
     * Replaced on every updateViewActions call. It stays null for the PORTAL app and before the
     * first navigation, which is why the privacy effect checks for null.
     */
    private Button buttonPrivacy;
    private HorizontalLayout viewActionContainer;
    private Button buttonActionOverflow;
    private ContextMenu actionOverflowMenu;
    /**
     * Number of overflow entries added since the last clearActionOverflow. It is incremented even
     * when no menu could be created, and it alone decides whether the overflow button is visible.
     */
    private int overflowActionCount;
    /**
     * Drawer components that refreshDrawer recreates on every rebuild. The help and account groups
     * stay null when the user is not logged in or has nothing to show in them.
     */
    private AppNavigation mainNavigation;
    private TextField navigationSearch;
    private Details userNavigationRoot;
    private Details helpNavigationRoot;
    /**
     * Route view classes taken from the USER menu. createNavItem fills this list and refreshDrawer
     * clears it. updateCurrentNavigationItem opens the account group when the current view matches
     * one of these classes.
     */
    private final List<Class<? extends Component>> userNavigationTargets = new ArrayList<>();
    /**
     * Desktop drawer mode. It starts as FULL until the stored preference arrives.
     */
    private final ValueSignal<DrawerDisplayState> drawerDisplayState = new ValueSignal<>(DrawerDisplayState.FULL);
    /**
     * True while AppLayout renders the drawer as an overlay (the narrow layout). The
     * overlay-changed listener and advanceDrawerDisplayState set it.
     */
    private final ValueSignal<Boolean> drawerOverlayState = new ValueSignal<>(false);
    /**
     * Signal copy of AppLayout's opened flag, so the computed toggle label and aria-expanded value
     * react to it.
     */
    private final ValueSignal<Boolean> drawerOpenedState = new ValueSignal<>(true);
    /**
     * True while a guided tour wants the drawer shown. It overrides both the compact class and the
     * display mode in updateDrawerPresentation.
     */
    private final ValueSignal<Boolean> drawerTourExpandedState = new ValueSignal<>(false);
    /**
     * Guards against reading the stored preference more than once when the layout is attached
     * again.
     */
    private boolean drawerPreferenceRestored;
    /**
     * Set on the first desktop toggle click. A preference callback that arrives after that click
     * then leaves the user's choice alone.
     */
    private boolean drawerPreferenceChangedByUser;
    private boolean drawerTourPresentationActive;
    /**
     * Drawer opened flag captured when a tour presentation begins. It is null outside a tour, so
     * no restore happens then.
     */
    private Boolean drawerOpenedBeforeTour;
    /**
     * The drawer's only child. refreshDrawer empties and refills it instead of replacing the
     * drawer content.
     */
    private final Div drawerWrapper = new Div();

    public AdminLayout(NavigationService navigationService,
                       SecurityService securityService,
                       MenuService menuService,
                       UserService userService,
                       AppIdentity appIdentity,
                       ApplicationEventPublisher eventPublisher,
                       List<UserFooterActionProvider> userFooterActionProviders) {

        // Uses the browser local-storage preference store.
        this(navigationService, securityService, menuService, userService, appIdentity, eventPublisher,
                userFooterActionProviders, LocalStorageDrawerDisplayPreferenceStore.INSTANCE);
    }

    /**
     * Package-private variant that accepts another preference store. A null store fails at once
     * with NullPointerException, while a null provider list just means no footer actions.
     */
    AdminLayout(NavigationService navigationService,
                SecurityService securityService,
                MenuService menuService,
                UserService userService,
                AppIdentity appIdentity,
                ApplicationEventPublisher eventPublisher,
                List<UserFooterActionProvider> userFooterActionProviders,
                DrawerDisplayPreferenceStore drawerDisplayPreferenceStore) {

        this.navigationService = navigationService;
        this.securityService = securityService;
        this.menuService = menuService;
        this.userService = userService;
        this.appIdentity = appIdentity;
        this.eventPublisher = eventPublisher;
        this.userFooterActionProviders = userFooterActionProviders == null
                ? List.of()
                : List.copyOf(userFooterActionProviders);
        this.drawerDisplayPreferenceStore = Objects.requireNonNull(
                drawerDisplayPreferenceStore,
                "drawerDisplayPreferenceStore must not be null");

        // Runs before any UI is built, so the labels resolved while building the navbar see the
        // user's locale on UIContext.
        initUserLocale();
        configureShellClasses();

        // Makes the drawer the primary section, so it sits beside the navbar instead of below it.
        setPrimarySection(Section.DRAWER);
        addHeaderContent();

        drawerWrapper.setSizeFull();
        drawerWrapper.addClassName("drawer-wrapper");
        // Added empty here; the locale effect registered in initializePresentationEffects fills it
        // through refreshDrawer.
        addToDrawer(drawerWrapper);
        registerResponsiveDrawerListeners();
        initializePresentationEffects();
    }

    /**
     * Adds a generic shell class and one derived from the app id, e.g. "app-shell-" followed by
     * the id. The FINFLOW app gets one extra class.
     */
    private void configureShellClasses() {
        AppIdentifier currentApp = appIdentity.getAppId();
        addClassNames("app-shell", "app-shell-" + currentApp.getId());
        if (currentApp == AppIdentifier.FINFLOW) {
            addClassName("finance-workbench-shell");
        }
    }

    /**
     * Sets the UI locale from the logged-in user's profile and leaves it untouched for anonymous
     * users. With a non-empty country, language and country are combined, e.g. "de" and "CH" give
     * de_CH. Otherwise the language value is parsed as a language tag, so a value such as "de-CH"
     * still yields a region.
     */
    private void initUserLocale() {
        if (securityService.isLoggedIn()) {
            User user = securityService.getUser();

            String language = user.getLanguage();
            String country = user.getCountry();

            Locale locale;
            if (country != null && !country.isEmpty()) {
                locale = Locale.of(language, country);
            } else {
                locale = Locale.forLanguageTag(language);
            }

            UIContext.setLocale(locale);
        }
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        // Steps run in this order: announce the ready portal, write the current privacy flag back
        // through its setter, load the theme preference, restore the drawer mode, and finally open
        // the forced password dialog if one is required.
        super.onAttach(attachEvent);
        eventPublisher.publishEvent(new PortalReadyEvent(this, attachEvent.getUI()));
        UIContext.setPrivacyMode(UIContext.isPrivacyMode());
        UIContext.bootstrapThemePreference();
        restoreDrawerDisplayPreference(attachEvent.getUI());
        // Runs on every attach, so a user who must change the password gets the dialog again after
        // re-attaching until the change is made.
        checkPasswordChangeRequired();
    }

    /**
     * Reads the stored drawer mode once, with FULL as the default. The callback applies the stored
     * state only if the user has not already clicked the toggle. It adds the ready class in both
     * cases.
     */
    private void restoreDrawerDisplayPreference(UI ui) {
        if (drawerPreferenceRestored) {
            return;
        }
        drawerPreferenceRestored = true;
        drawerDisplayPreferenceStore.read(
                ui,
                appIdentity.getAppId(),
                DrawerDisplayState.FULL,
                state -> {
                    if (!drawerPreferenceChangedByUser) {
                        setDrawerDisplayState(state);
                    }
                    addClassName("app-shell-drawer-preference-ready");
                });
    }

    /**
     * Listens for client-side events from the app layout element. The intersection casts make the
     * lambdas serializable together with the session.
     */
    private void registerResponsiveDrawerListeners() {
        getElement().addEventListener(
                "overlay-changed",
                (DomEventListener & Serializable) event -> synchronizeResponsiveDrawerState());
        getElement().addEventListener(
                "drawer-opened-changed",
                (DomEventListener & Serializable) event -> drawerOpenedState.set(isDrawerOpened()));
    }

    /**
     * Entering overlay mode always closes the drawer. Leaving it recomputes the opened flag from
     * the desktop mode or the tour state.
     */
    private void synchronizeResponsiveDrawerState() {
        boolean overlay = isOverlay();
        drawerOverlayState.set(overlay);
        if (overlay) {
            setDrawerOpenedState(false);
        } else {
            updateDrawerPresentation();
        }
    }

    /**
     * Each effect reads a signal first so it reruns when that signal changes. A locale change
     * rebuilds the whole drawer, and a privacy change refreshes the navbar privacy button.
     */
    private void initializePresentationEffects() {
        SignalEffectSupport.bindOnFirstAttach(this, () -> {
            UIContext.localeSignal().get();
            refreshDrawer();
        });
        SignalEffectSupport.bindOnFirstAttach(this, () -> {
            UIContext.privacyModeSignal().get();
            if (buttonPrivacy != null) {
                updatePrivacyButton(buttonPrivacy);
            }
        });
    }

    /**
     * Rebuilds the drawer while keeping the user's context. Before clearing, it captures the
     * mobile folder path, the search query (only when search is visible, otherwise empty) and
     * which footer groups are open. It restores them afterwards, and only when a previous
     * navigation existed, so the first build keeps its defaults.
     */
    private void refreshDrawer() {
        List<String> mobilePath = mainNavigation == null ? null : mainNavigation.getMobileFolderPath();
        String query = navigationSearch != null && appIdentity.isNavigationSearchVisible()
                ? navigationSearch.getValue()
                : "";
        boolean accountOpened = userNavigationRoot != null && userNavigationRoot.isOpened();
        boolean helpOpened = helpNavigationRoot != null && helpNavigationRoot.isOpened();

        drawerWrapper.removeAll();
        userNavigationRoot = null;
        helpNavigationRoot = null;
        // Cleared because createFooter registers the user-menu targets again.
        userNavigationTargets.clear();

        Div logo = createThemeLogo();

        Button home = new Button();
        home.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event ->
                navigationService.navigate(appIdentity.getAuthenticatedStartRoute()));
        home.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        home.addClassName("drawer-home-link");
        home.setAriaLabel(appIdentity.getAppTitle());
        home.getElement().appendChild(logo.getElement());

        Button close = new Button(VaadinIcon.CLOSE.create(),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> setDrawerOpenedState(false));
        close.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
        close.addClassName("drawer-mobile-close");
        String closeLabel = i18n("admin.layout.navigation.close").get();
        close.setAriaLabel(closeLabel);
        close.setTooltipText(closeLabel);

        Header header = new Header(home, close);
        header.addClassName("drawer-header");

        // The main navigation is created before the search field and the footer, so both can refer
        // to it through the field.
        Component navigation = createNavigation();
        Div scrollContent = new Div(createNavigationSearch(), navigation, createFooter());
        scrollContent.addClassName("drawer-scroll-content");

        Scroller scroller = new Scroller(scrollContent);
        scroller.setScrollDirection(Scroller.ScrollDirection.VERTICAL);
        scroller.addClassName("drawer-scroller");
        drawerWrapper.add(header, scroller);
        // Runs after the footer exists, so the account group can open for user-menu views. The
        // restore below then overrides that with the group states captured before the rebuild.
        updateCurrentNavigationItem();
        if (mobilePath != null) {
            mainNavigation.restoreMobileFolderPath(mobilePath);
            if (userNavigationRoot != null) {
                userNavigationRoot.setOpened(accountOpened);
            }
            if (helpNavigationRoot != null) {
                helpNavigationRoot.setOpened(helpOpened);
            }
        }
        // Setting the saved query fires the search field's value-change listener, which re-applies
        // the filter to the freshly built menu. createNavigationSearch has always run by this
        // point, so the field is set.
        navigationSearch.setValue(query);
    }

    /**
     * Builds a full and a compact logo, each with variants for the three theme logo paths. A
     * wrapper div holds both, and its switch class lets styling show the one that fits the drawer
     * mode.
     */
    private Div createThemeLogo() {
        Div fullLogo = createThemeLogoPair(
                appIdentity.getLogoPath(),
                appIdentity.getDarkLogoPath(),
                appIdentity.getJarvisLogoPath(),
                "drawer-logo-full");
        Div compactLogo = createThemeLogoPair(
                appIdentity.getCompactLogoPath(),
                appIdentity.getCompactDarkLogoPath(),
                appIdentity.getCompactJarvisLogoPath(),
                "drawer-logo-compact");

        Div logo = new Div(fullLogo, compactLogo);
        logo.addClassNames("drawer-logo-switch", "cursor-pointer");
        return logo;
    }

    private Div createThemeLogoPair(String logoPath,
                                    String darkLogoPath,
                                    String jarvisLogoPath,
                                    String variantClassName) {
        return ThemeLogoFactory.create(
                logoPath,
                darkLogoPath,
                jarvisLogoPath,
                appIdentity.getAppTitle(),
                "app-logo",
                variantClassName);
    }

    /**
     * Built even when search is hidden, so refreshDrawer can always set its value. EAGER mode
     * filters the main navigation on every keystroke, and a null navigation is simply ignored.
     */
    private TextField createNavigationSearch() {
        TextField search = new TextField();
        GuidedTour.anchor(search, "dashboard-tour-navigation-search");
        search.addClassName("drawer-search");
        search.setVisible(appIdentity.isNavigationSearchVisible());
        search.setWidthFull();
        search.setClearButtonVisible(true);
        String searchLabel = i18n("admin.layout.navigation.search").get();
        search.setPlaceholder(searchLabel);
        search.setAriaLabel(searchLabel);
        search.setPrefixComponent(VaadinIcon.SEARCH.create());
        search.setValueChangeMode(ValueChangeMode.EAGER);
        search.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
            if (mainNavigation != null) {
                mainNavigation.filter(event.getValue());
            }
        });
        navigationSearch = search;
        return search;
    }

    /**
     * The label describes the click action: while privacy mode is active, the button shows the
     * slashed eye and the "off" label.
     */
    private void updatePrivacyButton(Button button) {
        boolean active = UIContext.isPrivacyMode();
        String label = i18n(active ? "global.button.privacy.off" : "global.button.privacy.on").get();

        button.setIcon(active ? VaadinIcon.EYE_SLASH.create() : VaadinIcon.EYE.create());
        button.setTooltipText(label);
        button.setAriaLabel(label);
    }


    /**
     * The dialog opened here is built in required mode, so Esc and outside clicks cannot dismiss
     * it.
     */
    private void checkPasswordChangeRequired() {
        if (securityService.isLoggedIn()
                && securityService.getUser().isPasswordChangeRequired()) {

            Dialog dialog = createChangePasswordDialog(true);
            dialog.open();
        }
    }

    @Override
    public String getI18nPrefix() {
        // An empty prefix, so every i18n key in this class is given in full.
        return "";
    }

    @Override
    public void afterNavigation(AfterNavigationEvent event) {
        String headerText = "";
        if (getContent() instanceof HeaderTextView headerTextView) {
            headerText = headerTextView.getHeaderText();
        }

        List<BreadcrumbItem> breadcrumbs = resolveBreadcrumbItems(getContent(), headerText);
        renderBreadcrumbs(breadcrumbs);
        viewTitleCluster.setVisible(!breadcrumbs.isEmpty());

        updateViewActions();
        updateCurrentNavigationItem();
        if (isOverlay()) {
            if (navigationSearch != null) {
                navigationSearch.clear();
            }
            setDrawerOpenedState(false);
        }
    }

    /**
     * Rebuilds the navbar actions for the current view. Each action is added twice: as an inline
     * button and as an entry in the overflow menu. Privacy applies to every app except PORTAL, the
     * tour only to HasGuidedTour views, and help only when the view returns help content and asks
     * for the header button.
     */
    private void updateViewActions() {
        viewActionContainer.removeAll();
        clearActionOverflow();

        if (appIdentity.getAppId() != AppIdentifier.PORTAL) {
            buttonPrivacy = new Button();
            buttonPrivacy.addThemeVariants(ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_CONTRAST);
            updatePrivacyButton(buttonPrivacy);
            buttonPrivacy.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event ->
                    UIContext.togglePrivacyMode());
            buttonPrivacy.addClassNames("navbar-action-button", "cursor-pointer");
            viewActionContainer.add(buttonPrivacy);
            addOverflowItem(
                    createActionMenuItem(
                            UIContext.isPrivacyMode() ? VaadinIcon.EYE_SLASH : VaadinIcon.EYE,
                            i18n(UIContext.isPrivacyMode() ? "global.button.privacy.off" : "global.button.privacy.on").get()),
                    UIContext::togglePrivacyMode);
        }

        if (getContent() instanceof HasGuidedTour guidedTourProvider) {
            Button buttonTour = new Button(VaadinIcon.PLAY.create());
            buttonTour.addThemeVariants(ButtonVariant.LUMO_CONTRAST);
            buttonTour.addClassNames("navbar-action-button", "cursor-pointer");
            guidedTourProvider.attachGuidedTourLauncher(buttonTour);
            buttonTour.setIcon(VaadinIcon.PLAY.create());
            viewActionContainer.add(buttonTour);
            Button menuTour = new Button(i18n("global.button.tour").get(), VaadinIcon.PLAY.create());
            menuTour.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            menuTour.addClassNames("navbar-overflow-action", "cursor-pointer");
            guidedTourProvider.attachGuidedTourLauncher(menuTour);
            menuTour.setIcon(VaadinIcon.PLAY.create());
            addOverflowComponent(menuTour);
        }

        if (getContent() instanceof HasHelpContent helpProvider) {
            Component helpContent = helpProvider.getHelpContent();
            if (helpContent != null && helpProvider.showHeaderHelpButton()) {
                Button buttonHelp = new Button(VaadinIcon.QUESTION_CIRCLE.create());
                buttonHelp.addThemeVariants(ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_CONTRAST);
                buttonHelp.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                    String title = resolveHelpTitle(helpProvider);
                    ContextHelpDialog dialog = new ContextHelpDialog(title, helpContent);
                    dialog.open();
                });
                String helpLabel = i18n("global.button.help").get();
                buttonHelp.setTooltipText(helpLabel);
                buttonHelp.setAriaLabel(helpLabel);
                buttonHelp.addClassNames("navbar-action-button", "cursor-pointer");
                viewActionContainer.add(buttonHelp);
                addOverflowItem(
                        createActionMenuItem(VaadinIcon.QUESTION_CIRCLE, i18n("global.button.help").get()),
                        () -> {
                            String title = resolveHelpTitle(helpProvider);
                            ContextHelpDialog dialog = new ContextHelpDialog(title, helpContent);
                            dialog.open();
                        });
            }
        }

        // With no action at all, e.g. in the PORTAL app on a view without tour or help, the count
        // stays 0 and the overflow button is hidden.
        buttonActionOverflow.setVisible(overflowActionCount > 0);
    }

    /**
     * Picks the help dialog title. An explicit help title wins. If there is none, a HeaderTextView
     * with a non-empty header fills the title pattern, e.g. header "Invoices" becomes the
     * pattern's parameter. Otherwise the generic help label is used.
     */
    String resolveHelpTitle(HasHelpContent helpProvider) {
        String title = helpProvider.getHelpTitle();
        if (title == null && getContent() instanceof HeaderTextView view) {
            String viewTitle = view.getHeaderText();
            if (viewTitle != null && !viewTitle.isEmpty()) {
                return i18n("help.title.pattern").params(viewTitle).get();
            }
        }

        if (title == null) {
            return i18n("global.button.help").get();

        } else {
            return title;
        }
    }

    /**
     * Builds the navbar once. Its labels and classes are bound to computed signals, so later
     * changes to the drawer state or the locale update them without rebuilding the navbar.
     */
    private void addHeaderContent() {
        viewBreadcrumbs = new Div();
        viewBreadcrumbs.addClassName("navbar-breadcrumbs");

        viewTitleCluster = new Div(viewBreadcrumbs);
        viewTitleCluster.addClassName("navbar-view-title");
        viewTitleCluster.setVisible(false);

        viewActionContainer = new HorizontalLayout();
        viewActionContainer.setSpacing(true);
        viewActionContainer.setAlignItems(FlexComponent.Alignment.CENTER);
        viewActionContainer.addClassName("navbar-action-container");

        buttonActionOverflow = new Button(VaadinIcon.ELLIPSIS_V.create());
        buttonActionOverflow.addThemeVariants(
                ButtonVariant.LUMO_TERTIARY,
                ButtonVariant.LUMO_ICON,
                ButtonVariant.LUMO_CONTRAST);
        String overflowLabel = i18n("admin.layout.actions.more").get();
        buttonActionOverflow.setTooltipText(overflowLabel);
        buttonActionOverflow.setAriaLabel(overflowLabel);
        buttonActionOverflow.addClassNames("navbar-action-overflow", "cursor-pointer");
        buttonActionOverflow.setVisible(false);

        Button toggle = new Button(VaadinIcon.MENU.create());
        toggle.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_CONTRAST);
        toggle.addClassNames("navbar-drawer-toggle", "cursor-pointer");
        toggle.getElement().setAttribute("type", "button");
        // Reading the locale signal makes the label recompute on a language change. In overlay
        // mode the label says hide or show depending on the opened flag. On desktop it names the
        // mode that follows the current one.
        Signal<String> toggleLabel = Signal.computed((SignalComputation<String> & Serializable) () -> {
            UIContext.localeSignal().get();
            if (drawerOverlayState.get()) {
                return i18n(drawerOpenedState.get()
                        ? "admin.layout.navigation.hide"
                        : "admin.layout.navigation.show")
                        .get();
            }
            return drawerToggleLabel(drawerDisplayState.get());
        });
        toggle.getElement().bindAttribute("aria-label", toggleLabel);
        toggle.getElement().bindAttribute("title", toggleLabel);
        // Visible text appears only in overlay mode. On desktop the toggle shows just its icon.
        toggle.bindText(Signal.computed((SignalComputation<String> & Serializable) () -> {
            UIContext.localeSignal().get();
            return drawerOverlayState.get()
                    ? i18n("admin.layout.navigation.title").get()
                    : "";
        }));
        // In overlay mode this is the opened flag. On desktop every mode except HIDDEN counts as
        // expanded, so COMPACT reports true.
        toggle.getElement().bindAttribute("aria-expanded", Signal.computed((SignalComputation<String> & Serializable) () ->
                Boolean.toString(drawerOverlayState.get()
                        ? drawerOpenedState.get()
                        : drawerDisplayState.get() != DrawerDisplayState.HIDDEN)));
        toggle.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event ->
                advanceDrawerDisplayState());
        // The compact class applies only on desktop, only while no tour expands the drawer, and
        // only in COMPACT mode.
        getElement().getClassList().bind("app-shell-drawer-compact", Signal.computed(
                (SignalComputation<Boolean> & Serializable) () -> !drawerOverlayState.get()
                        && !drawerTourExpandedState.get()
                        && drawerDisplayState.get() == DrawerDisplayState.COMPACT));

        HorizontalLayout header = new HorizontalLayout(toggle, viewTitleCluster);
        header.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);

        Span spacer = new Span();
        spacer.addClassName("navbar-action-spacer");
        header.add(spacer);
        header.setFlexGrow(1, spacer);

        // In demo mode the navbar shows a status note, and its tooltip and aria label explain the
        // read-only state in the current locale.
        if (DemoAccess.isDemo()) {
            addClassName("app-shell-demo");
            Span demoHint = new Span();
            demoHint.addClassName("navbar-demo-status");
            demoHint.getElement().setAttribute("role", "note");
            i18n("admin.layout.demo-status").bindText(demoHint);
            Signal<String> demoDescription = Signal.computed((SignalComputation<String> & Serializable) () -> {
                UIContext.localeSignal().get();
                return i18n("admin.layout.demo-read-only").get();
            });
            demoHint.getElement().bindAttribute("aria-label", demoDescription);
            demoHint.getElement().bindAttribute("title", demoDescription);
            header.add(demoHint);
        }

        header.add(viewActionContainer);
        header.add(buttonActionOverflow);

        header.setWidthFull();
        header.addClassNames("app-navbar-content", "py-0", "px-m");
        // The false argument places the content in the top navbar rather than the touch-optimized
        // bottom bar.
        addToNavbar(false, header);
    }

    /**
     * Forwards a click on the current breadcrumb to views that support header clicks.
     */
    private void clickButtonTitle() {
        if (getContent() instanceof HeaderTextView view) {
            view.clickHeader();
        }
    }

    /**
     * Expanding a main menu item collapses the footer groups, so only one drawer group is open at
     * a time.
     */
    private Component createNavigation() {
        mainNavigation = new AppNavigation(menuService.getAvailableMenuEntries(MenuType.MAIN));
        mainNavigation.setItemExpandedHandler(this::collapseUserNavigation);
        GuidedTour.anchor(mainNavigation, "dashboard-tour-main-navigation");
        return mainNavigation;
    }

    private void collapseUserNavigation() {
        if (userNavigationRoot != null) {
            userNavigationRoot.setOpened(false);
        }
        if (helpNavigationRoot != null) {
            helpNavigationRoot.setOpened(false);
        }
    }

    /**
     * Handles a toggle click. In overlay mode, which either the signal or AppLayout's own flag can
     * report, it only flips the drawer open or closed and stores nothing. On desktop a closed
     * drawer always reopens as FULL. Otherwise the mode advances via next(), and the new mode is
     * marked as the user's choice and persisted. peek reads the signals without subscribing to
     * them.
     */
    private void advanceDrawerDisplayState() {
        boolean overlay = drawerOverlayState.peek() || isOverlay();
        if (overlay) {
            drawerOverlayState.set(true);
            setDrawerOpenedState(!isDrawerOpened());
            return;
        }

        DrawerDisplayState currentState = drawerDisplayState.peek();
        DrawerDisplayState nextState = !isDrawerOpened()
                ? DrawerDisplayState.FULL
                : currentState.next();
        drawerPreferenceChangedByUser = true;
        setDrawerDisplayState(nextState);
        drawerDisplayPreferenceStore.store(UI.getCurrent(), appIdentity.getAppId(), nextState);
    }

    /**
     * A null state falls back to FULL.
     */
    private void setDrawerDisplayState(DrawerDisplayState state) {
        DrawerDisplayState effectiveState = state == null ? DrawerDisplayState.FULL : state;
        drawerDisplayState.set(effectiveState);
        updateDrawerPresentation();
    }

    /**
     * Derives the opened flag from the state. A tour expansion always opens the drawer. In overlay
     * mode nothing changes here, because the toggle and the overlay listener control the opened
     * flag. On desktop the drawer is open unless the mode is HIDDEN.
     */
    private void updateDrawerPresentation() {
        DrawerDisplayState state = drawerDisplayState.peek();
        if (drawerTourExpandedState.peek()) {
            setDrawerOpenedState(true);
        } else if (!drawerOverlayState.peek()) {
            setDrawerOpenedState(state != DrawerDisplayState.HIDDEN);
        }
    }

    /**
     * Every opened change made by this class goes through here, so the signal and AppLayout agree.
     * Changes made on the client reach the signal through the drawer-opened-changed listener.
     */
    private void setDrawerOpenedState(boolean opened) {
        drawerOpenedState.set(opened);
        setDrawerOpened(opened);
    }

    @Override
    public void beginGuidedTourDrawerPresentation() {
        if (drawerTourPresentationActive) {
            return;
        }
        drawerTourPresentationActive = true;
        drawerOpenedBeforeTour = isDrawerOpened();
    }

    @Override
    public void setGuidedTourDrawerVisible(boolean visible) {
        if (!drawerTourPresentationActive) {
            beginGuidedTourDrawerPresentation();
        }
        drawerTourExpandedState.set(visible);

        if (visible) {
            setDrawerOpenedState(true);
        } else if (drawerOpenedBeforeTour != null) {
            setDrawerOpenedState(drawerOpenedBeforeTour);
        }
    }

    @Override
    public void endGuidedTourDrawerPresentation() {
        if (!drawerTourPresentationActive) {
            return;
        }

        drawerTourExpandedState.set(false);
        if (drawerOpenedBeforeTour != null) {
            setDrawerOpenedState(drawerOpenedBeforeTour);
        }
        drawerOpenedBeforeTour = null;
        drawerTourPresentationActive = false;
    }

    /**
     * The key names the mode that clicking leads to from the given state, e.g. FULL shows the
     * compact label. A null state is treated as FULL.
     */
    private String drawerToggleLabel(DrawerDisplayState state) {
        String key = switch (state == null ? DrawerDisplayState.FULL : state) {
            case FULL -> "admin.layout.navigation.compact";
            case COMPACT -> "admin.layout.navigation.hide";
            case HIDDEN -> "admin.layout.navigation.show";
        };
        return i18n(key).get();
    }

    /**
     * Syncs the drawer with the current view. It closes the help group, lets the main navigation
     * highlight the view, and opens the account group only when the view's class is one of the
     * user-menu targets or a subclass of one.
     */
    private void updateCurrentNavigationItem() {
        if (helpNavigationRoot != null) {
            helpNavigationRoot.setOpened(false);
        }
        if (mainNavigation != null) {
            mainNavigation.updateCurrentItem(getContent());
        }
        if (userNavigationRoot != null) {
            Class<?> current = getContent() == null ? null : getContent().getClass();
            userNavigationRoot.setOpened(current != null
                    && userNavigationTargets.stream().anyMatch(target -> target.isAssignableFrom(current)));
        }
    }

    /**
     * Returns an empty footer for anonymous users. Otherwise it adds an optional help group,
     * present only when providers supply help actions. It then adds the account group with the
     * user-menu routes, the account provider actions, the password item (unless password
     * management is external) and logout. The listeners keep at most one drawer group open, and
     * closing the account group collapses its nested routes.
     */
    private Footer createFooter() {
        Footer footer = new Footer();
        footer.addClassName("drawer-footer");

        if (!securityService.isLoggedIn()) {
            return footer;
        }

        createUserFooterActions(UserFooterActionPlacement.HELP).ifPresent(helpActions -> {
            Span label = new Span(i18n("admin.layout.user.version").get());
            label.addClassName("app-nav-item-label");
            Div summary = new Div(VaadinIcon.QUESTION_CIRCLE.create(), label);
            summary.addClassName("drawer-help-summary");
            helpNavigationRoot = new Details(summary, helpActions);
            helpNavigationRoot.addClassNames("drawer-menu-group", "help-navigation-root");
            helpNavigationRoot.addOpenedChangeListener((ComponentEventListener<Details.OpenedChangeEvent> & Serializable) event -> {
                if (event.isOpened()) {
                    if (userNavigationRoot != null) {
                        userNavigationRoot.setOpened(false);
                    }
                    if (mainNavigation != null) {
                        mainNavigation.collapseExpandedItems();
                    }
                }
            });
            footer.add(helpNavigationRoot);
        });

        Div accountContent = new Div();
        accountContent.addClassName("user-navigation-panel");

        SideNav routes = new SideNav();
        routes.addClassName("user-navigation");
        for (MenuEntryDto entry : menuService.getAvailableMenuEntries(MenuType.USER)) {
            routes.addItem(createNavItem(entry));
        }
        if (!routes.getItems().isEmpty()) {
            accountContent.add(routes);
        }

        createUserFooterActions(UserFooterActionPlacement.ACCOUNT)
                .ifPresent(accountActions -> accountContent.add(accountActions));

        SideNav actions = new SideNav();
        actions.addClassNames("user-navigation", "user-navigation-actions");
        if (!securityService.isPasswordManagementExternal()) {
            SideNavItem passwordItem = new SideNavItem(i18n("change-password.title").get());
            passwordItem.setPrefixComponent(VaadinIcon.PASSWORD.create());
            configureNavigationAction(passwordItem, this::openChangePasswordDialog);
            passwordItem.addClassNames("user-navigation-action", "user-navigation-password", "cursor-pointer");
            registerFooterNavigationLabel(passwordItem, i18n("change-password.title").get());
            actions.addItem(passwordItem);
        }

        SideNavItem logoutItem = new SideNavItem(i18n("admin.layout.button.logout").get());
        logoutItem.setPrefixComponent(VaadinIcon.SIGN_OUT.create());
        configureNavigationAction(logoutItem, securityService::logout);
        logoutItem.addClassNames("user-navigation-action", "user-navigation-logout", "cursor-pointer");
        registerFooterNavigationLabel(logoutItem, i18n("admin.layout.button.logout").get());
        actions.addItem(logoutItem);
        accountContent.add(actions);

        // The group summary shows the user's avatar initials, name and email.
        userNavigationRoot = new Details(createUserIdentity(securityService.getUser()), accountContent);
        userNavigationRoot.addClassNames("drawer-menu-group", "user-navigation", "user-navigation-root");
        GuidedTour.anchor(userNavigationRoot, "dashboard-tour-user-menu");
        userNavigationRoot.addOpenedChangeListener((ComponentEventListener<Details.OpenedChangeEvent> & Serializable) event -> {
            if (event.isOpened()) {
                if (helpNavigationRoot != null) {
                    helpNavigationRoot.setOpened(false);
                }
                if (mainNavigation != null) {
                    mainNavigation.collapseExpandedItems();
                }
            } else {
                NavigationAccordion.collapse(routes.getItems());
            }
        });
        footer.add(userNavigationRoot);

        return footer;
    }

    /**
     * Makes a SideNavItem work as a button: it becomes focusable, is announced as a button, and
     * runs the action on click and on Enter or Space. listenOn scopes the shortcuts to the item
     * itself.
     */
    private void configureNavigationAction(SideNavItem item, Runnable action) {
        item.getElement().setAttribute("tabindex", "0");
        item.getElement().setAttribute("role", "button");
        item.getElement().addEventListener("click", (DomEventListener & Serializable) event -> action.run());
        Shortcuts.addShortcutListener(item, (Command & Serializable) action::run, Key.ENTER).listenOn(item);
        Shortcuts.addShortcutListener(item, (Command & Serializable) action::run, Key.SPACE).listenOn(item);
    }

    /**
     * Collects footer components from the providers whose placement matches. Providers that return
     * an empty Optional are skipped. The result is empty when there are no providers or when none
     * of them produced a component, so callers add the group only if it has content.
     */
    private Optional<Div> createUserFooterActions(UserFooterActionPlacement placement) {
        if (userFooterActionProviders.isEmpty()) {
            return Optional.empty();
        }

        Div actions = new Div();
        actions.addClassNames(
                "user-footer-actions",
                placement == UserFooterActionPlacement.ACCOUNT
                        ? "user-account-actions"
                        : "user-help-actions");

        Stream<Component> stream = userFooterActionProviders.stream()
                .filter(provider -> provider.getPlacement() == placement)
                .map(UserFooterActionProvider::createUserFooterAction)
                .flatMap(Optional::stream);

        stream.forEach(actions::add);
        return actions.getChildren().findAny().isPresent()
                ? Optional.of(actions)
                : Optional.empty();
    }

    /**
     * Builds user-menu items recursively. Only view classes annotated with Route become links and
     * count as targets for opening the account group. Other entries become plain labels that just
     * hold their children.
     */
    private SideNavItem createNavItem(MenuEntryDto entry) {
        String title = i18n(entry.getTitleKey()).get();
        Class<? extends Component> viewClass = entry.getViewClass();

        SideNavItem item;
        if (viewClass != null && viewClass.isAnnotationPresent(Route.class)) {
            item = AppNavigation.createRouteItem(title, viewClass);
            userNavigationTargets.add(viewClass);
        } else {
            item = new SideNavItem(title);
        }

        if (entry.getIcon() != null) {
            item.setPrefixComponent(entry.getIcon().create());
        }

        registerFooterNavigationLabel(item, title);

        for (MenuEntryDto child : entry.getSubEntries()) {
            item.addItem(createNavItem(child));
        }

        NavigationAccordion.configure(item, () -> {
            if (userNavigationRoot != null) {
                userNavigationRoot.setOpened(true);
            }
        });

        return item;
    }

    /**
     * Removes the item's built-in label and appends a span instead, using the same label class as
     * the help group summary.
     */
    private void registerFooterNavigationLabel(SideNavItem item, String label) {
        item.setLabel(null);

        Span visualLabel = new Span(label);
        visualLabel.addClassName("app-nav-item-label");
        item.getElement().appendChild(visualLabel.getElement());
    }

    private void openChangePasswordDialog() {
        createChangePasswordDialog(false).open();
    }

    /**
     * Uses strict modality with the shared dialog chrome. In required mode, Esc and outside clicks
     * do not close the dialog. The form receives the dialog, so it can close it.
     */
    Dialog createChangePasswordDialog(boolean passwordChangeRequired) {
        Dialog dialog = new Dialog();
        dialog.setModality(ModalityMode.STRICT);
        DialogThemeSupport.applySharedChrome(dialog);
        dialog.addClassName("change-password-workbench-dialog");
        dialog.setHeaderTitle(i18n("change-password.title").get());

        if (passwordChangeRequired) {
            dialog.setCloseOnEsc(false);
            dialog.setCloseOnOutsideClick(false);
        }

        dialog.add(new ChangePasswordForm(userService, dialog));
        return dialog;
    }

    /**
     * Layout for an overflow menu entry: an icon followed by a text label.
     */
    private Component createActionMenuItem(VaadinIcon icon, String label) {
        HorizontalLayout item = new HorizontalLayout(icon.create(), new Span(label));
        item.addClassName("navbar-overflow-menu-item");
        item.setPadding(false);
        item.setSpacing(true);
        item.setAlignItems(FlexComponent.Alignment.CENTER);
        return item;
    }

    /**
     * Resets the counter even when no menu exists yet, so the overflow button's visibility starts
     * from zero on each view.
     */
    private void clearActionOverflow() {
        ensureActionOverflowMenu();
        if (actionOverflowMenu != null) {
            actionOverflowMenu.removeAll();
        }
        overflowActionCount = 0;
    }

    /**
     * Wires a click on the menu entry to the action. The counter grows whether or not the menu
     * exists.
     */
    private void addOverflowItem(Component item, Runnable action) {
        ensureActionOverflowMenu();
        if (actionOverflowMenu != null) {
            actionOverflowMenu.addItem(
                    item,
                    (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) event -> action.run());
        }
        overflowActionCount++;
    }

    /**
     * For components that bring their own click handling, such as the tour launcher. The entry
     * gets no listener here.
     */
    private void addOverflowComponent(Component item) {
        ensureActionOverflowMenu();
        if (actionOverflowMenu != null) {
            actionOverflowMenu.addItem(item);
        }
        overflowActionCount++;
    }

    // The context menu is only created once a UI with a deployment configuration is available.
    private void ensureActionOverflowMenu() {
        if (actionOverflowMenu != null || !hasDeploymentConfiguration()) {
            return;
        }
        // The menu is attached to the overflow button and opens on a plain click instead of a
        // right-click.
        actionOverflowMenu = new ContextMenu(buttonActionOverflow);
        actionOverflowMenu.setOpenOnClick(true);
    }

    /**
     * Checks every link from the current UI to the session configuration and returns false as soon
     * as one is missing.
     */
    private boolean hasDeploymentConfiguration() {
        UI current = UI.getCurrent();
        return current != null
                && current.getSession() != null
                && current.getSession().getConfiguration() != null;
    }

    /**
     * The display name falls back to the email when the name is blank, and a missing email shows
     * as an empty label.
     */
    private Component createUserIdentity(User user) {
        String name = user.getName() == null || user.getName().isBlank()
                ? user.getEmail()
                : user.getName();
        String email = user.getEmail() == null ? "" : user.getEmail();

        Span avatar = new Span(initials(name));
        avatar.addClassName("drawer-user-avatar");

        Span nameLabel = new Span(name);
        nameLabel.addClassName("drawer-user-name");
        Span emailLabel = new Span(email);
        emailLabel.addClassName("drawer-user-email");

        Div labels = new Div(nameLabel, emailLabel);
        labels.addClassName("drawer-user-labels");

        Div identity = new Div(avatar, labels);
        identity.addClassName("drawer-user-identity");
        return identity;
    }

    /**
     * Takes the first letter of the first and of the last whitespace-separated word, upper-cased
     * with the root locale. For example "anna maria muster" gives "AM" and "admin" gives "A". A
     * null or blank value gives "?".
     */
    private String initials(String value) {
        if (value == null || value.isBlank()) {
            return "?";
        }
        String[] parts = value.trim().split("\\s+");
        String first = parts[0].substring(0, 1);
        String second = parts.length > 1 ? parts[parts.length - 1].substring(0, 1) : "";
        return (first + second).toUpperCase(Locale.ROOT);
    }

    /**
     * Resolves breadcrumbs in priority order. First comes the path to the view in the MAIN menu,
     * which keeps the view classes so parents can be links. Next comes a Breadcrumb annotation,
     * whose non-blank parent keys come before its value and none of which are links. Then the
     * header text becomes a single item. An empty list means the title cluster is hidden.
     */
    private List<BreadcrumbItem> resolveBreadcrumbItems(Component content, String fallbackHeaderText) {
        if (content != null) {
            List<MenuEntryDto> menuPath = findMenuPath(menuService.getAvailableMenuEntries(MenuType.MAIN), content.getClass());
            if (!menuPath.isEmpty()) {
                return menuPath.stream()
                        .map(entry -> new BreadcrumbItem(i18n(entry.getTitleKey()).get(), entry.getViewClass()))
                        .toList();
            }
        }

        Breadcrumb declared = content == null ? null : content.getClass().getAnnotation(Breadcrumb.class);
        if (declared != null) {
            List<BreadcrumbItem> path = new ArrayList<>();
            for (String key : declared.parentKeys()) {
                if (!key.isBlank()) {
                    path.add(new BreadcrumbItem(i18n(key).get(), null));
                }
            }
            path.add(new BreadcrumbItem(i18n(declared.value()).get(), null));
            return path;
        }

        if (fallbackHeaderText != null && !fallbackHeaderText.isBlank()) {
            return List.of(new BreadcrumbItem(fallbackHeaderText, null));
        }

        return List.of();
    }

    /**
     * Depth-first search in menu order, where the first match wins. An entry matches when its view
     * class is the content class or a superclass of it, and it is checked before its children. For
     * example, a parent Finance holding Invoices with InvoiceView yields [Finance, Invoices] for
     * an InvoiceView.
     */
    private List<MenuEntryDto> findMenuPath(List<MenuEntryDto> entries, Class<?> contentClass) {
        for (MenuEntryDto entry : entries) {
            Class<? extends Component> viewClass = entry.getViewClass();
            if (viewClass != null && viewClass.isAssignableFrom(contentClass)) {
                return List.of(entry);
            }

            List<MenuEntryDto> childPath = findMenuPath(entry.getSubEntries(), contentClass);
            if (!childPath.isEmpty()) {
                List<MenuEntryDto> path = new ArrayList<>();
                path.add(entry);
                path.addAll(childPath);
                return path;
            }
        }
        return List.of();
    }

    /**
     * Renders the mobile back button first when a navigable ancestor exists. The no-back class
     * marks the case where there is none.
     */
    private void renderBreadcrumbs(List<BreadcrumbItem> items) {
        viewBreadcrumbs.removeAll();

        BreadcrumbItem mobileBackTarget = findMobileBackTarget(items);
        viewBreadcrumbs.getClassNames().set("navbar-breadcrumbs-no-back", mobileBackTarget == null);
        if (mobileBackTarget != null) {
            viewBreadcrumbs.add(createMobileBackButton(mobileBackTarget));
        }

        // Paths of up to three items are rendered in full.
        if (items.size() <= 3) {
            renderBreadcrumbRange(items, 0, items.size());
            return;
        }

        // Longer paths show the first item, an overflow menu, the direct parent and the current item.
        addBreadcrumbItem(items.getFirst(), false, true, false);
        addBreadcrumbSeparator();
        // For five items [A, B, C, D, E] this subList holds B and C, giving the display A / … / D
        // / E.
        addBreadcrumbOverflow(items.subList(1, items.size() - 2));
        addBreadcrumbSeparator();
        addBreadcrumbItem(items.get(items.size() - 2), false, false, true);
        addBreadcrumbSeparator();
        addBreadcrumbItem(items.getLast(), true, false, false);
    }

    /**
     * The flags are computed against the whole list, not the range. With three items, index 0 is
     * first, index 1 is the direct parent and index 2 is the current item. A single item is both
     * first and current.
     */
    private void renderBreadcrumbRange(List<BreadcrumbItem> items, int fromIndex, int toIndex) {
        for (int index = fromIndex; index < toIndex; index++) {
            if (index > fromIndex) {
                addBreadcrumbSeparator();
            }
            addBreadcrumbItem(items.get(index), index == items.size() - 1, index == 0, index == items.size() - 2);
        }
    }

    /**
     * Chooses one of three forms. The current item becomes a button only on HeaderTextView pages,
     * where it forwards the click to the view. A non-current item with a routable view becomes a
     * navigation button. Everything else is a plain span, and the current item is marked with
     * aria-current.
     */
    private void addBreadcrumbItem(BreadcrumbItem breadcrumb,
                                   boolean current,
                                   boolean first,
                                   boolean directParent) {
        Component item;

        if (current && getContent() instanceof HeaderTextView) {
            Button button = createInlineBreadcrumbButton(breadcrumb.label());
            button.addClassNames("navbar-breadcrumb-current", "navbar-breadcrumb-current-clickable");
            button.getElement().setAttribute("aria-current", "page");
            button.getElement().setProperty("title", breadcrumb.label()
                    + " · " + i18n("admin.layout.title.action").get());
            button.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event ->
                    clickButtonTitle());
            item = button;
        } else if (!current && isNavigable(breadcrumb)) {
            Button button = createInlineBreadcrumbButton(breadcrumb.label());
            button.addClassNames("navbar-breadcrumb-parent", "navbar-breadcrumb-parent-clickable");
            button.getElement().setProperty("title", breadcrumb.label());
            button.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event ->
                    navigationService.navigate(breadcrumb.viewClass()));
            item = button;
        } else {
            Span span = new Span(breadcrumb.label());
            span.addClassName(current ? "navbar-breadcrumb-current" : "navbar-breadcrumb-parent");
            span.getElement().setProperty("title", breadcrumb.label());
            if (current) {
                span.getElement().setAttribute("aria-current", "page");
            }
            item = span;
        }

        // Every crumb gets the desktop class, unlike the mobile back button. The first and
        // direct-parent classes are never applied to the current item.
        item.addClassName("navbar-breadcrumb-desktop");
        if (first && !current) {
            item.addClassName("navbar-breadcrumb-first");
        }
        if (directParent && !current) {
            item.addClassName("navbar-breadcrumb-direct-parent");
        }
        viewBreadcrumbs.add(item);
    }

    private Button createInlineBreadcrumbButton(String label) {
        Button button = new Button(label);
        button.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
        button.addClassName("cursor-pointer");
        button.setAriaLabel(label);
        return button;
    }

    private void addBreadcrumbSeparator() {
        Span separator = new Span("/");
        separator.addClassNames("navbar-breadcrumb-separator", "navbar-breadcrumb-desktop");
        separator.getElement().setAttribute("aria-hidden", "true");
        viewBreadcrumbs.add(separator);
    }

    /**
     * Collapsed middle items appear in a click-opened menu. Items without a routable view are
     * shown but disabled.
     */
    private void addBreadcrumbOverflow(List<BreadcrumbItem> collapsedItems) {
        Button overflow = createInlineBreadcrumbButton("…");
        overflow.addClassNames("navbar-breadcrumb-overflow", "navbar-breadcrumb-desktop");
        String label = i18n("admin.layout.actions.more").get();
        overflow.setAriaLabel(label);
        overflow.setTooltipText(label);

        ContextMenu menu = new ContextMenu(overflow);
        menu.setOpenOnClick(true);
        for (BreadcrumbItem collapsedItem : collapsedItems) {
            MenuItem menuItem = menu.addItem(collapsedItem.label());
            if (!isNavigable(collapsedItem)) {
                menuItem.setEnabled(false);
                continue;
            }
            menuItem.addClickListener((ComponentEventListener<ClickEvent<MenuItem>> & Serializable) event ->
                    navigationService.navigate(collapsedItem.viewClass()));
        }
        viewBreadcrumbs.add(overflow);
    }

    /**
     * Scans backwards from the direct parent and skips the current item. For example, in [A with
     * route, B without route, C] the back target is A. It returns null when no ancestor is
     * routable.
     */
    private BreadcrumbItem findMobileBackTarget(List<BreadcrumbItem> items) {
        for (int index = items.size() - 2; index >= 0; index--) {
            if (isNavigable(items.get(index))) {
                return items.get(index);
            }
        }
        return null;
    }

    /**
     * A breadcrumb is navigable only when it has a view class annotated with Route.
     */
    private boolean isNavigable(BreadcrumbItem item) {
        return item.viewClass() != null && item.viewClass().isAnnotationPresent(Route.class);
    }

    /**
     * The visible text is the target's label. The aria label and tooltip use the back pattern with
     * that label as its parameter.
     */
    private Button createMobileBackButton(BreadcrumbItem target) {
        Button back = new Button(target.label(), VaadinIcon.ARROW_LEFT.create());
        back.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
        back.addClassNames("navbar-breadcrumb-mobile-back", "cursor-pointer");
        String accessibleLabel = i18n("global.button.back").params(target.label()).get();
        back.setAriaLabel(accessibleLabel);
        back.setTooltipText(accessibleLabel);
        back.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event ->
                navigationService.navigate(target.viewClass()));
        return back;
    }

    /**
     * Label already translated. viewClass may be null, and then the item is never rendered as a
     * link.
     */
    private record BreadcrumbItem(String label, Class<? extends Component> viewClass) {
    }
}
