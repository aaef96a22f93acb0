/*
 * Builds the public pricing page by loading the active plans for one app identifier, sorted by
 * sortOrder, and turning each plan into a card with its price, its entitlements and a
 * call-to-action button. Cards go into a personal grid or a business grid, based on a class that
 * is set while the card's features are listed. Two local signals hold the shared state:
 * billingInterval decides which price each card shows and which toggle button is pressed, and
 * hasFreeEntry switches the page title. createContent must build the containers before
 * updatePricingCards fills them, and onLocaleChange rebuilds every card.
 */
package ch.horizon.ui.pricing;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.subscription.domain.PlanEntitlementSearch;
import ch.horizon.subscription.domain.PlanPriceSearch;
import ch.horizon.subscription.domain.SubscriptionPlanSearch;
import ch.horizon.subscription.model.Feature;
import ch.horizon.subscription.model.FeatureType;
import ch.horizon.subscription.model.PlanAvailabilityStatus;
import ch.horizon.subscription.model.PlanEntitlement;
import ch.horizon.subscription.model.PlanPrice;
import ch.horizon.subscription.model.PriceInterval;
import ch.horizon.subscription.model.SubscriptionPlan;
import ch.horizon.subscription.service.PlanEntitlementService;
import ch.horizon.subscription.service.PlanPriceService;
import ch.horizon.subscription.service.SubscriptionPlanService;
import ch.horizon.ui.base.annotation.Breadcrumb;
import ch.horizon.ui.base.theme.PublicSurfaceSupport;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.common.BasePublicView;
import ch.horizon.ui.landing.PublicLayout;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Text;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.html.UnorderedList;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.HasDynamicTitle;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every injection a new instance, so the containers and signals below belong
 * to a single view and are never shared between views.
 */
@Service
@Scope("prototype")
@Route(value = "pricing", layout = PublicLayout.class)
@Breadcrumb("pricing.view.title")
@AnonymousAllowed
public class PricingView extends BasePublicView implements HasDynamicTitle {

    private final SubscriptionPlanService subscriptionPlanService;
    private final PlanPriceService planPriceService;
    private final PlanEntitlementService planEntitlementService;
    /**
     * Assigned only in createContent and null until then, so updatePricingCards cannot run before
     * it.
     */
    private Div personalPlans;
    private Div businessPlans;
    private Div businessSection;
    private Div intervalControls;
    private Div journeyBridge;
    /**
     * Set to true when any personal card carries the free-entry class; the title's computed signal
     * reads it.
     */
    private final ValueSignal<Boolean> hasFreeEntry = new ValueSignal<>(false);
    /**
     * One interval shared by every card on the page; it starts as monthly and only the toggle
     * buttons change it.
     */
    private final ValueSignal<PriceInterval> billingInterval = new ValueSignal<>(PriceInterval.MONTHLY);

    public PricingView(SubscriptionPlanService subscriptionPlanService, PlanPriceService planPriceService, PlanEntitlementService planEntitlementService) {
        this.subscriptionPlanService = subscriptionPlanService;
        this.planPriceService = planPriceService;
        this.planEntitlementService = planEntitlementService;
    }

    @Override
    public String getPageTitle() {
        return i18n("pricing.view.title").get() + " | Finavita";
    }

