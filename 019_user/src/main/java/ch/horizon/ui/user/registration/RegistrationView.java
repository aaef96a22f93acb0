/*
 * Serves the anonymous "register" page: on each entry it reads the plan, interval and currency
 * query parameters, settles on a plan the app may sell, shows it in a summary panel and passes the
 * currency on to the form only when that plan has a price in it. On submit it builds a
 * registration request from that state plus app, tenant, legal-document versions and locale, lets
 * the form's binder validate and fill in the user fields, and calls the registration service. The
 * view state written by beforeEnter and updatePlanInfo is read later by register, so the entry
 * step must run before any submit.
 */
package ch.horizon.ui.user.registration;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.core.model.Currency;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.subscription.domain.PlanPriceSearch;
import ch.horizon.subscription.model.PriceInterval;
import ch.horizon.subscription.model.SubscriptionPlan;
import ch.horizon.subscription.service.PlanPriceService;
import ch.horizon.subscription.service.SubscriptionPlanService;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.view.BaseEntryView;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.util.NotificationUtil;
import ch.horizon.ui.version.ApplicationVersionProvider;
import ch.horizon.user.dto.RegistrationRequestDto;
import ch.horizon.user.service.LegalDocumentProperties;
import ch.horizon.user.service.RegistrationService;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;
import com.vaadin.flow.signals.Signal;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

@Route("register")
@AnonymousAllowed
public class RegistrationView extends BaseEntryView {

    private final RegistrationService registrationService;
    private final SubscriptionPlanService subscriptionPlanService;
    private final PlanPriceService planPriceService;
    private final LegalDocumentProperties legalDocumentProperties;
    private final RegistrationForm form;
    private final Div planInfo;
    /**
     * Shared between beforeEnter, updatePlanInfo, hasCatalogPrice and register; the plan id may be
     * replaced during entry, and register sends whatever it holds at click time.
     */
    private final RegistrationViewState state = new RegistrationViewState();

    private static final String I18N_PREFIX = "user.registration.view.";

    public RegistrationView(
            NavigationService navigationService,
            RegistrationService registrationService,
            SubscriptionPlanService subscriptionPlanService,
            PlanPriceService planPriceService,
            AppIdentity appIdentity,
            ApplicationVersionProvider applicationVersionProvider,
            LegalDocumentProperties legalDocumentProperties) {

        super(navigationService, appIdentity, applicationVersionProvider);
        setAccountBranding("registration");
        setEntryIcon(VaadinIcon.USER_CARD);
        this.registrationService = registrationService;
        this.subscriptionPlanService = subscriptionPlanService;
        this.planPriceService = planPriceService;
        this.legalDocumentProperties = legalDocumentProperties;

        setCardWidth("580px");
        setLocalizedHeader("title", "description");

        planInfo = new Div();
        planInfo.addClassName("registration-plan-info");
        planInfo.setVisible(false);

        form = new RegistrationForm();

        Button registerButton = new Button("", VaadinIcon.CHECK.create());
        i18n("submit")
                .prefix(I18N_PREFIX)
                .bindText(registerButton);
        registerButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        registerButton.addClassName("registration-submit");
        // Validation and saving happen in register; the button only starts it.
        registerButton.addClickListener(e -> register());

        Button cancelButton = new Button("", VaadinIcon.BAN.create());
        i18n("cancel")
                .prefix(I18N_PREFIX)
                .bindText(cancelButton);
        cancelButton.addClassName("registration-cancel");
        cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        // Leaves without sending anything; the form content is not kept.
        cancelButton.addClickListener(e -> navigationService.navigate("login"));

        HorizontalLayout actions = new HorizontalLayout(registerButton, cancelButton);
        actions.setWidthFull();
        // Both buttons expand so they split the row width evenly.
        actions.expand(registerButton, cancelButton);
        actions.setPadding(false);
        actions.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
        actions.addClassName("registration-actions");

        // Plan summary above the form, actions below; the summary stays hidden until
        // updatePlanInfo finds a plan.
        addCardContent(planInfo, form, actions);
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // Each key maps to every value given for it; only the first value of each parameter is
        // used below.
        Map<String, List<String>> parameters = event.getLocation().getQueryParameters().getParameters();

        // Cleared first so that a missing or unparsable plan parameter leaves null rather than an
        // id kept from an earlier entry into this view.
        this.state.setSelectedPlanId(null);
        if (parameters.containsKey("plan")) {
            try {
                // For ?plan=abc the parse throws NumberFormatException, which is caught, and the
                // id stays null; updatePlanInfo then falls back to the default plan.
                this.state.setSelectedPlanId(Long.parseLong(parameters.get("plan").get(0)));
            } catch (Exception e) {
                DemoAccess.rethrowIfDenied(e);
                // ignore invalid plan id in the URL
            }
        }
        // Stored as given, without validation, so ?interval=yearly is kept as "yearly";
        // hasCatalogPrice upper-cases it before matching it to PriceInterval, and a missing or
        // empty value becomes "MONTHLY".
        if (parameters.containsKey("interval")) {
            this.state.setSelectedInterval(parameters.get("interval").stream()
                    .findFirst()
                    .orElse("MONTHLY"));
        } else {
            this.state.setSelectedInterval("MONTHLY");
        }
        // Take the requested id before updatePlanInfo, which may replace it with the default plan
        // or null. The currency is applied only if the requested plan is still the selected one
        // and has a price in it. For example, with ?plan=7&currency=chf, if plan 7 is not
        // selectable the default plan is shown and the form gets null.
        Long requestedPlanId = this.state.getSelectedPlanId();
        // The first currency value is parsed without regard to case; an unknown name gives null,
        // which makes hasCatalogPrice return false.
        Currency selectedCurrency = parameters
                .getOrDefault("currency", List.of())
                .stream()
                .findFirst()
                .flatMap(this::parsePricingCurrency)
                .orElse(null);
        this.updatePlanInfo();
        form.applyPricingCurrency(requestedPlanId != null && requestedPlanId.equals(this.state.getSelectedPlanId())
                && hasCatalogPrice(selectedCurrency) ? selectedCurrency : null);

    }

