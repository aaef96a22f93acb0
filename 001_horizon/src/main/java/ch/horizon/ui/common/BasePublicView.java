/*
 * Builds the shared shell of every public page: a header with logo, desktop navigation and a
 * mobile menu, a breadcrumb bar, the subclass content from createContent, and a footer. On the
 * first attach with no children, initializeUI assembles these parts. Translated texts go through
 * register and registerAccessibleLabel, which store one update runnable per component. A
 * locale-signal effect then reruns those runnables and refreshes language buttons, theme
 * selectors, breadcrumbs and the page title. afterNavigation records the path and view class,
 * consumes any scroll-to-top request that navigateToPageTop stored on the UI, and rebuilds the
 * breadcrumbs.
 */
package ch.horizon.ui.common;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.shell.layout.ThemePreferenceSelector;
import ch.horizon.shell.view.LoginView;
import ch.horizon.ui.base.annotation.Breadcrumb;
import ch.horizon.ui.base.component.HorizonFooter;
import ch.horizon.ui.base.dialog.DialogThemeSupport;
import ch.horizon.ui.base.theme.PublicSurfaceSupport;
import ch.horizon.ui.base.theme.ThemeLogoFactory;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.landing.LandingView;
import ch.horizon.ui.trust.SecurityView;
import ch.horizon.ui.util.I18nSupport;
import ch.horizon.ui.version.ApplicationVersionInfo;
import ch.horizon.ui.version.ApplicationVersionProvider;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.HasText;
import com.vaadin.flow.component.ScrollIntoViewOption;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Footer;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Header;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Section;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.AfterNavigationEvent;
import com.vaadin.flow.router.AfterNavigationObserver;
import com.vaadin.flow.router.HasDynamicTitle;
import com.vaadin.flow.router.Location;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.RouterLink;
import com.vaadin.flow.signals.Signal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class for all public-facing views in Horizon Finflow. Reduces boilerplate
 * by providing shared layout components (header, footer, breadcrumbs) and
 * lifecycle management.
 * 
 * <p>
 * This class follows the Dynamic i18n pattern via {@link I18nSupport}, allowing
 * UI text to update immediately when the language is switched.
 */
public abstract class BasePublicView extends Div implements I18nSupport, AfterNavigationObserver {

	/**
	 * Starts as local version info, so the footer has a version even when no injection happens; a
	 * provider injected by Spring replaces this default.
	 */
	@Autowired
	private ApplicationVersionProvider applicationVersionProvider = ApplicationVersionInfo::local;

	/**
	 * Created once in the constructor and re-added on every rebuild, so updateBreadcrumbs can
	 * refill it at any time without re-inserting it.
	 */
	private final Div breadcrumbContainer;
	/**
	 * Stays empty until the first afterNavigation; an empty path or "/" hides the breadcrumb bar.
	 */
	private String currentPath = "";
	/**
	 * Class of the first entry in the active navigation chain, read by resolveBreadcrumbLabel for
	 * its annotations; null before any navigation.
	 */
	private Class<? extends Component> currentViewClass;
	/**
	 * Holds the German buttons of both the desktop switch and the open mobile menu, so
	 * updateLanguageSelection can mark all of them at once.
	 */
	private final List<Button> languageGermanButtons = new ArrayList<>();
	private final List<Button> languageEnglishButtons = new ArrayList<>();
	/**
	 * Desktop selector plus the mobile-menu selector while that menu exists; each gets
	 * refreshTranslations on a locale change.
	 */
	private final List<ThemePreferenceSelector> themePreferenceSelectors = new ArrayList<>();
	/**
	 * Non-null only while a mobile menu is open; the close listener resets it so the next tap
	 * builds a fresh dialog.
	 */
	private Dialog mobileMenuDialog;

	/**
	 * Ensures the locale effect is created only once even if the view is detached and attached
	 * again.
	 */
	private boolean localeEffectInitialized;
	/**
	 * localeProcessed and lastProcessedLocale together separate the effect's first run from a real
	 * locale switch.
	 */
	private boolean localeProcessed;
	private Locale lastProcessedLocale;
	/**
	 * One text or label update per component; rerun in full by updateRegisteredTexts whenever the
	 * locale changes.
	 */
	private final Map<Component, Runnable> i18nUpdates = new HashMap<>();

	/**
	 * Called by initializeUI on every build; the returned component sits between breadcrumbs and
	 * footer.
	 */
	public abstract Component createContent();

