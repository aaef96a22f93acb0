/*
 * Public contact page with four sections; each gets a mail link followed by the plain address. The
 * first section is also marked as the primary one.
 */
package ch.horizon.ui.footer;

import ch.horizon.ui.base.annotation.Breadcrumb;
import ch.horizon.ui.landing.PublicLayout;

import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;

@Route(value = "contact", layout = PublicLayout.class)
@Breadcrumb("contact.title")
@AnonymousAllowed
public class ContactView extends StaticFooterPageView {

  @Override
  protected String pageKey() {
    return "contact";
  }
  
  @Override
  protected int sectionCount() {
    return 4;
  }

  @Override
  protected void configureInfoSection(int index, Div section) {
    // Indexes 1 to 3 map to their own addresses. The default branch covers index 4 and would also
    // catch any higher index if the section count grew.
    String address = switch (index) {
      case 1 -> "support@company.example";
      case 2 -> "info@company.example";
      case 3 -> "partner@company.example";
      default -> "compliance@company.example";
    };
    // The anchor is created with empty text; its label comes from the key registered next.
    Anchor action = new Anchor("mailto:" + address, "");
    register(action, "contact.section." + index + ".action");
    Paragraph email = new Paragraph(address);
    email.addClassName("contact-email");
    action.addClassName("public-info-link");
    section.add(action, email);
    if (index == 1) {
      section.addClassName("contact-primary-section");
    }
  }
}