    @Override
    public Component createContent() {
        Div container = createLandingContainer();
        container.addClassName("pricing-journey-page");

        Div heading = new Div();
        heading.addClassNames("public-view-heading", "pricing-view-heading");

        Span eyebrow = new Span();
        eyebrow.addClassName("landing-eyebrow");
        register(eyebrow, "pricing.view.eyebrow");

        Paragraph subtitle = new Paragraph();
        subtitle.addClassName("landing-section-copy");
        register(subtitle, "pricing.view.subtitle");

        Paragraph priceNotice = new Paragraph();
        priceNotice.addClassNames("pricing-view-price-notice", "landing-section-copy");
        register(priceNotice, "pricing.view.priceNotice");

        H1 title = new H1();
        title.addClassName("view-title");
        // Reading the locale signal registers it as a dependency, so the title is retranslated on
        // a locale switch even though its value is not used; the title also reacts to
        // hasFreeEntry.
        title.bindText(Signal.computed(() -> {
            UIContext.localeSignal().get();
            return i18n(hasFreeEntry.get() ? "pricing.journey.title.free" : "pricing.journey.title").get();
        }));
        heading.add(eyebrow, title, subtitle);

        // The toggle is always built, but updatePricingCards decides whether it is shown.
        intervalControls = new Div(
                createIntervalButton(PriceInterval.MONTHLY),
                createIntervalButton(PriceInterval.YEARLY));
        intervalControls.addClassName("pricing-journey-intervals");
        intervalControls.getElement().setAttribute("role", "group");
        intervalControls.getElement().bindAttribute("aria-label", Signal.computed(() -> {
            UIContext.localeSignal().get();
            return i18n("pricing.journey.interval.label").get();
        }));

        personalPlans = new Div();
        personalPlans.addClassNames("pricing-grid", "pricing-personal-plans");

        businessPlans = new Div();
        businessPlans.addClassName("pricing-business-plans");
        H2 businessHeading = new H2();
        businessHeading.addClassName("pricing-business-heading");
        register(businessHeading, "pricing.journey.business.title");
        businessSection = new Div(businessHeading, businessPlans);
        businessSection.addClassName("pricing-business-section");

        H3 bridgeTitle = new H3();
        register(bridgeTitle, "pricing.journey.bridge.title");
        Paragraph bridgeCopy = new Paragraph();
        register(bridgeCopy, "pricing.journey.bridge.copy");
        journeyBridge = new Div(bridgeTitle, bridgeCopy);
        journeyBridge.addClassName("pricing-journey-bridge");

        // Needs every container above to be assigned first, because it fills them and sets their
        // visibility.
        updatePricingCards();

        // The order of the children is the order of the page sections.
        container.add(heading, intervalControls, personalPlans, journeyBridge, businessSection, priceNotice);

        return container;
    }

    @Override
    protected void onLocaleChange() {
        // Card texts are set once through getTranslation rather than bound, so a locale change
        // must rebuild every card.
        updatePricingCards();
    }

    private Button createIntervalButton(PriceInterval interval) {
        Button button = new Button();
        register(button, "pricing.interval." + interval.name().toLowerCase(Locale.ROOT));
        button.addClassName("pricing-journey-interval-button");
        // Both buttons bind to the same signal, so only the one matching billingInterval has
        // aria-pressed "true" and the selected class; selecting YEARLY flips both buttons at once.
        button.getElement().bindAttribute("aria-pressed", Signal.computed(
                () -> Boolean.toString(billingInterval.get() == interval)));
        button.getElement().getClassList().bind("pricing-interval-selected", Signal.computed(
                () -> billingInterval.get() == interval));
        button.addClickListener(event -> selectBillingInterval(interval));
        return button;
    }

    private void selectBillingInterval(PriceInterval interval) {
        billingInterval.set(interval);
    }

    private void updatePricingCards() {
        // Clearing first keeps repeated calls, such as on a locale change, from duplicating cards.
        personalPlans.removeAll();
        businessPlans.removeAll();
        SubscriptionPlanSearch search = new SubscriptionPlanSearch();
        search.setAppId(AppIdentifier.FINFLOW);
        search.setActive(true);
        List<SubscriptionPlan> plans = subscriptionPlanService.findAllEntities(
                search,
                Sort.by(Sort.Direction.ASC, "sortOrder"));
        if (plans.isEmpty()) {
            personalPlans.add(createEmptyState());
        } else {
            // Decided over all plans: if any plan is coming soon, each other plan gets an
            // "available now" ribbon unless it has its own ribbon key.
            boolean showAvailabilityBadges = shouldShowAvailabilityBadges(plans);
            for (SubscriptionPlan plan : plans) {
                Div card = createPricingCard(plan, showAvailabilityBadges);
                // The business class is added in createPricingCard only when the cockpit
                // entitlement is included, so routing depends on entitlements, not on the plan
                // itself.
                if (card.hasClassName("pricing-business-card")) {
                    businessPlans.add(card);
                } else {
                    personalPlans.add(card);
                }
            }
        }
        // Only personal cards are checked, so a free plan in the business grid does not change the
        // title.
        hasFreeEntry.set(personalPlans.getChildren()
                .anyMatch(card -> card.getElement().getClassList().contains("pricing-free-entry")));
        businessSection.setVisible(businessPlans.getComponentCount() > 0);
        // The bridge between the grids needs at least two personal cards.
        journeyBridge.setVisible(personalPlans.getComponentCount() > 1 && !plans.isEmpty());
        // The toggle only makes sense when some card really has a monthly and a yearly price to
        // switch between.
        intervalControls.setVisible(Stream.concat(personalPlans.getChildren(), businessPlans.getChildren())
                .anyMatch(card -> card.getElement().getClassList().contains("pricing-has-billing-choice")));
    }