	public BasePublicView() {
		addClassName("public-view-content");
		// Uses the same landing-container wrapper as the header and CTA sections, so the
		// breadcrumbs align with the page width.
		breadcrumbContainer = createLandingContainer();
		breadcrumbContainer.addClassName("breadcrumb-wrapper");
	}

	/**
	 * Builds the view's children (header, breadcrumbs, content, footer). Called on
	 * attach when the view has no children yet.
	 */
	protected void initializeUI() {
		// Clears the runnables and button/selector lists before rebuilding, so no entry keeps
		// updating components from a previous build.
		removeAll();
		i18nUpdates.clear();
		languageGermanButtons.clear();
		languageEnglishButtons.clear();
		themePreferenceSelectors.clear();
		add(createHeader());
		add(breadcrumbContainer);
		// Runs before content is added; on a first build currentPath is still empty, so the bar
		// starts hidden until afterNavigation fills it.
		updateBreadcrumbs();
		add(createContent());
		add(createFooter());
	}

	/**
	 * Builds the UI lazily on attach so subclasses are fully constructed before createContent is
	 * called.
	 */
	@Override
	protected void onAttach(AttachEvent attachEvent) {
		// Only initialize if not already done (protection against double init in subclass constructors)
		if (getElement().getChildCount() == 0) {
			initializeUI();
		}

		super.onAttach(attachEvent);

		// Reading localeSignal inside the effect makes the effect depend on it, so onLocaleChanged
		// reruns each time the locale signal changes; the effect is tied to this view as owner.
		if (!localeEffectInitialized) {
			localeEffectInitialized = true;
			Signal.effect(this, () -> {
				// Read signal in effect tracking context to register dependency
				UIContext.localeSignal().get();
				onLocaleChanged();
			});
		}
	}

	/**
	 * On the first run localeProcessed is false, so localeChanged is false and the title is left
	 * alone; a later switch, for example German to English, yields true and resets the title.
	 */
	private void onLocaleChanged() {
		Locale locale = UIContext.getLocale();
		boolean localeChanged = localeProcessed && !Objects.equals(lastProcessedLocale, locale);
		lastProcessedLocale = locale;
		localeProcessed = true;

		// Registered texts are updated first, so onLocaleChange in subclasses sees the whole shell
		// already in the new language.
		updateRegisteredTexts();
		updateLanguageSelection();
		refreshThemePreferenceSelectorTranslations();
		updateBreadcrumbs();

		// Only views that implement HasDynamicTitle get their browser title recomputed; views
		// relying on a static title keep it.
		if (localeChanged && this instanceof HasDynamicTitle dynamicTitle) {
			getUI().ifPresent(ui -> ui.getPage().setTitle(dynamicTitle.getPageTitle()));
		}

		onLocaleChange();
	}

	/**
	 * Hook for subclasses to react to locale changes (e.g. for dynamic data
	 * binding).
	 */
	protected void onLocaleChange() {
	}

	/**
	 * Registers a HasText component for i18n updates using the given translation
	 * key. The text is updated immediately whenever the locale changes.
	 */
	protected void register(HasText component, String key, Object... params) {
		// A null component or key is ignored without error.
		if (component != null && key != null) {
			// Params are captured once, so each locale change reformats the same arguments with
			// the new translation.
			Runnable update = () -> component.setText(i18n(key).params(params).get());
			update.run();
			// A HasText that is not a Component gets its text once but no later locale updates,
			// since only Components can be map keys with attach listeners.
			if (component instanceof Component c) {
				// The map is keyed by component, so registering the same component again replaces
				// its earlier update. The entry is dropped on detach and restored on attach.
				i18nUpdates.put(c, update);
				c.addDetachListener(_ -> i18nUpdates.remove(c));
				c.addAttachListener(_ -> i18nUpdates.put(c, update));
			}
		}
	}

