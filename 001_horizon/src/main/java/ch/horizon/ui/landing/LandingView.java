/*
 * Builds the public landing page served at the root route inside PublicLayout and open to
 * anonymous visitors. createContent stacks five sections in page order: a hero, the starter
 * journey, the professional journey, a closing call to action and a security note. Every visible
 * text goes through register with a translation key rather than literal strings, and the browser
 * title is resolved through i18n. Both journey sections come from one builder that switches on a
 * flag, so their keys, CSS classes and step numbers all derive from it.
 */
package ch.horizon.ui.landing;

import ch.horizon.ui.common.BasePublicView;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Section;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.router.HasDynamicTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;

@Route(value = "", layout = PublicLayout.class)
@AnonymousAllowed
public class LandingView extends BasePublicView implements HasDynamicTitle {
    /**
     * Shared by per-plan keys and per-step keys, so it yields both "landing.journey.starter.label"
     * and "landing.journey.4.title".
     */
    private static final String PREFIX = "landing.journey.";

    @Override
    public String getPageTitle() {
        // Called by the router through HasDynamicTitle, so the title is looked up on each
        // navigation instead of being fixed in an annotation.
        return i18n("public.pageTitle").get();
    }

    @Override
    public Component createContent() {
        var content = new Div();
        content.addClassName("landing-page");
        // The false flag gives the starter journey and true the professional one, so swapping
        // these two calls swaps their order on the page.
        content.add(
            createHero(),
            createJourney(false),
            createJourney(true),
            createFinalCallToAction(),
            createSecurityNote());
        return content;
    }

    private Section createHero() {
        var container = createLandingContainer();
        container.addClassName("landing-hero");

        var copy = new Div();
        copy.addClassName("landing-hero-copy");
        var eyebrow = new Span();
        eyebrow.addClassName("landing-eyebrow");
        register(eyebrow, "landing.hero.eyebrow");
        var title = new H1();
        title.addClassName("hero-title");
        register(title, "landing.hero.title");
        var subtitle = new Paragraph();
        subtitle.addClassName("hero-subtitle");
        register(subtitle, "landing.hero.subtitle");
        var reuseTitle = new H3();
        register(reuseTitle, "landing.hero.reuse.title");
        var reuseCopy = new Paragraph();
        register(reuseCopy, "landing.hero.reuse.copy");
        var reuse = new Div(reuseTitle, reuseCopy);
        reuse.addClassName("landing-hero-reuse");
        var actions = new Div(
            createHeroAction(createDemoButton(), "landing.hero.demo.hint"),
            createHeroAction(createStarterLink(), "landing.hero.start.hint"));
        actions.addClassName("landing-hero-actions");
        copy.add(eyebrow, title, subtitle, reuse, actions);

        var image = createIllustration("finflow-header.webp", "landing.hero.image.alt");
        // With no loading attribute the browser uses its default eager loading, so the first image
        // on the page is not deferred.
        image.getElement().removeAttribute("loading");
        image.addClassName("landing-hero-illustration");

        container.add(copy, image);
        var section = createSection(container);
        section.addClassName("hero-section");
        return section;
    }

    private Section createJourney(boolean professional) {
        // The plan name is used both as a key segment, for example
        // "landing.journey.professional.title", and as the CSS class suffix
        // "landing-journey-professional".
        var plan = professional ? "professional" : "starter";
        var container = createLandingContainer();
        container.addClassName("landing-section");

        // Only the professional section gets a bridge paragraph, placed before its label so it
        // reads as a lead-in from the starter section above.
        if (professional) {
            var bridge = new Paragraph();
            bridge.addClassName("landing-journey-bridge");
            register(bridge, "landing.journey.bridge");
            container.add(bridge);
        }

        var label = new Span();
        label.addClassName("landing-eyebrow");
        register(label, PREFIX + plan + ".label");
        var title = new H2();
        title.addClassName("landing-section-title");
        register(title, PREFIX + plan + ".title");
        container.add(label, title);

        if (professional) {
            var copy = new Paragraph();
            copy.addClassName("landing-section-copy");
            register(copy, PREFIX + plan + ".copy");
            container.add(copy);
        }

        var steps = new Div();
        steps.addClassName("landing-journey-steps");
        // Step numbers run across both sections: starter shows steps 1 to 3 and professional shows
        // 4 to 6, so keys and image names stay unique, for example step 5 uses
        // "landing.journey.5.title" and "finflow-5.webp".
        for (var step = professional ? 4 : 1; step <= (professional ? 6 : 3); step++) {
            var item = new Div();
            item.addClassName("landing-journey-step");

            var number = new Span();
            number.addClassName("landing-journey-number");
            // The visible number text comes from a translation key per step, not from the loop
            // counter itself.
            register(number, PREFIX + step + ".label");

            var heading = new H3();
            register(heading, PREFIX + step + ".title");

            var copy = new Paragraph();
            register(copy, PREFIX + step + ".copy");

            // The image goes before the number, heading and copy, so each card shows its picture
            // first.
            item.add(createJourneyImage(step), number, heading, copy);
            steps.add(item);
        }

        var note = new Paragraph();
        note.addClassName("landing-journey-note");
        register(note, PREFIX + plan + ".note");
        container.add(steps, note);

        var section = createSection(container);
        section.addClassNames("landing-journey-section", "landing-journey-" + plan);
        return section;
    }

    private Image createJourneyImage(int step) {
        // For step 2 this loads "finflow-2.webp" with the alt text key "landing.journey.2.alt".
        return createIllustration("finflow-" + step + ".webp", PREFIX + step + ".alt");
    }

    private Image createIllustration(String filename, String altKey) {
        return createPublicJourneyIllustration(filename, altKey);
    }

    private Button createDemoButton() {
        var demo = new Button();
        demo.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        demo.addClassName("cta-button");
        demo.addClickListener(event -> navigateToPageTop("demo"));
        register(demo, "landing.hero.cta.demo");
        return demo;
    }

    private Div createHeroAction(Component action, String hintKey) {
        var hint = new Span();
        hint.addClassName("landing-hero-action-note");
        register(hint, hintKey);

        var group = new Div(action, hint);
        group.addClassName("landing-hero-action-group");
        return group;
    }

    private Anchor createStarterLink() {
        // The anchor starts with empty text; its label comes from the key registered just below.
        var start = new Anchor("register", "");
        start.addClassName("landing-secondary-link");
        register(start, "landing.hero.cta.start");
        return start;
    }

    private Section createFinalCallToAction() {
        return createPublicFinalCta(
            "landing-final-section",
            null,
            "landing.final.title",
            "landing.final.copy",
            createDemoButton());
    }

    private Section createSecurityNote() {
        var container = createLandingContainer();
        container.addClassName("landing-security-note");
        var copy = new Paragraph();
        // This key sits under the journey prefix but is written out in full instead of using
        // PREFIX.
        register(copy, "landing.journey.security.copy");
        var link = new Anchor("security", "");
        register(link, "landing.security.cta");
        container.add(copy, link);
        return createSection(container);
    }
}
