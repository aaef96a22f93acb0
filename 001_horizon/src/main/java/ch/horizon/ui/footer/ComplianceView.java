/*
 * Public compliance page built by the shared footer page template with five sections. Only the
 * first section is extended, with links to the security and privacy pages.
 */
package ch.horizon.ui.footer;

import ch.horizon.ui.base.annotation.Breadcrumb;
import ch.horizon.ui.landing.PublicLayout;
import ch.horizon.ui.trust.SecurityView;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouterLink;
import com.vaadin.flow.server.auth.AnonymousAllowed;

@Route(value = "compliance", layout = PublicLayout.class)
@Breadcrumb("compliance.title")
@AnonymousAllowed
public class ComplianceView extends StaticFooterPageView {

  @Override
  protected String pageKey() {
    return "compliance";
  }

  @Override
  protected int sectionCount() {
    return 5;
  }

  @Override
  protected void configureInfoSection(int index, Div section) {
    if (index != 1) {
      return;
    }
    RouterLink security = new RouterLink(SecurityView.class);
    register(security, "header.nav.security");
    RouterLink privacy = new RouterLink(PrivacyView.class);
    register(privacy, "footer.link.privacy");
    Div links = new Div(security, privacy);
    // Reuses the about page's link row class, so both link rows share one style.
    links.addClassName("about-company-links");
    section.add(links);
  }
}