	private Header createHeader() {
		Header header = new Header();
		header.addClassName("public-header");

		Div container = createLandingContainer();
		container.addClassName("header-container");

		// The initial href uses the current locale; the binding below keeps it in step with later
		// locale changes.
		Anchor logoLink = new Anchor(FinavitaPublicRoutes.homepageUrl(UIContext.getLocale()), "");
		logoLink.getElement().setAttribute("referrerpolicy", "no-referrer");
		logoLink.getElement()
				.bindAttribute("href", Signal.computed(() -> {
					UIContext.localeSignal().get();
					return FinavitaPublicRoutes.homepageUrl(UIContext.getLocale());
				}));
		logoLink.addClassName("header-logo");

		Div logo = ThemeLogoFactory.create(
				"images/logo_finavita.png",
				"images/logo_finavita_dark.png",
				"images/logo_finavita_jarvis.png",
				"Finavita",
				"header-logo-image");
		logoLink.add(logo);

		Div nav = createDesktopNavigation();
		Button mobileLogin = createLoginButton("header-mobile-login");
		Button mobileMenuToggle = new Button(VaadinIcon.MENU.create());
		mobileMenuToggle.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
		mobileMenuToggle.addClassNames("header-mobile-menu-toggle", "cursor-pointer");
		// aria-controls names the id that createMobileMenu gives the dialog; aria-expanded is
		// flipped to true on open and back to false on close.
		mobileMenuToggle.getElement().setAttribute("aria-expanded", "false");
		mobileMenuToggle.getElement().setAttribute("aria-controls", "public-mobile-menu-dialog");
		registerAccessibleLabel(mobileMenuToggle, "header.mobile.menu.open");
		mobileMenuToggle.addClickListener(_ -> openMobileMenu(mobileMenuToggle));

		Div mobileActions = new Div(mobileLogin, mobileMenuToggle);
		mobileActions.addClassName("header-mobile-actions");

		container.add(logoLink, nav, mobileActions);
		header.add(container);
		return header;
	}

	/**
	 * Desktop parts are not removed on detach; they live as long as the header and are dropped
	 * when initializeUI clears the lists.
	 */
	private Div createDesktopNavigation() {
		Div nav = new Div();
		nav.addClassNames("header-nav", "header-nav-desktop");

		Div langSwitch = createLanguageSwitch("header-lang-switch-desktop", false);
		ThemePreferenceSelector themePreferenceSelector = createThemePreferenceSelector(
			"public-header-theme-preference-selector",
			false,
			ch.horizon.ui.base.theme.ThemePreferenceSelector.Presentation.COMPACT);
		Button loginBtn = createLoginButton("header-desktop-login");
		nav.add(themePreferenceSelector, langSwitch, loginBtn);
		return nav;
	}

	private Button createLoginButton(String className) {
		Button login = new Button();
		login.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		login.addClassName(className);
		// Navigation happens only while the button is attached to a UI.
		login.addClickListener(_ -> getUI().ifPresent(ui -> ui.navigate(LoginView.class)));
		register(login, "header.action.login");
		return login;
	}

	/**
	 * A second tap while the menu is open does nothing; otherwise a new dialog is built, so its
	 * language and theme parts reflect the current state.
	 */
	private void openMobileMenu(Button menuToggle) {
		if (mobileMenuDialog != null && mobileMenuDialog.isOpened()) {
			return;
		}
		mobileMenuDialog = createMobileMenu(menuToggle);
		menuToggle.getElement().setAttribute("aria-expanded", "true");
		mobileMenuDialog.open();
	}

	/**
	 * The language switch and theme selector created here use removeOnDetach=true, so closing the
	 * dialog drops them from the shared lists instead of leaving them to receive updates.
	 */
	private Dialog createMobileMenu(Button menuToggle) {
		Dialog dialog = new Dialog();
		DialogThemeSupport.applySharedChrome(dialog);
		dialog.setId("public-mobile-menu-dialog");
		dialog.addClassName("public-mobile-menu-dialog");
		dialog.setCloseOnEsc(true);
		dialog.setCloseOnOutsideClick(true);

		H2 title = new H2();
		title.setId("public-mobile-menu-title");
		title.addClassName("public-mobile-menu-title");
		register(title, "header.mobile.menu.title");
		// Points at the title id set above so screen readers announce the dialog by its heading.
		dialog.getElement().setAttribute("aria-labelledby", "public-mobile-menu-title");

		Button close = new Button(VaadinIcon.CLOSE.create(), _ -> dialog.close());
		close.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
		close.addClassNames("public-mobile-menu-close", "cursor-pointer");
		registerAccessibleLabel(close, "header.mobile.menu.close");
		dialog.getHeader().add(title, close);

		Div language = createMobileMenuUtility(
			"header.mobile.language",
			createLanguageSwitch("header-lang-switch-mobile", true));
		Div appearance = createMobileMenuUtility(
			"header.mobile.appearance",
			createThemePreferenceSelector(
				"public-mobile-menu-theme-preference-selector",
				true,
				ch.horizon.ui.base.theme.ThemePreferenceSelector.Presentation.SEGMENTED));
		Div utilities = new Div(language, appearance);
		utilities.addClassName("public-mobile-menu-utilities");
		Button login = createMobileNavigationButton(
			dialog,
			VaadinIcon.SIGN_IN,
			"header.action.login",
			ui -> ui.navigate(LoginView.class));
		// Swaps the tertiary style from createMobileNavigationButton for primary, so login stands
		// out as the main action.
		login.removeThemeVariants(ButtonVariant.LUMO_TERTIARY);
		login.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		login.addClassName("public-mobile-menu-login");

		Div content = new Div(utilities, login);
		content.addClassName("public-mobile-menu-content");
		dialog.add(content);

		// On close the toggle's expanded state is reset, focus returns to it, and the field is
		// cleared so openMobileMenu builds a new dialog next time.
		dialog.addOpenedChangeListener(event -> {
			if (!event.isOpened()) {
				menuToggle.getElement().setAttribute("aria-expanded", "false");
				menuToggle.focus();
				mobileMenuDialog = null;
			}
		});
		return dialog;
	}

