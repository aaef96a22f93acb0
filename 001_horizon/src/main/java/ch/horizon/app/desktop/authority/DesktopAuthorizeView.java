/*
 * Vaadin page where a signed-in user confirms the desktop connection. Its button re-checks the
 * password-change and two-factor state, then reads the pending authorize URL stored in the HTTP
 * session under DesktopConnectController.PENDING. It removes that URL and sends the browser to it,
 * where the authorize filter of the authorization chain checks the user again. The constructor
 * builds static content from i18n keys, while translateView fills in the account line and the
 * button label.
 */
package ch.horizon.app.desktop.authority;

import ch.horizon.app.desktop.DesktopGrantException;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.shell.security.SecurityService;
import ch.horizon.shell.security.TwoFactorSessionService;
import ch.horizon.ui.base.annotation.Breadcrumb;
import ch.horizon.ui.base.view.BaseView;
import ch.horizon.ui.base.workbench.WorkbenchHeaderIllustration;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.user.model.User;
import ch.horizon.user.service.TwoFactorService;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.UnorderedList;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.VaadinServletRequest;

import jakarta.annotation.security.PermitAll;

import java.io.Serializable;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;

/**
 * Confirmacion del acceso de escritorio: con sesion autenticada, 2FA completo y sin cambio de
 * contraseña pendiente, el usuario continua el flujo OAuth2 pendiente en su sesion.
 */
@Route(value = "desktop-authorize", layout = AdminLayout.class)
@PermitAll
@Breadcrumb(value = "finavita.desktop.authorize.title", parentKeys = "finavita.desktop.title")
@Profile("!desktop")
@ConditionalOnProperty(name = "finavita.desktop.authority.enabled", havingValue = "true")
public class DesktopAuthorizeView extends BaseView {

    private static final String PREFIX = "finavita.desktop.";

    private final Div header;
    /**
     * account and connect are fields because translateView resets their text each time the view is
     * translated.
     */
    private final Paragraph account = new Paragraph();
    private final SecurityService security;
    private final Button connect = new Button();

    public DesktopAuthorizeView(NavigationService navigationService,
                                       SecurityService security,
                                       TwoFactorService factors,
                                       TwoFactorSessionService sessions) {
        super(navigationService);
        this.security = security;

        setHeight(null);
        setPadding(false);
        setSpacing(false);
        addClassNames("flow-workbench", "flow-reference-workbench", "desktop-page", "desktop-connect-page");
        header = WorkbenchHeaderIllustration.create("horizon-theme/finflow/images/security/security-login.webp",
                i18n("finavita.desktop.authorize.title"), i18n("finavita.desktop.authorize.headerTitle"),
                i18n("finavita.desktop.authorize.copy"));
        header.addClassName("desktop-connect-header");
        connect.setIcon(VaadinIcon.CHECK.create());
        connect.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // The intersection cast makes the listener Serializable, so it can be stored with the
        // Vaadin session.
        connect.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            User user = security.getUser();
            // These are the same conditions the authorize filter enforces. Here a failure throws
            // DesktopGrantException instead of navigating.
            if (user.isPasswordChangeRequired() || factors.requiresTwoFactorSetup(user)
                    || (factors.requiresTwoFactorChallenge(user) && !sessions.isVerified(user))) {
                throw new DesktopGrantException();
            }
            var request = VaadinServletRequest.getCurrent().getHttpServletRequest();
            // getSession(false) creates no session; without a session there is no pending target
            // and the click fails.
            var session = request.getSession(false);
            Object pending = session == null ? null
                    : session.getAttribute(DesktopConnectController.PENDING);
            // Only a string starting with the authorize path and its query is accepted. For
            // example, "/desktop/oauth2/authorize?client_id=..." passes, while
            // "/desktop/oauth2/authorizeX" or an absolute URL to another host fails.
            if (!(pending instanceof String target) || !target.startsWith("/desktop/oauth2/authorize?")) {
                throw new DesktopGrantException();
            }
            // Removing the target before navigating makes it single-use; a second click finds
            // nothing and throws.
            session.removeAttribute(DesktopConnectController.PENDING);
            // A full page load rather than router navigation, so the request goes through the
            // servlet filter chains.
            getUI().orElseThrow().getPage().setLocation(target);
        });

        // Each key expands into its own title and copy texts through fact.
        var facts = new UnorderedList(
                fact("local", VaadinIcon.LOCK),
                fact("offline", VaadinIcon.CLOCK),
                fact("binding", VaadinIcon.USER));
        facts.addClassName("desktop-connect-facts");

        var next = new Paragraph();
        i18n("finavita.desktop.authorize.next").bindText(next);
        next.addClassName("desktop-connect-next");

        var actions = new Div(connect);
        actions.addClassName("desktop-actions");

        account.addClassName("desktop-connect-account");
        var confirmation = new WorkbenchSupportingSection(account, facts, next, actions);
        confirmation.bindTitle(i18n("finavita.desktop.authorize.confirmTitle"));
        confirmation.addClassName("desktop-connect-confirmation");

        var content = new Div(header, confirmation);
        content.addClassName("desktop-page-content");
        add(content);
    }

    @Override
    protected void translateView() {
        // The account line is rebuilt on each translation, with the current user's email as its
        // parameter.
        account.setText(i18n("finavita.desktop.authorize.account")
                .params(security.getUser().getEmail()).get());
        connect.setText(i18n("finavita.desktop.connect").get());
    }

    private ListItem fact(String key, VaadinIcon iconType) {
        Icon icon = iconType.create();
        // The icon is decorative, so it is hidden from screen readers; the heading and copy carry
        // the meaning.
        icon.getElement().setAttribute("aria-hidden", "true");
        H3 title = new H3();
        // For example, key "offline" reads finavita.desktop.authorize.offline.title and
        // finavita.desktop.authorize.offline.copy.
        i18n(PREFIX + "authorize." + key + ".title").bindText(title);
        Paragraph copy = new Paragraph();
        i18n(PREFIX + "authorize." + key + ".copy").bindText(copy);
        return new ListItem(icon, new Div(title, copy));
    }

    @Override
    public String getHeaderText() { return i18n(PREFIX + "authorize.title").get(); }

    /**
     * Every key in this view is written out in full from finavita.desktop., so the prefix is
     * empty.
     */
    @Override
    public String getI18nPrefix() { return ""; }
}
