/*
 * Shows whether this desktop installation holds an access grant: its mode, account and expiry,
 * plus links to refresh, renew, open data, export and manage online. refreshStatus turns the
 * signed-in user and DesktopAccess into an immutable Status kept in the snapshot signal, and
 * translateView renders texts, badge style and visibility from that snapshot and the
 * connectionFailed signal. beforeEnter reads the "open" and "connection-failed" query parameters
 * before attach. onAttach then refreshes and either starts a startup probe or tries to open the
 * overview at once.
 */
package ch.horizon.app.desktop;

import ch.horizon.security.domain.AuthenticatedUser;
import ch.horizon.ui.base.loading.PollingAsyncLoader;
import ch.horizon.ui.base.theme.ThemeLogoFactory;
import ch.horizon.ui.base.theme.ThemePreferenceSelector;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.util.SignalEffectSupport;
import ch.horizon.ui.base.view.BaseView;
import ch.horizon.ui.base.workbench.WorkbenchPageHeader;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.overview.FinavitaOverviewView;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;

/**
 * View of the Finavita Desktop access state.
 */
@Route("desktop")
@AnonymousAllowed
@Profile("desktop")
@ConditionalOnProperty(name = "finavita.desktop.identity.enabled", havingValue = "true")
public class DesktopStatusView extends BaseView {

    /**
     * Translation keys in this view are built explicitly from this constant, while getI18nPrefix
     * returns an empty string.
     */
    private static final String PREFIX = "finavita.desktop.";

    private final DesktopAccess access;
    private final Clock clock;
    /**
     * Set from the connection-failed query parameter in beforeEnter; it shows connectionFeedback
     * through bindVisible and stops openOverviewIfReady from navigating.
     */
    private final ValueSignal<Boolean> connectionFailed = new ValueSignal<>(false);
    private final Paragraph connectionFeedback = new Paragraph();
    private final DesktopOnlineClient online;
    private final AuthenticatedUser user;
    private final PollingAsyncLoader<Boolean> probe;
    /**
     * Holds an unbound placeholder until refreshStatus runs on attach; translateView reads it with
     * get, the other methods with peek.
     */
    private final ValueSignal<Status> snapshot = new ValueSignal<>(new Status("unbound", null, 0, false, ""));
    private final WorkbenchPageHeader header;
    private final WorkbenchSupportingSection content;
    private final WorkbenchSupportingSection maintenance;
    private final Details details;
    /**
     * True when the route carried an "open" query parameter; openOverviewIfReady clears it before
     * navigating, so the jump happens at most once per entry.
     */
    private boolean openOverview;
    private final Badge status = new Badge();
    private final Paragraph lifetime = new Paragraph();
    private final Paragraph explanation = new Paragraph();
    private final Button renew = new Button();
    private final Button refresh = new Button();
    private final Paragraph account = new Paragraph();
    private final Anchor management;
    /**
     * Links to the overview; it is shown only for a bound user and gets the primary-link class
     * while the mode is ACTIVE.
     */
    private final Anchor data = new Anchor("overview", "");
    private final Anchor export = new Anchor("desktop/export", "");