	private Button createMobileNavigationButton(Dialog dialog, VaadinIcon icon, String key,
			Consumer<UI> navigation) {
		Button button = new Button(icon.create());
		button.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		button.addClassNames("public-mobile-menu-navigation-item", "cursor-pointer");
		register(button, key);
		// The dialog is closed before navigating, so it does not stay open over the target view.
		button.addClickListener(_ -> button.getUI().ifPresent(ui -> {
			dialog.close();
			navigation.accept(ui);
		}));
		return button;
	}

	private Div createMobileMenuUtility(String labelKey, Component control) {
		Span label = new Span();
		label.addClassName("public-mobile-menu-utility-label");
		register(label, labelKey);
		Div utility = new Div(label, control);
		utility.addClassName("public-mobile-menu-utility");
		return utility;
	}

	/**
	 * removeOnDetach is passed through to both buttons; true is used for the short-lived mobile
	 * menu.
	 */
	private Div createLanguageSwitch(String className, boolean removeOnDetach) {
		Button de = createLanguageButton(Locale.GERMAN, "header-lang-option-de", "header.lang.de", removeOnDetach);
		Button en = createLanguageButton(Locale.ENGLISH, "header-lang-option-en", "header.lang.en", removeOnDetach);
		Span separator = new Span("|");
		separator.addClassName("header-lang-separator");
		Div langSwitch = new Div(de, separator, en);
		langSwitch.addClassNames("header-lang-switch", className);
		// Marks the active language right away, so a switch created after the last locale change
		// still shows the right state.
		updateLanguageSelection();
		return langSwitch;
	}

	private Button createLanguageButton(Locale locale, String className, String labelKey, boolean removeOnDetach) {
		Button button = new Button();
		button.addClassNames("header-lang-option", className);
		button.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		button.addClickListener(_ -> switchLanguage(locale));
		register(button, labelKey);
		// Buckets by language code: German locales go to the German list and any other locale to
		// the English list.
		List<Button> buttons = Locale.GERMAN.getLanguage().equals(locale.getLanguage())
			? languageGermanButtons
			: languageEnglishButtons;
		buttons.add(button);
		if (removeOnDetach) {
			// Without this, closed mobile-menu buttons would stay in the list.
			button.addDetachListener(_ -> buttons.remove(button));
		}
		return button;
	}

	private ThemePreferenceSelector createThemePreferenceSelector(String className, boolean removeOnDetach,
			ch.horizon.ui.base.theme.ThemePreferenceSelector.Presentation presentation) {
		ThemePreferenceSelector selector = new ThemePreferenceSelector(presentation);
		selector.addClassName(className);
		themePreferenceSelectors.add(selector);
		if (removeOnDetach) {
			selector.addDetachListener(_ -> themePreferenceSelectors.remove(selector));
		}
		return selector;
	}