    boolean shouldShowAvailabilityBadges(List<SubscriptionPlan> plans) {
        return plans.stream()
                .anyMatch(plan -> plan.getEffectiveAvailabilityStatus() == PlanAvailabilityStatus.COMING_SOON);
    }

    private Component createEmptyState() {
        Div container = new Div();
        container.addClassNames("empty-state", "pricing-empty-state");
        PublicSurfaceSupport.standard(container);
        // These texts are fixed when built; a locale change rebuilds them through
        // updatePricingCards.
        H3 title = new H3(getTranslation("pricing.view.empty.title"));
        Paragraph description = new Paragraph(getTranslation("pricing.view.empty.description"));
        container.add(title, description);
        return container;
    }

    private Div createPricingCard(SubscriptionPlan plan, boolean showAvailabilityBadges) {
        Div card = new Div();
        card.addClassName("info-card");
        card.addClassName("pricing-card");
        PublicSurfaceSupport.standard(card);
        PublicSurfaceSupport.interactive(card);

        Div introduction = new Div();
        introduction.addClassName("pricing-card-introduction");
        Div billing = new Div();
        billing.addClassName("pricing-card-billing");
        Div features = new Div();
        features.addClassName("pricing-card-features");
        card.add(introduction, billing, features);

        boolean comingSoon = plan.getEffectiveAvailabilityStatus() == PlanAvailabilityStatus.COMING_SOON;
        if (comingSoon) {
            card.addClassName("pricing-card-coming-soon");
        }

        // At most one ribbon is shown, with this precedence: the coming-soon badge, then the
        // plan's own ribbon key, then the available-now badge.
        if (showAvailabilityBadges && comingSoon) {
            Span ribbon = new Span(getTranslation("pricing.plan.comingSoon"));
            ribbon.addClassNames("pricing-ribbon", "pricing-ribbon-coming-soon");
            introduction.add(ribbon);
        } else if (plan.getRibbonKey() != null && !plan.getRibbonKey().isEmpty()) {
            Span ribbon = new Span(getSafeTranslation(plan.getRibbonKey()));
            ribbon.addClassName("pricing-ribbon");
            introduction.add(ribbon);
        } else if (showAvailabilityBadges) {
            Span ribbon = new Span(getTranslation("pricing.plan.availableNow"));
            ribbon.addClassNames("pricing-ribbon", "pricing-ribbon-available-now");
            introduction.add(ribbon);
        }

        if (plan.isHighlighted()) {
            card.addClassName("pricing-card-highlighted");
        }

        H3 h3 = new H3(getSafeTranslation(plan.getNameKey()));
        introduction.add(h3);

        Image illustration = createPlanIllustration(plan);
        if (illustration != null) {
            introduction.add(illustration);
        }

        if (plan.getDescriptionKey() != null && !plan.getDescriptionKey().isBlank()) {
            Paragraph description = new Paragraph(getSafeTranslation(plan.getDescriptionKey()));
            description.addClassName("pricing-description");
            introduction.add(description);
        }

        // The monthly price preferred is one whose currency also has a yearly price, and ties are
        // broken by currency name. For example, with monthly CHF, monthly EUR and yearly EUR, CHF
        // is filtered out and EUR is chosen; without any pair, the first monthly price in list
        // order is used.
        Div priceDiv = new Div();
        priceDiv.addClassName("price");
        PlanPriceSearch priceSearch = new PlanPriceSearch();
        priceSearch.setPlanId(plan.getId());
        List<PlanPrice> prices = planPriceService.findAllEntities(priceSearch);
        Optional<PlanPrice> monthlyPrice = prices.stream()
                .filter(price -> price.getInterval() == PriceInterval.MONTHLY)
                .filter(monthly -> prices.stream().anyMatch(yearly -> yearly.getInterval() == PriceInterval.YEARLY
                        && yearly.getCurrency() == monthly.getCurrency()))
                .sorted(Comparator.comparing(price -> price.getCurrency().name()))
                .findFirst()
                .or(() -> prices.stream().filter(price -> price.getInterval() == PriceInterval.MONTHLY).findFirst());
        // Empty when there is no monthly price, so a yearly-only plan never counts as a billing
        // choice.
        Optional<PlanPrice> yearlyPrice = prices.stream()
                .filter(price -> price.getInterval() == PriceInterval.YEARLY)
                .filter(price -> monthlyPrice.isPresent() && price.getCurrency() == monthlyPrice.get().getCurrency())
                .findFirst();
        // A plan without prices is not free entry; every price must be zero and the plan must be
        // available.
        boolean freeEntry = !comingSoon && !prices.isEmpty()
                && prices.stream().allMatch(price -> price.getPrice().signum() == 0);
        if (freeEntry) {
            card.addClassName("pricing-free-entry");
        }

        // Both prices must exist and at least one must be non-zero; a pair of zero prices falls
        // through to the single-price branch.
        boolean hasChoice = monthlyPrice.isPresent() && yearlyPrice.isPresent()
                && (monthlyPrice.get().getPrice().signum() != 0 || yearlyPrice.get().getPrice().signum() != 0);
        if (hasChoice) {
            card.addClassName("pricing-has-billing-choice");
            Div monthly = new Div();
            Div yearly = new Div();
            monthly.addClassName("pricing-monthly-price");
            yearly.addClassName("pricing-yearly-price");
            updateCardPrice(plan, PriceInterval.MONTHLY, monthlyPrice.get(), yearlyPrice.get(), monthly);
            updateCardPrice(plan, PriceInterval.YEARLY, monthlyPrice.get(), yearlyPrice.get(), yearly);
            // Both price blocks are built once and only their visibility follows the interval, so
            // switching rebuilds nothing.
            monthly.bindVisible(Signal.computed(() -> billingInterval.get() == PriceInterval.MONTHLY));
            yearly.bindVisible(Signal.computed(() -> billingInterval.get() == PriceInterval.YEARLY));
            priceDiv.add(monthly, yearly);
        } else if (!prices.isEmpty()) {
            // The same price is passed as monthly and yearly, so the interval and currency checks
            // in updateCardPrice fail and no saving is shown.
            PlanPrice price = monthlyPrice.orElse(prices.getFirst());
            updateCardPrice(plan, price.getInterval(), price, price, priceDiv);
        } else {
            priceDiv.setText(i18n("pricing.journey.price.unavailable").get());
        }
        billing.add(priceDiv);

        Button select = new Button();
        select.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        select.addClassName("cta-button");
        select.setWidthFull();
        // The button is only active for available plans that have at least one price; otherwise it
        // is disabled and shows why.
        if (!comingSoon && !prices.isEmpty()) {
            register(select, freeEntry ? "pricing.journey.cta.free" : "pricing.cta.button");
            select.addClickListener(event -> {
                // peek reads the interval at click time without making the listener depend on the
                // signal; cards without a choice always send their single price's interval.
                PriceInterval interval = hasChoice
                        ? billingInterval.peek()
                        : monthlyPrice.orElse(prices.getFirst()).getInterval();
                // The currency is the one of the displayed monthly price, or of the first price
                // when there is no monthly price, so it matches the price shown on the card.
                Map<String, String> params = Map.of(
                        "plan", plan.getId().toString(),
                        "interval", interval.name().toLowerCase(Locale.ROOT),
                        "currency", monthlyPrice.orElse(prices.getFirst()).getCurrency().name());
                getUI().ifPresent(ui -> ui.navigate("register", QueryParameters.simple(params)));
            });
        } else {
            select.setText(i18n(comingSoon ? "pricing.plan.comingSoon" : "pricing.journey.price.unavailable").get());
            select.setEnabled(false);
        }

        UnorderedList list = new UnorderedList();
        list.addClassName("pricing-main-features");
        UnorderedList limits = new UnorderedList();
        limits.addClassName("pricing-plan-limits");
        Div detailContent = new Div(limits);
        Details details = new Details(i18n("pricing.journey.details.title").get(), detailContent);
        details.addClassName("pricing-plan-details");

        PlanEntitlementSearch entitlementSearch = new PlanEntitlementSearch();
        entitlementSearch.setPlanId(plan.getId());
        entitlementSearch.setFetchFeature(true);
        // The feature is fetched with each entitlement because every step below reads it; rows
        // come ordered by sortOrder and then feature name, and the stable priority sort then moves
        // the cockpit first and retirement projection second, keeping the database order among the
        // rest.
        planEntitlementService.findAllEntities(entitlementSearch,
                org.springframework.data.domain.Sort.by(
                        org.springframework.data.domain.Sort.Direction.ASC,
                        "sortOrder", "feature.name")).stream()
            .filter(e -> !"FINANCE_CASHFLOW".equals(e.getFeature().getFeatureKey()))
            .sorted(Comparator.comparingInt(this::visibleFeaturePriority))
            .forEach(e -> {
                // Used as it is for non-boolean features; boolean features replace it with an icon
                // item.
                ListItem item = new ListItem();
                Feature feature = e.getFeature();
                
                String featureName = getPricingFeatureName(feature);
                
                if (feature.getType() == FeatureType.BOOLEAN) {
                    item = booleanFeatureItem(featureName, Boolean.parseBoolean(e.getValue()),
                            feature.getFeatureKey());
                } else {
                    // The raw stored value is shown; with no unit key, unit stays empty and the
                    // text ends with a space.
                    String val = e.getValue();
                    String unit = "";
                    if (feature.getUnitKey() != null) {
                        unit = getTranslation(feature.getUnitKey());
                        // If translation failed and returned the key itself, try to clean it up if it
                        // looks like a marker
                        if (unit.contains(feature.getUnitKey())
                                && (unit.startsWith("!") || unit.startsWith("?"))) {
                            unit = feature.getUnitKey();
                        }
                    }
                    item.setText(featureName + ": " + val + " " + unit);
                }

                // Only a boolean entitlement whose value parses as true counts as included;
                // numeric entitlements never do.
                boolean included = feature.getType() == FeatureType.BOOLEAN
                        && Boolean.parseBoolean(e.getValue());
                // This class is what updatePricingCards uses to move the card into the business
                // grid.
                if ("FINANCE_COCKPIT".equals(feature.getFeatureKey()) && included) {
                    card.addClassName("pricing-business-card");
                }
                // The main list takes at most three included features and never premium support;
                // excluded, numeric and overflow items all go to the collapsible limits list, and
                // the first two priorities are highlighted.
                if (included && list.getComponentCount() < 3
                        && !"premium_support".equals(feature.getFeatureKey())) {
                    if (visibleFeaturePriority(e) < 2) {
                        item.addClassName("pricing-feature-highlight");
                    }
                    list.add(item);
                } else {
                    limits.add(item);
                }

                // Premium support adds a description under the details, in addition to its item in
                // the limits list.
                if ("premium_support".equals(feature.getFeatureKey())
                        && Boolean.parseBoolean(e.getValue())) {
                    Paragraph support = new Paragraph(i18n("pricing.details.support").get());
                    support.addClassName("pricing-support-description");
                    detailContent.add(support);
                }
            });

        features.add(list);
        // detailContent always holds the limits list as its first child, so a count above one
        // means a support paragraph was added; the details only appear when there is something to
        // reveal.
        if (limits.getComponentCount() > 0 || detailContent.getComponentCount() > 1) {
            features.add(details);
        }

        features.add(select);

        return card;
    }

