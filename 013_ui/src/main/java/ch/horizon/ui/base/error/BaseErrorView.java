/*
 * Abstract routed error page. Vaadin routes exceptions of type T to a subclass, and
 * setErrorParameter returns the subclass's status code, which becomes the HTTP response status.
 * The constructor builds a header with a primary button that navigates to the app's authenticated
 * start route, a badge showing the status code, and a recovery section with the subclass icon and
 * a translated title and message. translateView fills the header text and the badge's accessible
 * label, and it runs once at the end of construction. Subclasses supply the icon and the status
 * code.
 */
package ch.horizon.ui.base.error;

import ch.horizon.ui.base.workbench.FlowWorkbenchView;
import ch.horizon.ui.base.workbench.WorkbenchPageHeader;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.ErrorParameter;
import com.vaadin.flow.router.HasErrorParameter;

import lombok.NonNull;

public abstract class BaseErrorView<T extends Exception> extends FlowWorkbenchView implements HasErrorParameter<T> {

    private static final String I18N_PREFIX_GLOBAL = "error.global.";

    private final WorkbenchPageHeader header;
    private final Badge status;

    public BaseErrorView(NavigationService navigationService, AppIdentity appIdentity) {
        super(navigationService);
        configurePageTitleIdentity(appIdentity);
        addClassNames("error-view", "flow-reference-workbench");

        Button home = new Button(VaadinIcon.HOME.create());
        // The error.global. prefix makes the button label come from the shared global error keys
        // instead of this view's own keys.
        i18n("back_to_start").prefix(I18N_PREFIX_GLOBAL).bindText(home);
        home.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        home.addClassName("error-home-action");
        home.addClickListener(event -> navigationService.navigate(appIdentity.getAuthenticatedStartRoute()));
        this.header = new WorkbenchPageHeader(home, false);
        // getHttpStatusCode is abstract and is called from this constructor, so a subclass
        // implementation must not rely on its own fields, which are not yet initialized here.
        this.status = new Badge(String.valueOf(getHttpStatusCode()));
        this.status.addThemeNames("contrast");
        header.setStatus(status);

        Icon icon = getErrorIcon().create();
        // The icon is marked decorative for assistive technology; the badge's aria-label, set in
        // translateView, carries the status.
        icon.getElement().setAttribute("aria-hidden", "true");

        Div symbol = new Div(icon);
        symbol.addClassName("error-symbol");

        H2 recoveryTitle = new H2();
        recoveryTitle.addClassName("flow-workbench-empty-title");
        i18n("recovery.title").bindText(recoveryTitle);

        Paragraph recoveryCopy = new Paragraph();
        recoveryCopy.addClassName("flow-workbench-copy");
        i18n("recovery.message").bindText(recoveryCopy);

        Div text = new Div(recoveryTitle, recoveryCopy);
        text.addClassName("error-recovery-text");

        Div recovery = new Div(symbol, text);
        recovery.addClassNames("flow-workbench-section", "error-recovery");

        add(header, recovery);
        // This call comes last so that header and status are assigned before translateView reads
        // them.
        translateView();
    }

    @Override
    protected String getWorkbenchName() {
        return "error";
    }

    @Override
    protected void translateView() {
        header.setText(getHeaderText(), i18n("message").get());
        // The label uses the global code key with the status code as its parameter, for example
        // 404.
        status.getElement().setAttribute(
                "aria-label",
                i18n("code").prefix(I18N_PREFIX_GLOBAL).params(getHttpStatusCode()).get());
    }

    @Override
    public int setErrorParameter(BeforeEnterEvent event, ErrorParameter<T> parameter) {
        // The parameter is ignored, so a subclass returning 404 always produces a 404 response,
        // whatever the exception details.
        return getHttpStatusCode();
    }

    @NonNull
    protected abstract VaadinIcon getErrorIcon();

    protected abstract int getHttpStatusCode();

}
