/*
 * Builds the common layout for public entry pages: a brand row with logo and theme selector, a
 * slogan, a card holding an emblem, header texts and a content area, and a version footer.
 * Subclasses fill the card through setHeader or setLocalizedHeader and addCardContent. They can
 * switch to a branded stage layout with setLoginBranding or setAccountBranding, and the first such
 * call rearranges the root children around a stage panel. Locale changes reach the page through
 * translateView and through computed signals bound to the header texts. beforeEnter forwards to
 * "login" when the route's required feature is disabled.
 */
package ch.horizon.ui.base.view;

import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.ui.base.component.HorizonFooter;
import ch.horizon.ui.base.theme.PublicSurfaceSupport;
import ch.horizon.ui.base.theme.ThemeLogoFactory;
import ch.horizon.ui.base.theme.ThemePreferenceSelector;
import ch.horizon.ui.base.util.SignalEffectSupport;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.version.ApplicationVersionInfo;
import ch.horizon.ui.version.ApplicationVersionProvider;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Footer;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

/**
 * Base class for entry-flow pages with a visually separated public identity and
 * optional workflow card.
 */
public abstract class BaseEntryView extends BaseView {

    protected final AppIdentity appIdentity;
    private final Div cardWrapper;
    private final Div brandRow;
    private final Footer entryFooter;
    private final VerticalLayout cardContent;
    /**
     * Stays hidden until setHeader gets a non-empty title, and it stays hidden in login mode.
     */
    private final Div entryEmblem = new Div();
    private final H2 headerTitle;
    private final Span headerDescription;
    /**
     * Holds a supplier rather than a string, so a localized title can be resolved again when the
     * locale changes; starts as empty text.
     */
    private final ValueSignal<SerializableSupplier<String>> headerTitleCopy = new ValueSignal<>(() -> "");
    private final ValueSignal<SerializableSupplier<String>> headerDescriptionCopy = new ValueSignal<>(() -> "");
    /**
     * Once true, the header texts follow the bound signals, and setHeader only updates the
     * suppliers and visibility.
     */
    private boolean localizedHeaderBound;
    private final ApplicationVersionInfo versionInfo;
    private final Span description;
    /**
     * Null until the first setBrandStage call; being non-null marks the root layout as already
     * rearranged.
     */
    private Div loginBrandContent;
    private Span loginEyebrow;
    /**
     * Kept so translateView can rebuild the account stage in the new locale.
     */
    private String accountBrandContext;

