/*
 * Builds the public, anonymously reachable security page at the "security" route, inside the
 * public layout. It has three stacked sections: a hero with a call-to-action, a three-step setup
 * journey with images, and a recovery part with reassurance lines, a collapsible explanation and a
 * privacy link. Each visible text is attached through register with a message key, and most keys
 * share the "security.journey." prefix. The login state from the security service picks the hero
 * button's label and, on click, its destination. For visitors who are not logged in, the session
 * service is told which route they wanted.
 */
package ch.horizon.ui.trust;

import ch.horizon.shell.security.SecurityService;
import ch.horizon.shell.security.TwoFactorSessionService;
import ch.horizon.ui.base.annotation.Breadcrumb;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.common.BasePublicView;
import ch.horizon.ui.landing.PublicLayout;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Section;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.HasDynamicTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;
import com.vaadin.flow.signals.Signal;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives a new instance each time Spring is asked for the bean, so component trees
 * are never shared between views.
 */
@Service
@Scope("prototype")
@Route(value = "security", layout = PublicLayout.class)
@Breadcrumb("security.view.title")
@AnonymousAllowed
public class SecurityView extends BasePublicView implements HasDynamicTitle {

    /**
     * Step and section keys are built on this prefix, e.g. "security.journey." + "login" +
     * ".title" gives "security.journey.login.title".
     */
    private static final String PREFIX = "security.journey.";
    /**
     * Relative location of the step images, which createStep completes with a file name per step.
     */
    private static final String IMAGE_PATH = "horizon-theme/finflow/images/security/";

    private final SecurityService securityService;
    private final TwoFactorSessionService sessionService;

    public SecurityView(SecurityService securityService, TwoFactorSessionService sessionService) {
        this.securityService = securityService;
        this.sessionService = sessionService;
    }

    @Override
    public String getPageTitle() {
        // Appends a fixed suffix to the translated navigation label, and is evaluated whenever the
        // router asks for the title.
        return i18n("header.nav.security").get() + " | Finavita";
    }

    @Override
    public Component createContent() {
        final var content = new Div();
        content.addClassName("security-page");
        // The sections appear on the page in this order: hero, setup steps, then recovery.
        content.add(createHero(), createSetupSection(), createRecoverySection());
        return content;
    }

    private Section createHero() {
        final var container = createLandingContainer();
        container.addClassName("security-hero");

        final var copy = new Div();
        copy.addClassName("security-hero-copy");

        final var eyebrow = new Span();
        eyebrow.addClassName("security-eyebrow");
        register(eyebrow, "security.hero.eyebrow");

        final var title = new H1();
        title.addClassName("security-hero-title");
        register(title, "security.hero.title");

        final var subtitle = new Paragraph();
        subtitle.addClassName("security-hero-subtitle");
        register(subtitle, "security.hero.subtitle");

        final var cta = new Button();
        cta.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        cta.addClassNames("cta-button", "security-primary-action");
        // The handler reads the login state again at click time rather than reusing the value from
        // when the hero was built.
        cta.addClickListener(event -> {
            if (!securityService.isLoggedIn()) {
                // Before an anonymous visitor is sent to "login", "user-security" is passed to
                // setIntendedRoute.
                sessionService.setIntendedRoute("user-security");
            }
            navigateToPageTop(securityService.isLoggedIn() ? "user-security" : "login");
        });
        // The label is chosen once, when the hero is built, and only switches to the account key
        // if the user was logged in then.
        register(cta, securityService.isLoggedIn()
                ? PREFIX + "cta.account"
                : "security.hero.cta");

        final var note = new Paragraph();
        note.addClassName("security-hero-note");
        register(note, PREFIX + "entry");

        copy.add(eyebrow, title, subtitle, cta, note);
        container.add(copy);
        return createSection(container);
    }