	/**
	 * Sets aria-label and title to the same translated string, for icon-only buttons that have no
	 * visible text.
	 */
	private void registerAccessibleLabel(Component component, String key) {
		Runnable update = () -> {
			String label = i18n(key).params().get();
			component.getElement().setAttribute("aria-label", label);
			component.getElement().setAttribute("title", label);
		};
		update.run();
		// Replaces any earlier label update for the same component. The entry is removed when the
		// component detaches and restored when it attaches again.
		i18nUpdates.put(component, update);
		component.addDetachListener(_ -> i18nUpdates.remove(component));
		component.addAttachListener(_ -> i18nUpdates.put(component, update));
	}

	private void switchLanguage(Locale locale) {
		// Runs only while attached; setting the locale fires the locale effect, which then calls
		// onLocaleChanged.
		getUI().ifPresent(ui -> UIContext.setLocale(locale));
	}

	private void updateLanguageSelection() {
		Locale locale = UIContext.getLocale();
		// A null locale counts as German, so the German buttons are shown active.
		String language = locale != null ? locale.getLanguage() : Locale.GERMAN.getLanguage();
		// Iterates snapshots, so detach listeners that remove buttons cannot change a list during
		// the loop.
		List.copyOf(languageGermanButtons)
				.forEach(button -> updateLanguageButton(button, Locale.GERMAN.getLanguage().equals(language)));
		List.copyOf(languageEnglishButtons)
				.forEach(button -> updateLanguageButton(button, Locale.ENGLISH.getLanguage().equals(language)));
	}

	private void updateLanguageButton(Button button, boolean active) {
		if (button == null) {
			return;
		}
		button.getElement().getClassList().set("header-lang-option-active", active);
		button.getElement().setAttribute("aria-pressed", Boolean.toString(active));
	}

	private void refreshThemePreferenceSelectorTranslations() {
		List.copyOf(themePreferenceSelectors)
				.forEach(ch.horizon.ui.base.theme.ThemePreferenceSelector::refreshTranslations);
	}

	protected void updateRegisteredTexts() {
		// Runs a snapshot of the values, so attach or detach listeners fired by an update can
		// change the map without disturbing the iteration.
		new ArrayList<>(i18nUpdates.values()).forEach(Runnable::run);
	}

	/**
	 * Prefers a full-page load to the public website URL for the path; when none exists it records
	 * a scroll-to-top request and uses in-app router navigation.
	 */
	protected void navigateToPageTop(String path) {
		if (path == null) {
			return;
		}
		getUI().ifPresent(ui -> {
			String website = FinavitaPublicRoutes.websiteUrl("/" + path, UIContext.getLocale());
			if (website != null) {
				ui.getPage().setLocation(website);
			} else {
				requestPageTopNavigation(ui, path);
				ui.navigate(path);
			}
		});
	}

	/**
	 * Stores the path normalised by Location, so it compares equal to the path afterNavigation
	 * reads from the event. A UI holds one request, so a newer call replaces an older one.
	 */
	static void requestPageTopNavigation(UI ui, String path) {
		if (ui == null || path == null) {
			return;
		}

		String destinationPath = new Location(path).getPath();
		ComponentUtil.setData(ui, PageTopNavigationRequest.class, new PageTopNavigationRequest(destinationPath));
	}

	public void afterNavigation(AfterNavigationEvent event) {
		// Path and view class are stored before the request is consumed and the breadcrumbs are
		// rebuilt, since both steps read them.
		currentPath = event.getLocation().getPath();
		if (!event.getActiveChain().isEmpty()) {
			// Only the first chain element is used, which resolveBreadcrumbLabel reads for its
			// annotations.
			this.currentViewClass = (Class<? extends Component>) ((Component) event.getActiveChain().get(0)).getClass();
		}
		consumePageTopNavigationRequest(currentPath);
		updateBreadcrumbs();
	}

	/**
	 * The request is cleared before the comparison, so a request for a different path is
	 * discarded, not kept for a later navigation.
	 */
	private void consumePageTopNavigationRequest(String path) {
		getUI().ifPresent(ui -> {
			PageTopNavigationRequest request = ComponentUtil.getData(ui, PageTopNavigationRequest.class);
			if (request == null) {
				return;
			}

			ComponentUtil.setData(ui, PageTopNavigationRequest.class, null);
			// Scrolls this view's root to the top only when the navigation matches the requested
			// path.
			if (Objects.equals(request.path(), path)) {
				scrollIntoView(
						ScrollIntoViewOption.Behavior.AUTO,
						ScrollIntoViewOption.Block.START,
						ScrollIntoViewOption.Inline.NEAREST);
			}
		});
	}