    public DesktopStatusView(NavigationService navigationService, DesktopAccess access,
            DesktopOnlineClient online, AuthenticatedUser user, Clock clock,
            AppIdentity appIdentity, @Qualifier("applicationTaskExecutor") Executor dialogExecutor) {
        super(navigationService);
        this.access = access;
        this.clock = clock;
        this.online = online;
        this.user = user;
        setHeight(null);
        setPadding(false);
        setSpacing(false);
        addClassNames("flow-workbench", "flow-reference-workbench", "desktop-page");

        Div branding = new Div(
                ThemeLogoFactory.create(appIdentity.getLogoPath(), appIdentity.getDarkLogoPath(),
                        appIdentity.getJarvisLogoPath(), appIdentity.getAppTitle(), "desktop-logo"),
                new ThemePreferenceSelector(ThemePreferenceSelector.Presentation.COMPACT));
        branding.addClassName("desktop-branding");

        header = new WorkbenchPageHeader(new Button(), false);
        header.setAction(refresh);
        status.getElement().setAttribute("role", "status");
        connectionFeedback.getElement().setAttribute("role", "status");
        connectionFeedback.bindVisible(connectionFailed);
        Div actions = new Div(data, renew);
        actions.addClassName("desktop-actions");
        data.addClassName("desktop-open-data");
        content = new WorkbenchSupportingSection(status, connectionFeedback, account, lifetime,
                explanation, actions);
        content.useAccessibleHeading();
        content.addClassName("desktop-access-section");
        Paragraph maintenanceCopy = new Paragraph();
        i18n(PREFIX + "maintenance.copy").bindText(maintenanceCopy);
        maintenance = new WorkbenchSupportingSection(maintenanceCopy);
        details = new Details();
        // The management page opens in a new tab, and noopener noreferrer keeps it from reaching
        // this window through window.opener or seeing the referrer.
        management = new Anchor(online.managementUrl(), "");
        management.setTarget("_blank");
        management.getElement().setAttribute("rel", "noopener noreferrer");
        // Router-ignored, so a click sends a full browser request to desktop/export instead of
        // client-side routing.
        export.setRouterIgnore(true);

        lifetime.setId("desktop-expiry");
        refresh.setIcon(VaadinIcon.REFRESH.create());
        // The intersection cast makes the lambda Serializable along with the view that holds it.
        refresh.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)
                event -> refreshStatus());
        probe = new PollingAsyncLoader<>(dialogExecutor);
        renew.setIcon(VaadinIcon.REFRESH.create());
        renew.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // Renewal leaves through a full page load of /desktop/start, not router navigation.
        renew.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)
                event -> getUI().orElseThrow().getPage().setLocation("/desktop/start"));
        details.add(export, management);
        Div page = new Div(branding, header, content, maintenance, details);
        page.addClassName("desktop-page-content");
        add(page);
        // Cancels a running probe when the view is detached, so its result is not applied to a
        // view that is gone.
        addDetachListener((ComponentEventListener<DetachEvent> & Serializable)
                event -> probe.cancel());
        // Only SUCCESS is handled: true restarts the flow at /desktop/start, and false refreshes
        // the status and may open the overview. Any other terminal status leaves the display as it
        // is.
        SignalEffectSupport.bindTerminalState(this, probe.stateSignal(), result -> {
            if (result.status() == PollingAsyncLoader.LoadStatus.SUCCESS
                    && Boolean.TRUE.equals(result.result())) {
                getUI().orElseThrow().getPage().setLocation("/desktop/start");
            } else if (result.status() == PollingAsyncLoader.LoadStatus.SUCCESS) {
                refreshStatus();
                openOverviewIfReady();
            }
        });
    }

    @Override
    protected void onAttach(AttachEvent event) {
        super.onAttach(event);
        refreshStatus();
        // The probe starts only when claimStartupProbe returns true; otherwise the overview check
        // runs straight away against the status just read.
        if (online.claimStartupProbe()) {
            probe.start(event.getUI(), online::probe);
        } else {
            openOverviewIfReady();
        }
    }

    private void openOverviewIfReady() {
        // All three must hold. For example, /desktop?open with mode ACTIVE navigates, while
        // /desktop?open&connection-failed or a non-ACTIVE mode stays on this page.
        if (openOverview && !Boolean.TRUE.equals(connectionFailed.peek())
                && "ACTIVE".equals(snapshot.peek().mode())) {
            openOverview = false;
            navigationService.navigate(FinavitaOverviewView.class);
        }
    }

    private void refreshStatus() {
        // A user being present counts as bound; without one the grant is never read.
        boolean bound = user.get().isPresent();
        Status next = new Status("unbound", null, 0, bound, "");
        try {
            if (bound) {
                DesktopGrant grant = access.grant();
                // Whole hours are truncated and clamped at zero: an expiry 90 minutes ahead gives
                // 1, and a past expiry gives 0 instead of a negative count.
                long hours = Math.max(0, Duration.between(clock.instant(), grant.expiresAt()).toHours());
                next = new Status(access.mode().name(), grant.expiresAt(), hours, true,
                        grant.preferences().getOrDefault("email", ""));
            }
        } catch (RuntimeException exception) {
            // Any runtime failure from grant or mode shows ONLINE_REQUIRED with no expiry, but
            // keeps the bound flag, so the data and export links stay visible.
            next = new Status("ONLINE_REQUIRED", null, 0, bound, "");
        }
        // Replacing the whole record lets readers of the signal see one consistent state rather
        // than fields updated one by one.
        snapshot.set(next);
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        super.beforeEnter(event);
        // Only the presence of each parameter counts; its value is ignored.
        openOverview = event.getLocation().getQueryParameters().getParameters().containsKey("open");
        connectionFailed.set(event.getLocation().getQueryParameters().getParameters()
                .containsKey("connection-failed"));
    }

    protected void translateView() {
        Status current = snapshot.get();
        connectionFeedback.setText(Boolean.TRUE.equals(connectionFailed.get())
                ? i18n(PREFIX + "connectionFailed").get() : "");
        header.setText(getHeaderText(), i18n(PREFIX + "introduction").get());
        content.setTitle(getHeaderText());
        maintenance.setTitle(i18n(PREFIX + "maintenance.title").get());
        details.setSummaryText(i18n(PREFIX + "details").get());
        // Renew is the primary action unless access is ACTIVE, in which case the data link takes
        // the primary style.
        if ("ACTIVE".equals(current.mode())) {
            renew.removeThemeVariants(ButtonVariant.LUMO_PRIMARY);
        } else {
            renew.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        }
        data.getElement().getClassList().set("desktop-primary-link",
                "ACTIVE".equals(current.mode()));
        // Both variants are removed first, so exactly one remains after a mode change.
        status.removeThemeVariants(BadgeVariant.SUCCESS, BadgeVariant.CONTRAST);
        status.addThemeVariants("ACTIVE".equals(current.mode())
                ? BadgeVariant.SUCCESS : BadgeVariant.CONTRAST);
        // The key follows the mode, e.g. finavita.desktop.state.ACTIVE, state.unbound or
        // state.ONLINE_REQUIRED.
        status.setText(i18n(PREFIX + "state." + current.mode()).get());
        account.setText(current.account().isEmpty() ? "" : i18n(PREFIX + "account")
                .params(current.account()).get());
        // If the expiry is known and now is at or past it, expiredAt is used; otherwise 0 hours
        // picks lessThanHour (e.g. 30 minutes left) and anything else picks remaining (e.g. 5
        // hours). Hours date from the last refresh, while the expiry test uses the current clock.
        String expiryKey = current.expiresAt() != null
                && !clock.instant().isBefore(current.expiresAt())
                ? "expiredAt" : current.hours() == 0 ? "lessThanHour" : "remaining";
        // The expiry, converted to the system zone and formatted for the view's locale, and the
        // hour count are passed as parameters whichever key was chosen.
        lifetime.setText(current.expiresAt() == null ? "" : i18n(PREFIX + expiryKey)
                .params(FormatUtil.formatDateTime(LocalDateTime.ofInstant(
                        current.expiresAt(), ZoneId.systemDefault()), getLocale()), current.hours()).get());
        // Shown only when an expiry is known and either the mode is ACTIVE or the expiry has
        // passed; a future expiry in another mode stays hidden.
        lifetime.setVisible(current.expiresAt() != null
                && ("ACTIVE".equals(current.mode())
                || !clock.instant().isBefore(current.expiresAt())));
        account.setVisible(!current.account().isEmpty());
        // Carries the expiry as an ISO-8601 instant from Instant.toString, or an empty string when
        // there is none.
        lifetime.getElement().setAttribute("data-expires",
                current.expiresAt() == null ? "" : current.expiresAt().toString());
        refresh.setText(i18n(PREFIX + "refreshStatus").get());
        management.setText(i18n(PREFIX + "manageOnline").get());
        explanation.setText(i18n(PREFIX + "localExplanation").get());
        renew.setText(i18n(PREFIX + "renew").get());
        data.setText(i18n(PREFIX + "openData").get());
        export.setText(i18n(PREFIX + "export").get());
        // Data and export are offered only to a bound user, even when the status fell back to
        // ONLINE_REQUIRED.
        data.setVisible(current.bound());
        export.setVisible(current.bound());
    }

    public String getHeaderText() {
        return i18n(PREFIX + "title").get();
    }

    public String getI18nPrefix() {
        return "";
    }

    /**
     * mode is the DesktopAccess mode name or the placeholder values "unbound" and
     * "ONLINE_REQUIRED"; expiresAt is null when no grant was read, and account is empty rather
     * than null.
     */
    private record Status(String mode, Instant expiresAt, long hours, boolean bound, String account) { }
}