    private Section createSetupSection() {
        final var container = createLandingContainer();
        container.addClassName("security-section");

        final var eyebrow = new Span();
        eyebrow.addClassName("security-eyebrow");
        register(eyebrow, PREFIX + "eyebrow");

        final var title = new H2();
        title.addClassName("security-section-title");
        register(title, "security.setup.title");

        final var copy = new Paragraph();
        copy.addClassName("security-section-copy");
        register(copy, PREFIX + "copy");

        final var steps = new Div();
        steps.addClassName("security-journey-steps");
        // Each step name drives both an image file and four message keys (alt, label, title,
        // copy), so a new name here needs matching assets and translations.
        for (final var step : new String[]{"connect", "login", "backup"}) {
            steps.add(createStep(step));
        }

        container.add(eyebrow, title, copy, steps);
        final var section = createSection(container);
        section.addClassName("security-setup-section");
        return section;
    }

    private Div createStep(final String step) {
        final var image = new Image();
        // For step "backup" this yields
        // "horizon-theme/finflow/images/security/security-backup.webp".
        image.setSrc("%ssecurity-%s.webp".formatted(IMAGE_PATH, step));
        image.addClassName("security-journey-image");
        // Fixed width and height let the browser reserve a 724 by 724 box before the image loads.
        // Lazy loading and async decoding defer fetching and decoding until the image is needed.
        image.getElement().setAttribute("width", "724");
        image.getElement().setAttribute("height", "724");
        image.getElement().setAttribute("loading", "lazy");
        image.getElement().setAttribute("decoding", "async");
        // Unlike register, the alt attribute is bound to a computed signal, so its translated text
        // is re-evaluated when the signals it reads change.
        image.getElement().bindAttribute("alt", Signal.computed(() -> {
            // Read the locale signal so the alt text is recomputed when the locale changes.
            UIContext.localeSignal().get();
            return i18n(PREFIX + step + ".alt").get();
        }));

        final var label = new Span();
        label.addClassName("security-journey-label");
        register(label, PREFIX + step + ".label");

        final var title = new H3();
        register(title, PREFIX + step + ".title");

        final var copy = new Paragraph();
        register(copy, PREFIX + step + ".copy");

        final var item = new Div(image, label, title, copy);
        item.addClassName("security-journey-step");
        return item;
    }

    private Section createRecoverySection() {
        final var container = createLandingContainer();
        container.addClassName("security-section");

        final var title = new H2();
        register(title, PREFIX + "recovery.title");

        final var copy = new Paragraph();
        register(copy, PREFIX + "recovery.copy");

        final var reassurance = new Div();
        reassurance.addClassName("security-reassurance");
        // This produces two checkmarked lines, keyed "security.journey.protection.reuse" and
        // "security.journey.protection.rateLimit".
        for (final var key : new String[]{"reuse", "rateLimit"}) {
            final var text = new Paragraph();
            register(text, PREFIX + "protection." + key);
            final var line = new Div(VaadinIcon.CHECK.create(), text);
            line.addClassName("security-reassurance-line");
            reassurance.add(line);
        }

        // Title and copy are wrapped together so they sit as one block beside the reassurance
        // list.
        final var recovery = new Div(new Div(title, copy), reassurance);
        recovery.addClassName("security-recovery");

        final var summary = new Span();
        register(summary, PREFIX + "details.title");
        final var explanation = new Paragraph();
        register(explanation, PREFIX + "details.copy");
        // The summary span stays visible, and the explanation paragraph shows only when the user
        // expands the Details.
        final var details = new Details(summary, explanation);
        details.addClassName("security-help-details");

        final var privacyCopy = new Paragraph();
        register(privacyCopy, PREFIX + "privacy.copy");
        // The href "privacy" is relative to the current page. The empty text is filled in through
        // register with the link key.
        final var privacy = new Anchor("privacy", "");
        register(privacy, PREFIX + "privacy.link");
        final var privacyNote = new Div(privacyCopy, privacy);
        privacyNote.addClassName("security-privacy-note");

        container.add(recovery, details, privacyNote);
        final var section = createSection(container);
        section.addClassName("security-recovery-section");
        return section;
    }
}
