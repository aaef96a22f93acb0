/*
 * Public privacy page with twelve sections, a table of contents built from the same section count,
 * and a self-service call to action appended after the base content. The contents links target the
 * section ids the template assigns. The call to action sends signed-in users to user-privacy.
 * Others go to login, with user-privacy first recorded as the intended route.
 */
package ch.horizon.ui.footer;

import ch.horizon.shell.security.SecurityService;
import ch.horizon.shell.security.TwoFactorSessionService;
import ch.horizon.ui.base.annotation.Breadcrumb;
import ch.horizon.ui.landing.PublicLayout;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Nav;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;

import jakarta.servlet.ServletContext;

@Route(value = "privacy", layout = PublicLayout.class)
@Breadcrumb("privacy.title")
@AnonymousAllowed
public class PrivacyView extends StaticFooterPageView {

  private final SecurityService securityService;
  private final TwoFactorSessionService sessionService;
  private final String documentPath;

  public PrivacyView(
      SecurityService securityService,
      TwoFactorSessionService sessionService,
      ServletContext servletContext) {
    this.securityService = securityService;
    this.sessionService = sessionService;
    // Prefixes the servlet context path so the contents links resolve under a deployment sub-path.
    // For example, a context path of /app gives /app/privacy#privacy-section-3.
    this.documentPath = servletContext.getContextPath() + "/privacy";
  }

  @Override
  public Component createContent() {
    Component content = super.createContent();
    if (content instanceof Div div) {
      div.add(createSelfServiceCta());
    }
    return content;
  }

  @Override
  protected String pageKey() {
    return "privacy";
  }

  @Override
  protected int sectionCount() {
    return 12;
  }

  @Override
  protected Component createPageNavigation() {
    H2 heading = new H2();
    heading.addClassName("footer-info-section-title");
    heading.setId("privacy-contents-title");
    register(heading, "privacy.contents.title");
    Nav navigation = new Nav();
    navigation.addClassName("privacy-contents");
    // Points assistive technology at the heading id set above; the two values must stay equal.
    navigation.getElement().setAttribute("aria-labelledby", "privacy-contents-title");
    navigation.add(heading);
    // Each fragment must match the template's section id, built as pageKey plus -section- plus
    // index, so changing the page key or the section count shifts these links.
    for (int index = 1; index <= sectionCount(); index++) {
      Anchor link = new Anchor(documentPath + "#privacy-section-" + index, "");
      register(link, "privacy.section." + index + ".title");
      navigation.add(link);
    }
    Paragraph summary = new Paragraph();
    summary.addClassName("footer-info-copy");
    register(summary, "privacy.summary");
    Div overview = new Div(summary, navigation);
    overview.addClassName("privacy-overview");
    return overview;
  }

  private Component createSelfServiceCta() {
    Button action = new Button();
    action.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
    // The label reflects the login state when the page is built. The listener checks again on
    // click because the state can change while the page stays open.
    register(action, this.securityService.isLoggedIn()
        ? "privacy.selfservice.action.authenticated"
        : "privacy.selfservice.action.login");
    action.addClickListener(_ -> {
      boolean signedIn = this.securityService.isLoggedIn();
      if (!signedIn) {
        this.sessionService.setIntendedRoute("user-privacy");
      }
      navigateToPageTop(signedIn ? "user-privacy" : "login");
    });
    return createPublicFinalCta("privacy-selfservice-section", "privacy-selfservice-cta",
        "privacy.selfservice.title", "privacy.selfservice.copy", action);
  }
}
