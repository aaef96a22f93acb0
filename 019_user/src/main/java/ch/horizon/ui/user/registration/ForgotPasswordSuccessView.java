/*
 * Shows a fixed confirmation card after a password-reset request, built once in the constructor.
 * It holds a success icon, a localized title and message, and a primary button that navigates to
 * login. It reports PASSWORD_RESET as its required feature key and reuses the title text as its
 * header.
 */
package ch.horizon.ui.user.registration;

import ch.horizon.ui.base.view.BaseEntryView;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.version.ApplicationVersionProvider;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;

/**
 * View shown after successfully requesting a password reset.
 */
public class ForgotPasswordSuccessView extends BaseEntryView {

  private static final String I18N_PREFIX = "user.forgot-password.view.success.";

  public ForgotPasswordSuccessView(NavigationService navigationService,
                                   AppIdentity appIdentity,
                                   ApplicationVersionProvider applicationVersionProvider) {
    super(navigationService, appIdentity, applicationVersionProvider);
    setAccountBranding("recovery");

    // Success icon
    var icon = VaadinIcon.CHECK_CIRCLE.create();
    icon.addClassNames("entry-result-icon", "entry-result-success");
    
    var title = new H2();
    i18n("title").prefix(I18N_PREFIX).bindText(title);
    title.addClassName("entry-result-title");
    
    var message = new Span();
    i18n("message").prefix(I18N_PREFIX).bindText(message);
    message.addClassName("entry-result-message");
    
    var backButton = new Button();
    // The label comes from the parent forgot-password prefix rather than I18N_PREFIX, so it shares
    // the backToLogin text with the form view.
    i18n("backToLogin").prefix("user.forgot-password.view.").bindText(backButton);
    backButton.setIcon(VaadinIcon.SIGN_IN.create());
    backButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
    backButton.setWidthFull();
    backButton.addClickListener(e -> navigationService.navigate("login"));
    
    // All four components are added in one call, in display order.
    addCardContent(icon, title, message, backButton);
  }

  @Override
  protected String getRequiredFeatureKey() {
    return "PASSWORD_RESET";
  }

  @Override
  public String getI18nPrefix() {
    return I18N_PREFIX;
  }

  @Override
  public String getHeaderText() {
    // This uses the same title key as the card heading, so the header and the card show the same
    // text.
    return i18n("title").prefix(I18N_PREFIX).get();
  }
}