    /**
     * Lower values sort first: an included cockpit is 0, an included retirement projection is 1,
     * and everything else, including excluded features, is 2.
     */
    private int visibleFeaturePriority(PlanEntitlement entitlement) {
        Feature feature = entitlement.getFeature();
        if (feature.getType() == FeatureType.BOOLEAN && Boolean.parseBoolean(entitlement.getValue())) {
            if ("FINANCE_COCKPIT".equals(feature.getFeatureKey())) {
                return 0;
            }
            if ("FINANCE_RETIREMENT_PROJECTION".equals(feature.getFeatureKey())) {
                return 1;
            }
            return 2;
        }
        return 2;
    }

    private Image createPlanIllustration(SubscriptionPlan plan) {
        // A null name key is mapped to an empty string, because a switch on a null String throws;
        // unknown keys give no image.
        String filename = switch (plan.getNameKey() == null ? "" : plan.getNameKey()) {
            case "plan.free.name" -> "pricing-starter.webp";
            case "plan.pro.name", "Plus" -> "pricing-pro.webp";
            case "plan.business.name", "Expert" -> "pricing-business.webp";
            default -> null;
        };
        if (filename == null) {
            return null;
        }
        // The alt text starts empty and is bound to a translated value below.
        Image image = new Image("horizon-theme/finflow/images/pricing/" + filename, "");
        image.addClassName("pricing-journey-image");
        image.getElement().setAttribute("width", "560");
        image.getElement().setAttribute("height", "560");
        image.getElement().setAttribute("loading", "lazy");
        image.getElement().setAttribute("decoding", "async");
        image.getElement().bindAttribute("alt", Signal.computed(() -> {
            UIContext.localeSignal().get();
            // The key is derived from the file name, so "pricing-pro.webp" becomes
            // "pricing.journey.image.pro".
            return i18n("pricing.journey.image." + filename.replace("pricing-", "")
                    .replace(".webp", "")).get();
        }));
        return image;
    }