	/**
	 * Updates the breadcrumb container based on the current path and active chain.
	 */
	private void updateBreadcrumbs() {
		// Rebuilds from scratch each time, so a locale change re-translates the home aria-label
		// and the current-page label.
		breadcrumbContainer.removeAll();
		if (currentPath.isEmpty() || currentPath.equals("/")) {
			breadcrumbContainer.setVisible(false);
		} else {
			breadcrumbContainer.setVisible(true);
			breadcrumbContainer.add(createBreadcrumbs(currentPath));
		}
	}

	private Component createBreadcrumbs(String path) {
		Div nav = new Div();
		nav.addClassName("breadcrumb-nav");

		RouterLink home = new RouterLink(LandingView.class);
		Icon homeIcon = VaadinIcon.HOME.create();
		home.add(homeIcon);
		home.addClassName("breadcrumb-link");
		// Read once at build time; updateBreadcrumbs rebuilds this on each locale change.
		home.getElement().setAttribute("aria-label", i18n("breadcrumb.home").get());
		nav.add(home);

		if (!path.isEmpty() && !path.equals("/")) {
			Span separator = new Span(" > ");
			separator.addClassName("breadcrumb-separator");
			nav.add(separator);

			String label = resolveBreadcrumbLabel(path);
			Span currentPage = new Span(label);
			currentPage.addClassName("breadcrumb-current");
			nav.add(currentPage);
		}

		return nav;
	}

	/**
	 * Resolution order is Breadcrumb annotation (translated), then PageTitle (used verbatim), then
	 * the path's view.title key, then a label made from the path.
	 */
	private String resolveBreadcrumbLabel(String path) {
		// 1. Check for @Breadcrumb annotation
		if (currentViewClass != null) {
			if (currentViewClass.isAnnotationPresent(Breadcrumb.class)) {
				String key = currentViewClass.getAnnotation(Breadcrumb.class).value();
				return i18n(key).get();
			}
			// 2. Check for @PageTitle annotation
			if (currentViewClass.isAnnotationPresent(PageTitle.class)) {
				return currentViewClass.getAnnotation(PageTitle.class).value();
			}
		}

		// 3. Fallback: convention-based i18n key from path
		String key = path + ".view.title";
		String translation = i18n(key).get();
		// A translation equal to the key or starting with "!" is treated as missing
		if (translation.equals(key) || translation.startsWith("!")) {
			// 4. Last resort: capitalized path
			return Arrays.stream(path.split("-"))
					.map(word -> word.substring(0, 1).toUpperCase() + word.substring(1))
					.collect(Collectors.joining(" "));
		}

		return translation;
	}

	protected Section createSection(Component content) {
		return new Section(content);
	}

	protected Div createLandingContainer() {
		Div container = new Div();
		container.addClassName("landing-container");
		return container;
	}

	/**
	 * A null or blank copyKey leaves out the paragraph; null or blank class names are skipped, so
	 * only the base classes apply.
	 */
	protected Section createPublicFinalCta(String sectionClassName, String callToActionClassName, String titleKey,
			String copyKey, Component... actionComponents) {
		Div copy = new Div();
		copy.addClassName("landing-final-cta-copy");

		H2 title = new H2();
		title.addClassName("landing-section-title");
		register(title, titleKey);
		copy.add(title);

		if (copyKey != null && !copyKey.isBlank()) {
			Paragraph text = new Paragraph();
			text.addClassName("landing-section-copy");
			register(text, copyKey);
			copy.add(text);
		}

		Div actions = new Div(actionComponents);
		actions.addClassName("landing-final-cta-actions");

		Div callToAction = new Div(copy, actions);
		callToAction.addClassName("landing-final-cta");
		// Applies the shared prominent and interactive surface styles before the optional extra
		// class is added.
		PublicSurfaceSupport.prominent(callToAction);
		PublicSurfaceSupport.interactive(callToAction);
		if (callToActionClassName != null && !callToActionClassName.isBlank()) {
			callToAction.addClassName(callToActionClassName);
		}

		Div container = createLandingContainer();
		container.add(callToAction);

		Section section = createSection(container);
		section.addClassName("public-final-cta-section");
		if (sectionClassName != null && !sectionClassName.isBlank()) {
			section.addClassName(sectionClassName);
		}
		return section;
	}