    /**
     * Creates a new entry view controller.
     *
     * @param navigationService     route resolver for entry flows
     * @param appIdentity           application-specific naming and links
     * @param applicationVersionProvider source of runtime version data
     */
    public BaseEntryView(NavigationService navigationService, AppIdentity appIdentity,
                         ApplicationVersionProvider applicationVersionProvider) {
        super(navigationService);
        this.appIdentity = appIdentity;
        // Sets the page title's application name from this identity, which getPageTitle then uses.
        configurePageTitleIdentity(appIdentity);
        this.versionInfo = applicationVersionProvider.getVersionInfo();

        // Configure root layout
        setSizeFull();
        // Overrides BaseView's padding and spacing defaults; "entry-account" is the default mode
        // marker, and setLoginBranding swaps it for "entry-login".
        setPadding(false);
        setSpacing(false);
        setAlignItems(Alignment.CENTER);
        addClassNames("entry-view", "entry-account");

        // Wrap content in a container.
        Div container = new Div();
        container.setWidthFull();
        container.addClassName("entry-container");

        // Product identity stays above the card.
        Anchor logo = createLogoLink("entry-logo");

        ThemePreferenceSelector themePreferenceSelector =
                new ThemePreferenceSelector(ThemePreferenceSelector.Presentation.COMPACT);
        themePreferenceSelector.addClassName("entry-theme-preference-selector");

        brandRow = new Div(logo, themePreferenceSelector);
        brandRow.addClassName("entry-brand-row");

        cardWrapper = new Div();
        cardWrapper.addClassName("entry-card");
        PublicSurfaceSupport.prominent(cardWrapper);
        PublicSurfaceSupport.interactive(cardWrapper);
        entryEmblem.addClassName("entry-account-emblem");
        entryEmblem.getElement().setAttribute("aria-hidden", "true");
        // An icon is set even while hidden, so the emblem has content once setHeader shows it.
        setEntryIcon(VaadinIcon.USER_CARD);
        entryEmblem.setVisible(false);
        headerTitle = new H2();
        headerTitle.addClassName("entry-title");
        headerTitle.setWidthFull();
        headerTitle.setVisible(false); // Initially hidden

        headerDescription = new Span();
        headerDescription.addClassName("entry-header-description");
        headerDescription.setWidthFull();
        headerDescription.setVisible(false);

        // Initialize card content container (for form components)
        cardContent = new VerticalLayout();
        cardContent.addClassName("entry-card-content");
        cardContent.setPadding(false);
        cardContent.setSpacing(true);
        cardContent.setMargin(false);
        cardContent.setWidthFull();
        cardContent.setAlignItems(Alignment.CENTER);

        // Add header title and content to card wrapper
        // Header texts are set via setHeader() method
        cardWrapper.add(entryEmblem, headerTitle, headerDescription, cardContent);

        // The slogan is resolved now, and translateView sets it again on locale changes.
        description = new Span(getEntrySlogan());
        description.addClassName("entry-description");

        // Create footer
        entryFooter = createFooter();

        // Add all elements to container in order
        container.add(
                brandRow,
                description,
                cardWrapper,
                entryFooter
        );

        // Add container to root
        add(container);
    }

    protected final String getEntrySlogan() {
        return brandText("slogan");
    }

    @Override
    protected void translateView() {
        description.setText(getEntrySlogan());
        // Only the account stage is rebuilt here, from the stored context.
        if (accountBrandContext != null) {
            setBrandStage(createBrandStage(accountBrandContext));
        }
    }

    protected void setLoginBranding(Component content, String slogan, String eyebrow) {
        // setHeader checks the "entry-login" class to keep the emblem hidden.
        addClassName("entry-login");
        removeClassName("entry-account");
        entryEmblem.setVisible(false);
        setBrandStage(content);
        // The eyebrow is created once and placed first in the card; later calls only change its
        // text.
        if (loginEyebrow == null) {
            loginEyebrow = new Span();
            loginEyebrow.addClassName("entry-login-eyebrow");
            cardWrapper.addComponentAsFirst(loginEyebrow);
        }
        description.setText(slogan);
        loginEyebrow.setText(eyebrow);
    }

    protected final void setAccountBranding(String context) {
        accountBrandContext = context;
        addClassName("entry-account-stage");
        setBrandStage(createBrandStage(context));
    }
    /**
     * On the first call, this moves the brand row and footer out of the container into the root.
     * The result is brandRow, stage, container, footer, because a component added to a new parent
     * leaves its old one. Later calls only swap the stage content.
     */
    private void setBrandStage(Component content) {
        if (loginBrandContent == null) {
            addClassName("entry-branded");
            setAlignItems(Alignment.STRETCH);
            Anchor brandLink = createLogoLink("entry-stage-home");
            loginBrandContent = new Div();
            loginBrandContent.addClassName("entry-stage-content");
            Div stage = new Div(loginBrandContent);
            // The existing theme selector is reused, and the first logo is replaced by a
            // stage-home link; the constructor always adds a selector, so orElseThrow finds one
            // here.
            var selector = brandRow.getChildren()
                    .filter(ThemePreferenceSelector.class::isInstance)
                    .findFirst()
                    .orElseThrow();
            brandRow.removeAll();
            brandRow.add(brandLink, selector);
            stage.addClassName("entry-brand-stage");
            addComponentAsFirst(stage);
            addComponentAsFirst(brandRow);
            add(entryFooter);
        }
        loginBrandContent.removeAll();
        loginBrandContent.add(content);
    }