    private ListItem booleanFeatureItem(String featureName, boolean included, String featureKey) {
        ListItem item = new ListItem();
        // Included features get a feature-specific icon, with a check mark as the default;
        // excluded features always get a close icon.
        VaadinIcon symbol = included ? switch (featureKey) {
        case "FINANCE_COCKPIT" -> VaadinIcon.USERS;
        case "FINANCE_RETIREMENT_PROJECTION" -> VaadinIcon.LINE_CHART;
        default -> VaadinIcon.CHECK;
        } : VaadinIcon.CLOSE;
        Icon icon = symbol.create();
        // Hidden from assistive technology because the following text already names the feature.
        icon.getElement().setAttribute("aria-hidden", "true");
        icon.setColor(included ? "var(--lumo-success-color)" : "var(--lumo-disabled-text-color)");
        item.add(icon, new Text(" " + featureName));
        if (!included) {
            item.addClassName("pricing-feature-disabled");
        }
        return item;
    }

    String getPricingFeatureName(Feature feature) {
        // A feature key such as "FINANCE_COCKPIT" becomes "pricing.feature.finance_cockpit"; when
        // the translation comes back equal to the key, the feature's stored name is shown instead.
        String key = "pricing.feature." + feature.getFeatureKey().toLowerCase(Locale.ROOT);
        String translation = getSafeTranslation(UIContext.getLocale(), key);
        return translation.equals(key) ? feature.getName() : translation;
    }

