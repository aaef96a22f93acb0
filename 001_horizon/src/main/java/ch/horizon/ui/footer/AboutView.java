/*
 * Builds the public about page on the shared footer page template: four text sections, a visual
 * block shown before them, company links in the last section, and a closing call to action. The
 * visual block holds a heading and three illustrated reuse steps. The call to action has demo and
 * pricing buttons and is appended after the base content.
 */
package ch.horizon.ui.footer;

import ch.horizon.ui.base.annotation.Breadcrumb;
import ch.horizon.ui.landing.PublicLayout;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouterLink;
import com.vaadin.flow.server.auth.AnonymousAllowed;

@Route(value = "about", layout = PublicLayout.class)
@Breadcrumb("about.title")
@AnonymousAllowed
public class AboutView extends StaticFooterPageView {

  @Override
  public Component createContent() {
    // The base template always builds a Div, so the pattern check passes and the call to action is
    // appended after the section list.
    Component content = super.createContent();
    if (content instanceof Div div) {
      div.addClassName("about-page");
      div.add(createFinalCta());
    }
    return content;
  }

  @Override
  public String getPageTitle() {
    // Uses the separate about.page-title key rather than about.title, which the hero heading uses.
    // This lets the browser title differ from the on-page heading.
    return i18n("about.page-title").get() + " | Finavita";
  }

  @Override
  protected String pageKey() {
    return "about";
  }

  @Override
  protected int sectionCount() {
    return 4;
  }

  @Override
  protected Component createPageVisual() {
    Div heading = new Div();
    heading.addClassName("about-functions-heading");
    H2 title = new H2();
    title.addClassName("about-functions-title");
    register(title, "about.functions.title");
    Paragraph copy = new Paragraph();
    copy.addClassName("about-functions-copy");
    register(copy, "about.functions.copy");
    heading.add(title, copy);
    Div journey = new Div();
    journey.addClassName("about-reuse-journey");
    // Illustration files and alt keys are one step ahead of the loop counter: step 1 uses
    // finflow-2.webp and landing.journey.2.alt with about.reuse.1 text, and step 3 uses
    // finflow-4.webp.
    for (int step = 1; step <= 3; step++) {
      Image image = createPublicJourneyIllustration("finflow-" + (step + 1) + ".webp",
          "landing.journey." + (step + 1) + ".alt");
      H3 label = new H3();
      register(label, "about.reuse." + step + ".title");
      Paragraph explanation = new Paragraph();
      register(explanation, "about.reuse." + step + ".copy");
      Div item = new Div(image, label, explanation);
      item.addClassName("about-reuse-step");
      journey.add(item);
    }
    Div content = new Div(heading, journey);
    content.addClassName("about-functions");
    return content;
  }

  @Override
  protected void configureInfoSection(int index, Div section) {
    // Only the fourth section, the last one given a section count of 4, gets the contact and
    // imprint links. Other indexes keep just the base title and copy.
    if (index != 4) {
      return;
    }
    RouterLink contact = new RouterLink(ContactView.class);
    contact.addClassName("about-company-link");
    register(contact, "about.company.contact");
    RouterLink imprint = new RouterLink(ImprintView.class);
    imprint.addClassName("about-company-link");
    register(imprint, "about.company.imprint");
    Div links = new Div(contact, imprint);
    links.addClassName("about-company-links");
    section.add(links);
  }

  private Component createFinalCta() {
    Button demo = new Button();
    demo.addClassName("cta-button");
    // Navigation happens only while the view is attached to a UI; when getUI is empty the click
    // does nothing.
    demo.addClickListener(_ -> getUI().ifPresent(ui -> ui.navigate("demo")));
    register(demo, "about.cta.demo");
    Button pricing = new Button();
    pricing.addClassName("landing-secondary-button");
    pricing.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
    pricing.addClickListener(_ -> getUI().ifPresent(ui -> ui.navigate("pricing")));
    register(pricing, "about.cta.pricing");
    // Passes the section class, the container class, the title and copy keys, then the buttons in
    // display order.
    return createPublicFinalCta("about-final-section", "about-final-cta", "about.cta.title",
        "about.cta.copy", demo, pricing);
  }
}