	protected H1 createViewTitle(String titleKey) {
		H1 h1 = new H1();
		h1.addClassName("view-title");
		register(h1, titleKey);
		return h1;
	}

	/**
	 * The icon is optional; title and description are both registered, so they follow locale
	 * changes.
	 */
	protected Div createInfoCard(VaadinIcon icon, String titleKey, String descKey) {
		Div card = new Div();
		card.addClassName("info-card");
		PublicSurfaceSupport.compact(card);

		if (icon != null) {
			Icon vaadinIcon = icon.create();
			vaadinIcon.setSize("40px");
			vaadinIcon.setColor("var(--app-finance-green-main)");
			card.add(vaadinIcon);
		}

		H3 h3 = new H3();
		register(h3, titleKey);

		Paragraph p = new Paragraph();
		register(p, descKey);

		card.add(h3, p);
		return card;
	}

	protected Image createPublicJourneyIllustration(String filename, String altKey) {
		Image image = new Image();
		image.setSrc("horizon-theme/finflow/images/journey/" + filename);
		image.addClassName("landing-journey-image");
		// Fixed width and height let the browser reserve space before the lazily loaded image
		// arrives.
		image.getElement().setAttribute("width", "724");
		image.getElement().setAttribute("height", "724");
		image.getElement().setAttribute("loading", "lazy");
		image.getElement().setAttribute("decoding", "async");
		// Alt text is a computed binding that reads the locale signal, so it updates without an
		// entry in i18nUpdates.
		image.getElement().bindAttribute("alt", Signal.computed(() -> {
			UIContext.localeSignal().get();
			return i18n(altKey).get();
		}));
		return image;
	}

	/**
	 * Stored as UI data between navigateToPageTop and the matching afterNavigation.
	 */
	private record PageTopNavigationRequest(String path) {
	}

	/**
	 * Offer links mix plain paths and a view class; each is resolved in createFooterColumn.
	 */
	protected Footer createFooter() {
		Div columns = new Div();
		columns.addClassName("footer-columns");
		columns.add(
				createFooterColumn("footer.column.offer",
						new FooterLink("footer.link.demo", "/demo"),
						new FooterLink("footer.link.pricing", "/pricing"),
						new FooterLink("footer.link.security", SecurityView.class)),
				createFooterColumn("footer.column.company",
						new FooterLink("footer.link.about", "/about"),
						new FooterLink("footer.link.partners", "/partners"),
						new FooterLink("footer.link.compliance", "/compliance")));

		HorizonFooter footer = new HorizonFooter(
				AppIdentifier.FINFLOW, applicationVersionProvider.getVersionInfo(), true, false, columns);
		footer.addClassName("landing-footer");
		return footer;
	}

	protected Div createFooterColumn(String titleKey, FooterLink... links) {
		Div col = new Div();
		col.addClassName("footer-column");
		H4 header = new H4();
		header.addClassName("footer-header");
		register(header, titleKey);
		col.add(header);

		// A link with a viewClass becomes a RouterLink; otherwise an Anchor keeps its plain href.
		// Its href is bound to the locale only when websiteUrl resolves for German, used here as
		// the test of whether a website route exists.
		for (FooterLink item : links) {
			HasText link;
			if (item.viewClass() != null) {
				RouterLink rLink = new RouterLink(item.viewClass());
				link = rLink;
				col.add(rLink);
			} else {
				Anchor anchor = new Anchor(item.href(), "");
				if (FinavitaPublicRoutes.websiteUrl(item.href(), Locale.GERMAN) != null) {
					anchor.getElement().bindAttribute("href", Signal.computed(() -> {
						UIContext.localeSignal().get();
						return FinavitaPublicRoutes.websiteUrl(item.href(), UIContext.getLocale());
					}));
				}
				link = anchor;
				col.add(anchor);
			}
			register(link, item.i18nKey());
			((Component) link).getElement().getClassList().add("footer-link");
		}
		return col;
	}

	// Public views use no i18n key prefix
	public String getI18nPrefix() {
		return "";
	}

	/**
	 * Define a footer link. Can be either an external/path URL or a navigable view.
	 */
	protected record FooterLink(String i18nKey, String href, Class<? extends Component> viewClass) {
		public FooterLink(String i18nKey, String href) {
			this(i18nKey, href, null);
		}

		public FooterLink(String i18nKey, Class<? extends Component> viewClass) {
			this(i18nKey, null, viewClass);
		}
	}
}