    private void updateCardPrice(SubscriptionPlan plan, PriceInterval interval, PlanPrice monthly,
            PlanPrice yearly, Div priceDiv) {
        // Picks which of the pair to render; the other one is only used for the savings line.
        PlanPrice price = interval == PriceInterval.MONTHLY ? monthly : yearly;
        priceDiv.removeAll();
        BigDecimal amount = price.getPrice();
        // Whole amounts lose their decimals, so 12.00 shows as "12" while 12.50 keeps its scale as
        // "12.50".
        String formattedPrice = amount.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) == 0
                ? amount.toBigInteger().toString()
                : amount.toString();
        // A zero amount shows the translated free label instead of a number and a currency.
        Span amountSpan = new Span(amount.signum() == 0
                ? i18n("pricing.journey.free").get()
                : formattedPrice + " " + price.getCurrency());
        Span intervalSpan = new Span(" / " + getTranslation(
                "pricing.interval." + interval.name().toLowerCase()));
        intervalSpan.addClassName("pricing-interval-label");
        priceDiv.add(amountSpan, intervalSpan);

        // Savings only appear on the yearly view of a real monthly/yearly pair in one currency;
        // the positive monthly price also keeps the division below from dividing by zero.
        if (interval == PriceInterval.YEARLY
                && monthly.getInterval() == PriceInterval.MONTHLY
                && yearly.getInterval() == PriceInterval.YEARLY
                && monthly.getCurrency() == yearly.getCurrency()
                && monthly.getPrice().signum() > 0) {
            // For example, monthly 10 and yearly 100 give a saving of 20, divided by 10 as 2 with
            // remainder 0, so "2 months" is appended. With yearly 105, the saving is 15 and the
            // remainder is 5, so only the amount is shown.
            BigDecimal saving = monthly.getPrice().multiply(BigDecimal.valueOf(12))
                    .subtract(yearly.getPrice());
            if (saving.signum() > 0) {
                String copy = i18n("pricing.savings.amount")
                        .params(FormatUtil.formatCurrency(saving, price.getCurrency())).get();
                BigDecimal[] months = saving.divideAndRemainder(monthly.getPrice());
                if (months[1].signum() == 0) {
                    // The singular key is used only when exactly one month is saved.
                    String key = months[0].compareTo(BigDecimal.ONE) == 0
                            ? "pricing.savings.month"
                            : "pricing.savings.months";
                    copy += " " + i18n(key).params(months[0].toBigInteger().toString()).get();
                }
                Span savings = new Span(copy);
                savings.addClassName("pricing-yearly-savings");
                priceDiv.add(savings);
            }
        }
    }

}
