/*
 * Public demo page with one card per configured demo account. Each card holds a native HTML form
 * that posts the account key and the CSRF token to DemoLoginController, outside Vaadin's own event
 * handling. beforeEnter reads the error code that the controller put in the redirect, and
 * updateFeedback shows the matching translated message. The same method runs again on locale
 * changes so that the message follows the language.
 */
package ch.horizon.ui.demo;

import ch.horizon.ui.common.BasePublicView;
import ch.horizon.ui.landing.PublicLayout;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HtmlContainer;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.component.html.NativeButton;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.html.UnorderedList;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.HasDynamicTitle;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.VaadinServletRequest;
import com.vaadin.flow.server.auth.AnonymousAllowed;

import java.util.Set;

import org.springframework.security.web.csrf.CsrfToken;

@Route(value = "demo", layout = PublicLayout.class)
@AnonymousAllowed
public class DemoLoginView extends BasePublicView implements HasDynamicTitle, BeforeEnterObserver {

    private final DemoLoginService service;
    /**
     * A single instance shared by createContent, beforeEnter and onLocaleChange, so any of them
     * can update the message that is shown.
     */
    private final Paragraph feedback = new Paragraph();
    /**
     * Null means no message; otherwise it holds a full translation key.
     */
    private String errorKey;

    public DemoLoginView(DemoLoginService service) {
        this.service = service;
    }

    @Override
    public Component createContent() {
        Div content = createLandingContainer();
        content.addClassName("demo-login");

        Div intro = new Div();
        intro.addClassName("demo-login-intro");
        Span eyebrow = new Span();
        eyebrow.addClassName("demo-login-eyebrow");
        register(eyebrow, "demo.entry.eyebrow");
        H1 title = new H1();
        register(title, "demo.entry.title");
        Paragraph description = new Paragraph();
        register(description, "demo.entry.description");
        intro.add(eyebrow, title, description);

        Div choices = new Div();
        choices.addClassName("demo-login-choices");
        for (DemoLoginService.Choice choice : service.choices()) {
            choices.add(createChoice(choice));
        }

        Paragraph assurance = new Paragraph();
        assurance.addClassName("demo-login-assurance");
        register(assurance, "demo.entry.assurance");
        Paragraph session = new Paragraph();
        session.addClassName("demo-login-session");
        // Shows different wording depending on whether a regular session exists.
        register(session, service.hasRegularSession() ? "demo.entry.regular" : "demo.entry.switch");
        feedback.addClassName("demo-login-feedback");
        feedback.getElement().setAttribute("role", "alert");
        updateFeedback();

        Div own = new Div();
        own.addClassName("demo-login-own");
        Span prompt = new Span();
        register(prompt, "demo.entry.own");
        Anchor register = new Anchor("register", "");
        register(register, "demo.entry.register");
        own.add(prompt, register);

        // With a regular session the session note comes before the cards, otherwise it comes after
        // them, which is why hasRegularSession is checked twice here.
        content.add(intro, feedback);
        if (service.hasRegularSession()) {
            content.add(session);
        }
        content.add(choices, assurance);
        if (!service.hasRegularSession()) {
            content.add(session);
        }
        content.add(own);
        return content;
    }

    private Component createChoice(DemoLoginService.Choice choice) {
        // Builds per-account translation keys, for example key "plus" gives "demo.entry.plus.name"
        // and "demo.entry.plus.feature.1".
        String prefix = "demo.entry." + choice.key() + ".";
        Div card = new Div();
        card.addClassName("demo-login-choice");

        Span badge = new Span();
        badge.addClassName("demo-login-badge");
        if (choice.preview()) {
            badge.addClassName("demo-login-badge-preview");
        }
        register(badge, choice.preview() ? "demo.entry.preview" : "demo.entry.available");

        H2 name = new H2();
        register(name, prefix + "name");
        // Keys without their own icon still render, with the info icon.
        Icon icon = switch (choice.key()) {
            case "starter" -> VaadinIcon.WALLET.create();
            case "plus" -> VaadinIcon.LINE_CHART.create();
            case "expert" -> VaadinIcon.BRIEFCASE.create();
            // Fallback icon for any other plan key.
            default -> VaadinIcon.INFO_CIRCLE.create();
        };
        icon.addClassName("demo-login-plan-icon");
        // Marked decorative so screen readers and keyboard focus skip the icon.
        icon.getElement().setAttribute("aria-hidden", "true");
        icon.getElement().setAttribute("focusable", "false");
        Div heading = new Div(icon, name);
        heading.addClassName("demo-login-heading");
        Paragraph description = new Paragraph();
        register(description, prefix + "description");

        UnorderedList features = new UnorderedList();
        // Always three feature items, so each account needs feature.1 to feature.3 translations.
        for (int index = 1; index <= 3; index++) {
            ListItem feature = new ListItem();
            register(feature, prefix + "feature." + index);
            features.add(feature);
        }

        Paragraph note = new Paragraph();
        note.addClassName("demo-login-note");
        register(note, prefix + "note");

        DemoForm form = new DemoForm();
        form.getElement().setAttribute("method", "post");
        VaadinServletRequest request = VaadinServletRequest.getCurrent();
        // Without a current servlet request the action falls back to the bare path with no context
        // prefix.
        String context = request == null ? "" : request.getContextPath();
        form.getElement().setAttribute("action", context + DemoLoginController.PATH);
        form.getElement().appendChild(hidden("variant", choice.key()));
        // The token is read from the request attribute under the CsrfToken class name; with no
        // request or no token, no hidden field is added.
        Object token = request == null
                ? null
                : request.getHttpServletRequest().getAttribute(CsrfToken.class.getName());
        if (token instanceof CsrfToken csrf) {
            form.getElement().appendChild(hidden(csrf.getParameterName(), csrf.getToken()));
        }
        NativeButton button = new NativeButton();
        button.getElement().setAttribute("type", "submit");
        button.addClassName("demo-login-start");
        // Disabled when there is no CSRF token to send, or when a regular session exists.
        button.setEnabled(token instanceof CsrfToken && !service.hasRegularSession());
        register(button, prefix + "action");
        form.add(button);

        card.add(badge, heading, description, features, note, form);
        return card;
    }

    private static Element hidden(String name, String value) {
        return new Element("input")
                .setAttribute("type", "hidden")
                .setAttribute("name", name)
                .setAttribute("value", value);
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        QueryParameters parameters = event.getLocation().getQueryParameters();
        // Only the three known codes become keys; for example "?demo-error=limited" gives
        // "demo.entry.error.limited", while any other value clears the message.
        String error = parameters.getSingleParameter("demo-error").orElse("");
        errorKey = Set.of("limited", "regular", "unavailable").contains(error)
                ? "demo.entry.error." + error
                : null;
        updateFeedback();
    }

    @Override
    protected void onLocaleChange() {
        updateFeedback();
    }

    private void updateFeedback() {
        // Hidden when no error key is set, so the empty alert paragraph takes no space.
        feedback.setVisible(errorKey != null);
        feedback.setText(errorKey == null ? "" : i18n(errorKey).get());
    }

    @Override
    public String getPageTitle() {
        return i18n("demo.entry.page-title").get() + " | Finavita";
    }

    /**
     * Lets the code create a plain <form> element that can hold Vaadin components such as the
     * submit button.
     */
    @Tag("form")
    private static class DemoForm extends HtmlContainer {
    }
}