    /**
     * The context becomes part of a text key, so a context of "x" reads "x.description" under the
     * branding prefix. The stage shows the configured illustration, or three icon tiles when no
     * path is set or the path is blank.
     */
    protected final Div createBrandStage(String context) {
        Span eyebrow = new Span(brandText("eyebrow"));
        eyebrow.addClassName("entry-stage-eyebrow");
        Span firstLine = new Span(brandText("title"));
        Span accentLine = new Span(brandText("accent"));
        accentLine.addClassName("entry-stage-accent");
        H1 title = new H1(firstLine, accentLine);
        title.addClassName("entry-stage-title");
        Paragraph copy = new Paragraph(brandText(context + ".description"));
        copy.addClassName("entry-stage-description");
        Div visual = new Div();
        visual.addClassName("entry-stage-visual");
        String illustrationPath = appIdentity.getLoginIllustrationPath();
        if (illustrationPath != null && !illustrationPath.isBlank()) {
            Image illustration = new Image(illustrationPath, brandText("illustration.alt"));
            illustration.addClassName("entry-stage-illustration");
            illustration.getElement().setAttribute("loading", "lazy");
            illustration.getElement().setAttribute("decoding", "async");
            // Fixed width and height attributes let the browser reserve the image's aspect ratio
            // before the lazy load finishes.
            illustration.getElement().setAttribute("width", "960");
            illustration.getElement().setAttribute("height", "640");
            visual.add(illustration);
        } else {
            visual.add(createBrandTile(VaadinIcon.USERS, "users"),
                    createBrandTile(VaadinIcon.OFFICE, "organisation"),
                    createBrandTile(VaadinIcon.USER_CARD, "customers"));
        }
        return new Div(eyebrow, title, copy, visual);
    }

    private Div createBrandTile(VaadinIcon icon, String key) {
        Div tile = new Div(icon.create(), new Span(brandText("tile." + key)));
        tile.addClassName("entry-stage-tile");
        return tile;
    }

    private String brandText(String key) {
        String prefix = appIdentity.getEntryBrandingPrefix();
        // Looks keys up under the app's branding prefix, and falls back to "entry.brand." when
        // that prefix is null or blank.
        return i18n(key).prefix(prefix == null || prefix.isBlank() ? "entry.brand." : prefix).get();
    }

    protected final void setEntryIcon(VaadinIcon icon) {
        // Clears first so a new icon replaces the old one instead of stacking.
        entryEmblem.removeAll();
        entryEmblem.add(icon.create());
    }

    private Anchor createLogoLink(String className) {
        Anchor logo = new Anchor();
        logo.add(createThemeLogo());
        logo.addClassName(className);
        logo.getElement().setAttribute("aria-label", appIdentity.getAppTitle());
        logo.getElement().setAttribute("referrerpolicy", "no-referrer");
        // The href depends on the locale signal read inside this effect, so the public website
        // link follows locale changes after the first attach.
        SignalEffectSupport.bindOnFirstAttach(logo, () -> logo.getElement().setAttribute(
                "href", appIdentity.getPublicWebsiteUrl(UIContext.localeSignal().get())));
        return logo;
    }

    private Div createThemeLogo() {
        return ThemeLogoFactory.create(appIdentity.getLogoPath(), appIdentity.getDarkLogoPath(),
                appIdentity.getJarvisLogoPath(), appIdentity.getAppTitle(), "entry-logo-image",
                "entry-logo-content", "cursor-pointer");
    }