    /**
     * Answers whether the catalog has at least one price for the selected plan, interval and
     * currency. Null currency or an interval that names no PriceInterval constant gives false
     * without a query; for example plan 7, "monthly" and CHF are counted through a
     * PlanPriceSearch, and a count of 1 or more gives true.
     */
    private boolean hasCatalogPrice(Currency currency) {
        if (currency == null) {
            return false;
        }
        PriceInterval interval;
        try {
            interval = PriceInterval.valueOf(this.state.getSelectedInterval().toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException exception) {
            return false;
        }
        PlanPriceSearch search = new PlanPriceSearch();
        // Not null here: the caller evaluates this only after checking that the requested id
        // equals the selected id.
        search.setPlanId(this.state.getSelectedPlanId());
        search.setInterval(interval);
        search.setCurrency(currency);
        return planPriceService.countEntity(search) > 0;
    }

    /**
     * Upper-casing with Locale.ROOT lets "chf" match the constant CHF under any default locale;
     * names that match no constant give an empty Optional instead of an exception.
     */
    private Optional<Currency> parsePricingCurrency(String value) {
        try {
            return Optional.of(Currency.valueOf(value.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Clearing and hiding first keeps no earlier summary on screen. The requested plan is tried
     * first and the app's default plan second, each only if isPlanSelectable accepts it; the one
     * found is written back into the state and shown, and when neither qualifies the state's plan
     * id becomes null.
     */
    private void updatePlanInfo() {
        planInfo.removeAll();
        planInfo.setVisible(false);

        Optional<SubscriptionPlan> planOpt = Optional.empty();
        if (this.state.getSelectedPlanId() != null) {
            planOpt = subscriptionPlanService.getEntity(this.state.getSelectedPlanId())
                    .filter(this::isPlanSelectable);
        }
        // Also reached when the requested id exists but belongs to another app, is inactive or is
        // not for sale.
        if (planOpt.isEmpty()) {
            planOpt = subscriptionPlanService.getDefaultPlan(appIdentity.getAppId())
                    .filter(this::isPlanSelectable);
        }

        if (planOpt.isPresent()) {
            planOpt.ifPresent(plan -> {
                // Writing the id back means register sends the default plan's id whenever the
                // requested one was rejected.
                this.state.setSelectedPlanId(plan.getId());
                HorizontalLayout layout = new HorizontalLayout();
                layout.setWidthFull();
                layout.setAlignItems(FlexComponent.Alignment.CENTER);
                layout.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
                layout.addClassName("registration-plan-summary");

                Div textWrapper = new Div();
                textWrapper.addClassName("registration-plan-copy");
                // Each computed text below reads this signal so it is recomputed when the locale
                // changes, even though the value itself is not used.
                Signal<Locale> locale = UIContext.localeSignal();

                // The text is set directly for the first render, then bound so that it follows
                // later locale changes.
                Span label = new Span(i18n("selectedPlan").get() + ": ");
                label.bindText(Signal.computed(() -> {
                    locale.get();
                    return i18n("selectedPlan").get() + ": ";
                }));
                label.addClassName("registration-plan-label");

                Span name = new Span(getSafeTranslation(plan.getNameKey()));
                name.bindText(Signal.computed(() -> {
                    locale.get();
                    return getSafeTranslation(plan.getNameKey());
                }));
                name.addClassName("registration-plan-name");

                Span valueWrapper = new Span();
                valueWrapper.addClassName("registration-plan-value");
                valueWrapper.add(name);

                if (this.state.getSelectedInterval() != null) {
                    // For "MONTHLY" the key becomes "planprice.form.interval.monthly".
                    String intervalKey = "planprice.form.interval." + this.state.getSelectedInterval().toLowerCase();
                    Span interval = new Span(" (" + getSafeTranslation(intervalKey) + ")");
                    interval.bindText(Signal.computed(() -> {
                        locale.get();
                        return " (" + getSafeTranslation(intervalKey) + ")";
                    }));
                    interval.addClassName("registration-plan-interval");
                    valueWrapper.add(interval);
                }

                textWrapper.add(label, valueWrapper);

                Button changeButton = new Button("", VaadinIcon.PENCIL.create());
                i18n("changePlan")
                        .bindText(changeButton);
                changeButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE, ButtonVariant.LUMO_SMALL);
                changeButton.addClassName("registration-plan-change");
                // Leaves registration to pick a plan on the pricing page.
                changeButton.addClickListener(e -> navigationService.navigate("pricing"));

                layout.add(textWrapper, changeButton);
                planInfo.add(layout);
                planInfo.setVisible(true);
            });
        } else {
            this.state.setSelectedPlanId(null);
        }
    }

    /**
     * A plan qualifies only if it is non-null, has the current app's id, is active and is
     * available for purchase; updatePlanInfo applies this to both the requested and the default
     * plan.
     */
    private boolean isPlanSelectable(SubscriptionPlan plan) {
        return plan != null
                && plan.getAppId() == appIdentity.getAppId()
                && plan.isActive()
                && plan.isAvailableForPurchase();
    }

    /**
     * Fields the form does not edit (app, plan, interval, tenant, legal versions, locale) are set
     * first; writeBeanIfValid then adds the form fields only when every binder validation passes,
     * and otherwise nothing is sent.
     */
    private void register() {
        RegistrationRequestDto dto = new RegistrationRequestDto();
        dto.setAppId(appIdentity.getAppId());
        dto.setPlanId(this.state.getSelectedPlanId());
        dto.setPriceInterval(this.state.getSelectedInterval());
        dto.setTenant(appIdentity.getTenant());
        // The versions recorded as accepted are the ones active at the moment of submit.
        dto.setAcceptedTermsVersion(legalDocumentProperties.getActiveTermsVersion());
        dto.setAcceptedPrivacyVersion(legalDocumentProperties.getActivePrivacyVersion());
        Locale locale = UIContext.getLocale();
        // Stored as a BCP 47 tag such as "de-CH".
        dto.setLegalLocale(locale.toLanguageTag());

        if (form.getBinder().writeBeanIfValid(dto)) {
            try {
                registrationService.registerUser(dto);
                NotificationUtil.showSuccess(i18n("success").prefix(I18N_PREFIX).get());
                navigationService.navigate("login");
            } catch (Exception ex) {
                DemoAccess.rethrowIfDenied(ex);
                // A password policy failure is shown on the form itself, with no notification and
                // no log entry.
                if (isPasswordPolicyViolation(ex)) {
                    form.showPasswordPolicyError();
                    return;
                }
                String genericError = i18n("error.generic").prefix(I18N_PREFIX).get();
                NotificationUtil.showError(genericError);
                // Validation-type failures get the generic message only; every other exception is
                // also logged as an issue candidate with operation "register".
                if (ex instanceof BusinessValidationException
                        || ex instanceof IllegalArgumentException) {
                    return;
                }
                StructuredLogEvent.issueCandidate(IssueCandidateEventCode.AUTHENTICATION_FLOW_FAILED)
                        .with(StructuredLogField.OPERATION, "register")
                        .logError(LOG, "Authentication flow failed", ex);
            }
        }
    }

    /**
     * Matches the exception's i18n key exactly, leading "#" included; any other key is handled as
     * a generic error.
     */
    private boolean isPasswordPolicyViolation(Exception ex) {
        return ex instanceof BusinessValidationException businessValidationException
                && "#user.validation.password.policy-violated".equals(businessValidationException.getI18nKey());
    }

    @Override
    protected String getRequiredFeatureKey() {
        // Same key that ResendActivationView returns.
        return "REGISTRATION";
    }

    @Override
    public String getI18nPrefix() {
        return I18N_PREFIX;
    }
    @Override
    public String getHeaderText() {
        return i18n("header").prefix(I18N_PREFIX).get();
    }

    @Override
    public String getPageTitle() {
        // Gives, for example, "<app title> | <translated pageTitle>".
        return appIdentity.getAppTitle() + " | " + i18n("pageTitle").prefix(I18N_PREFIX).get();
    }

    /**
     * Plain mutable holder; a null plan id means no selectable plan was found, and register sends
     * that null as it is.
     */
    public static class RegistrationViewState {
        private Long selectedPlanId;
        private String selectedInterval;

        public Long getSelectedPlanId() {
            return selectedPlanId;
        }

        public void setSelectedPlanId(Long selectedPlanId) {
            this.selectedPlanId = selectedPlanId;
        }

        public String getSelectedInterval() {
            return selectedInterval;
        }

        public void setSelectedInterval(String selectedInterval) {
            this.selectedInterval = selectedInterval;
        }
    }
}