    /**
     * Forwards to the login route when the feature required by this entry route
     * is disabled.
     */
    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        super.beforeEnter(event);
        String requiredFeature = getRequiredFeatureKey();
        // A null key means a public route; otherwise a disabled feature is logged as a warning
        // before forwarding.
        if (requiredFeature != null && !appIdentity.isFeatureEnabled(requiredFeature)) {
            StructuredLogEvent.operational("ENTRY_VIEW_ACCESS_DENIED", "authorization")
                    .with(StructuredLogField.ENTITY_TYPE, getClass().getSimpleName())
                    .with(StructuredLogField.FEATURE_KEY, requiredFeature)
                    .logWarn(LOG, "Entry view access denied");
            event.forwardTo("login");
        }
    }

    /**
     * Overrides the feature required to enter this entry route.
     *
     * @return feature key, or null when the route is always public
     */
    protected String getRequiredFeatureKey() {
        return null;
    }

    /**
     * Sets the header title and description displayed inside the card.
     * Only visible when texts are provided.
     *
     * @param title the title text to display in the card header
     * @param description the description text to display in the card header
     */
    protected void setHeader(String title, String description) {
        // The emblem shows only outside login mode and with a non-empty title.
        entryEmblem.setVisible(!hasClassName("entry-login")
                && title != null && !title.isEmpty());
        if (title != null && !title.isEmpty()) {
            // The supplier is stored even while unbound, so a later localized binding starts from
            // this text.
            headerTitleCopy.set(() -> title);
            if (!localizedHeaderBound) {
                headerTitle.setText(title);
            }
            headerTitle.setVisible(true);
        } else {
            // A null or empty title hides the heading but leaves the previous supplier in place.
            headerTitle.setVisible(false);
        }

        if (description != null && !description.isEmpty()) {
            headerDescriptionCopy.set(() -> description);
            if (!localizedHeaderBound) {
                headerDescription.setText(description);
            }
            headerDescription.setVisible(true);
        } else {
            headerDescription.setVisible(false);
        }
    }

    protected final void setLocalizedHeader(String titleKey, String descriptionKey) {
        // Calls setHeader first for visibility and immediate text, then replaces the suppliers
        // with key lookups that run again on each evaluation. A null descriptionKey hides the
        // description and leaves its supplier unchanged.
        setHeader(i18n(titleKey).get(), descriptionKey == null ? null : i18n(descriptionKey).get());
        headerTitleCopy.set(() -> i18n(titleKey).get());
        if (descriptionKey != null) {
            headerDescriptionCopy.set(() -> i18n(descriptionKey).get());
        }
        // Binds only once; each computed reads the locale signal, so the text is recomputed on a
        // locale change even though the i18n call inside the supplier is not a signal.
        if (!localizedHeaderBound) {
            var locale = UIContext.localeSignal();
            headerTitle.bindText(Signal.computed(() -> {
                locale.get();
                return headerTitleCopy.get().get();
            }));
            headerDescription.bindText(Signal.computed(() -> {
                locale.get();
                return headerDescriptionCopy.get().get();
            }));
            localizedHeaderBound = true;
        }
    }

    /**
     * Adds components to the card content area.
     * Components are centered and stacked vertically.
     *
     * @param components the components to add to the card
     */
    protected void addCardContent(Component... components) {
        cardContent.add(components);
    }

    /**
     * Clears all components from the card content area.
     */
    protected void clearCard() {
        cardContent.removeAll();
    }

    /**
     * Sets the card width via CSS max-width property.
     *
     * @param width CSS width value (e.g., "480px", "20rem", "90%")
     */
    protected void setCardWidth(String width) {
        // Only max-width is set, so the card can still shrink on narrow screens.
        cardWrapper.getStyle().set("max-width", width);
    }

    /**
     * Creates the entry-footer with version information.
     *
     * @return configured Footer component
     */
    private Footer createFooter() {
        // The footer gets the app id and the version info read once in the constructor.
        HorizonFooter footer = HorizonFooter.forEntry(appIdentity.getAppId(), versionInfo);
        footer.addClassName("entry-footer");
        return footer;
    }
}
