/*
 * Builds the Vaadin edit form for a subscription. It has a tenant picker that pages through
 * TenantService, and a chain of selectors: the app identifier narrows the plans, the plan narrows
 * the prices, and the chosen price adds a helper text. Discount, status, date and flag fields
 * follow, split under three section leads. configureForm creates and orders the components, and
 * configureBinder maps them onto Subscription, turning its LocalDateTime properties into dates at
 * midnight. setEntity fills the plan and price lists and sets defaults for new subscriptions
 * before the base class binds the entity.
 */
package ch.horizon.ui.subscription.form;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.subscription.model.PlanPrice;
import ch.horizon.subscription.model.Subscription;
import ch.horizon.subscription.model.SubscriptionPlan;
import ch.horizon.subscription.model.SubscriptionStatus;
import ch.horizon.subscription.service.PlanPriceService;
import ch.horizon.subscription.service.SubscriptionPlanService;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.ui.subscription.util.SubscriptionLabelResolver;

import com.vaadin.flow.data.binder.Binder;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

public class SubscriptionForm extends ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm<Subscription> {
    private final ch.horizon.tenant.service.TenantService tenantService;
    private final SubscriptionPlanService subscriptionPlanService;
    private final PlanPriceService planPriceService;
    /**
     * Only discountService is used during setup; the other services are queried again each time
     * the tenant list or a dependent selector reloads.
     */
    private final ch.horizon.subscription.service.DiscountService discountService;

    private com.vaadin.flow.component.combobox.ComboBox<ch.horizon.tenant.model.Tenant> tenant;
    private com.vaadin.flow.component.combobox.ComboBox<AppIdentifier> appId;
    private com.vaadin.flow.component.combobox.ComboBox<SubscriptionPlan> plan;
    private com.vaadin.flow.component.combobox.ComboBox<PlanPrice> planPrice;
    private com.vaadin.flow.component.combobox.ComboBox<ch.horizon.subscription.model.Discount> discount;
    private com.vaadin.flow.component.combobox.ComboBox<SubscriptionStatus> status;
    private com.vaadin.flow.component.datepicker.DatePicker startDate;
    private com.vaadin.flow.component.datepicker.DatePicker endDate;
    private com.vaadin.flow.component.datepicker.DatePicker canceledAt;
    private com.vaadin.flow.component.datepicker.DatePicker gracePeriodUntil;
    private com.vaadin.flow.component.checkbox.Checkbox trial;
    private com.vaadin.flow.component.checkbox.Checkbox cancelAtPeriodEnd;
    /**
     * Section lead elements. They are created in configureForm and labelled again in translateForm
     * under the same keys.
     */
    private com.vaadin.flow.component.html.Div sectionBasis;
    private com.vaadin.flow.component.html.Div sectionConditions;
    private com.vaadin.flow.component.html.Div sectionRuntime;

    public SubscriptionForm(ch.horizon.tenant.service.TenantService tenantService,
                            SubscriptionPlanService subscriptionPlanService,
                            PlanPriceService planPriceService,
                            ch.horizon.subscription.service.DiscountService discountService) {
        // The services are assigned before initialize(), because configureForm reads
        // discountService and captures tenantService in callbacks. They must be set before any
        // setup that reaches those.
        super(Subscription.class, "subscription");
        this.tenantService = tenantService;
        this.subscriptionPlanService = subscriptionPlanService;
        this.planPriceService = planPriceService;
        this.discountService = discountService;
        initialize();
    }

    protected void configureForm() {
        tenant = new com.vaadin.flow.component.combobox.ComboBox<>();
        tenant.setItemLabelGenerator((com.vaadin.flow.component.ItemLabelGenerator<Tenant> & java.io.Serializable) Tenant::getLabel);
        // The tenant list is lazy. Each fetch builds a fresh TenantSearch from the typed filter,
        // which is null when nothing is typed. It asks for the query's page and page size, sorted
        // by name with case ignored. The count callback uses the same filter without paging, so
        // the count and the fetched rows describe the same set. The long count is narrowed to int.
        tenant.setItems(com.vaadin.flow.data.provider.DataProvider.fromFilteringCallbacks(
                (com.vaadin.flow.data.provider.CallbackDataProvider.FetchCallback<Tenant, String> & java.io.Serializable) query -> {
                    ch.horizon.tenant.domain.TenantSearch search = new ch.horizon.tenant.domain.TenantSearch();
                    search.setFilter(query.getFilter().orElse(null));
                    return tenantService.findAllEntities(search, PageRequest.of(query.getPage(), query.getPageSize(), Sort.by(Sort.Order.asc("name").ignoreCase())));
                },
                (com.vaadin.flow.data.provider.CallbackDataProvider.CountCallback<Tenant, String> & java.io.Serializable) query -> {
                    ch.horizon.tenant.domain.TenantSearch search = new ch.horizon.tenant.domain.TenantSearch();
                    search.setFilter(query.getFilter().orElse(null));
                    return (int) tenantService.countEntity(search);
                }
        ));

        appId = new com.vaadin.flow.component.combobox.ComboBox<>();
        appId.setItems(AppIdentifier.values());
        // The selected app identifier is handed to updatePlans, which reloads or empties the plan
        // list.
        dependsOn(appId, this::updatePlans);

        plan = new com.vaadin.flow.component.combobox.ComboBox<>();
        plan.setItemLabelGenerator((com.vaadin.flow.component.ItemLabelGenerator<SubscriptionPlan> & java.io.Serializable) SubscriptionPlan::getNameKey);
        // The selected plan is handed to updatePrices, so the price choices always belong to the
        // current plan.
        dependsOn(plan, this::updatePrices);

        planPrice = new com.vaadin.flow.component.combobox.ComboBox<>();
        planPrice.setItemLabelGenerator((com.vaadin.flow.component.ItemLabelGenerator<PlanPrice> & java.io.Serializable) PlanPrice::getLabel);
        // The chosen price goes to updateCurrency, which shows amount, currency and interval under
        // the field.
        dependsOn(planPrice, this::updateCurrency);

        discount = new com.vaadin.flow.component.combobox.ComboBox<>();
        discount.setItemLabelGenerator((com.vaadin.flow.component.ItemLabelGenerator<ch.horizon.subscription.model.Discount> & java.io.Serializable) ch.horizon.subscription.model.Discount::getLabel);
        // Discounts are loaded once while the form is set up. Discounts added later appear only
        // when a new form is built.
        discount.setItems(discountService.findAll());

        status = new com.vaadin.flow.component.combobox.ComboBox<>();
        status.setItems(SubscriptionStatus.values());

        startDate = new com.vaadin.flow.component.datepicker.DatePicker();
        endDate = new com.vaadin.flow.component.datepicker.DatePicker();
        canceledAt = new com.vaadin.flow.component.datepicker.DatePicker();
        gracePeriodUntil = new com.vaadin.flow.component.datepicker.DatePicker();

        trial = new com.vaadin.flow.component.checkbox.Checkbox();
        cancelAtPeriodEnd = new com.vaadin.flow.component.checkbox.Checkbox();

        // The workbench layout is configured before the section leads are created and passed to
        // initializeForm.
        configureWorkbenchLayout();
        sectionBasis = createSectionLead("section.basis");
        sectionConditions = createSectionLead("section.conditions");
        sectionRuntime = createSectionLead("section.runtime");

        // The argument order sets the order on screen: each section lead comes before the fields
        // of its section.
        initializeForm(sectionBasis, tenant, appId, plan, sectionConditions, planPrice, discount, sectionRuntime, status, startDate, endDate, canceledAt, gracePeriodUntil, trial, cancelAtPeriodEnd);
        configureVisualStructure();
    }

    /**
     * Fills the plan selector for one app. With no app, the list is emptied, the field is disabled
     * and its value cleared, so no plan from an earlier app can stay selected.
     */
    private void updatePlans(AppIdentifier selectedAppId) {
        if (selectedAppId == null) {
            plan.setItems(java.util.Collections.emptyList());
            plan.setEnabled(false);
            plan.clear();
        } else {
            plan.setEnabled(true);
            ch.horizon.subscription.domain.SubscriptionPlanSearch search = new ch.horizon.subscription.domain.SubscriptionPlanSearch();
            search.setAppId(selectedAppId);
            // Only the first page of 100 plans is loaded. With 120 plans for one app, 20 are never
            // offered. Every result shares the searched appId, so the order in practice comes from
            // nameKey with case ignored.
            plan.setItems(subscriptionPlanService.findAllEntities(search, PageRequest.of(0, 100, Sort.by(Sort.Order.asc("appId"), Sort.Order.asc("nameKey").ignoreCase()))).collect(java.util.stream.Collectors.toList()));
        }
    }

    /**
     * Same pattern as updatePlans, one level down. No plan means an empty, disabled and cleared
     * price field. Otherwise every price whose plan id matches is loaded, with no paging.
     */
    private void updatePrices(SubscriptionPlan selectedPlan) {
        if (selectedPlan == null) {
            planPrice.setItems(java.util.Collections.emptyList());
            planPrice.setEnabled(false);
            planPrice.clear();
        } else {
            planPrice.setEnabled(true);
            ch.horizon.subscription.domain.PlanPriceSearch search = new ch.horizon.subscription.domain.PlanPriceSearch();
            search.setPlanId(selectedPlan.getId());
            planPrice.setItems(planPriceService.findAllEntities(search));
        }
    }

    public String getI18nPrefix() {
        return "subscription.form.";
    }

    /**
     * The parameter shadows the field, so the combo box is reached through this.planPrice.
     */
    private void updateCurrency(PlanPrice planPrice) {
        if (planPrice != null) {
            // For example, a price of 9.90 in CHF with a MONTHLY interval shows "9.90 CHF / "
            // followed by the translation of "interval.monthly". The interval must be set, or
            // name() fails. A null price removes the helper text.
            this.planPrice.setHelperText(planPrice.getPrice() + " " + planPrice.getCurrency() + " / " + i18n("interval." + planPrice.getInterval().name().toLowerCase()).get());
        } else {
            this.planPrice.setHelperText(null);
        }
    }

    @Override
    protected void translateForm(Binder<Subscription> binder) {
        // The base class translates its own parts first; then each field gets its label from its
        // key.
        super.translateForm(binder);
        tenant.setLabel(i18n("tenant").get());
        appId.setLabel(i18n("appId").get());
        plan.setLabel(i18n("plan").get());
        planPrice.setLabel(i18n("planPrice").get());
        discount.setLabel(i18n("discount").get());
        status.setLabel(i18n("status").get());
        startDate.setLabel(i18n("startDate").get());
        endDate.setLabel(i18n("endDate").get());
        canceledAt.setLabel(i18n("canceledAt").get());
        gracePeriodUntil.setLabel(i18n("gracePeriodUntil").get());
        gracePeriodUntil.setHelperText(i18n("gracePeriodUntil.helper").get());
        trial.setLabel(i18n("trial").get());
        cancelAtPeriodEnd.setLabel(i18n("cancelAtPeriodEnd").get());
        translateSectionLead(sectionBasis, "section.basis");
        translateSectionLead(sectionConditions, "section.conditions");
        translateSectionLead(sectionRuntime, "section.runtime");
    }

    /**
     * plan has no binding of its own; only planPrice is written to the subscription. When an
     * entity is loaded, the plan is restored from the price in setEntity. Tenant, appId,
     * planPrice, status and startDate are required. Discount, the other dates and both flags may
     * stay empty.
     */
    protected void configureBinder(Binder<Subscription> binder) {
        binder.forField(tenant)
              .asRequired(i18n("validation.tenant.required").get())
              .bind(
                  (com.vaadin.flow.function.ValueProvider<Subscription, Tenant> & java.io.Serializable) Subscription::getTenant,
                  (com.vaadin.flow.data.binder.Setter<Subscription, Tenant> & java.io.Serializable) Subscription::setTenant
              );
        binder.forField(appId)
              .asRequired(i18n("validation.appId.required").get())
              .bind(
                  (com.vaadin.flow.function.ValueProvider<Subscription, AppIdentifier> & java.io.Serializable) Subscription::getAppId,
                  (com.vaadin.flow.data.binder.Setter<Subscription, AppIdentifier> & java.io.Serializable) Subscription::setAppId
              );
        binder.forField(planPrice)
              .asRequired(i18n("validation.planPrice.required").get())
              .bind(
                  (com.vaadin.flow.function.ValueProvider<Subscription, PlanPrice> & java.io.Serializable) Subscription::getPlanPrice,
                  (com.vaadin.flow.data.binder.Setter<Subscription, PlanPrice> & java.io.Serializable) Subscription::setPlanPrice
              );
        binder.forField(discount)
              .bind(
                  (com.vaadin.flow.function.ValueProvider<Subscription, ch.horizon.subscription.model.Discount> & java.io.Serializable) Subscription::getDiscount,
                  (com.vaadin.flow.data.binder.Setter<Subscription, ch.horizon.subscription.model.Discount> & java.io.Serializable) Subscription::setDiscount
              );
        binder.forField(status)
              .asRequired(i18n("validation.status.required").get())
              .bind(
                  (com.vaadin.flow.function.ValueProvider<Subscription, SubscriptionStatus> & java.io.Serializable) Subscription::getStatus,
                  (com.vaadin.flow.data.binder.Setter<Subscription, SubscriptionStatus> & java.io.Serializable) Subscription::setStatus
              );

        // The date field holds only the date part of the stored time. A start at 14:30 reads as
        // that day and is written back at 00:00. A null value stays null in both directions.
        binder.forField(startDate)
              .asRequired(i18n("validation.startDate.required").get())
              .bind(
                  (com.vaadin.flow.function.ValueProvider<Subscription, LocalDate> & java.io.Serializable) subscription -> subscription.getStartDate() != null ? subscription.getStartDate().toLocalDate() : null,
                  (com.vaadin.flow.data.binder.Setter<Subscription, LocalDate> & java.io.Serializable) (subscription, value) -> subscription.setStartDate(value != null ? LocalDateTime.of(value, LocalTime.MIDNIGHT) : null)
              );

        // An empty end date passes. Otherwise it fails only if it lies before the start date
        // currently in the picker, not the start date saved on the bean. An end equal to the start
        // passes, since isBefore is false.
        binder.forField(endDate)
              .withValidator((com.vaadin.flow.function.SerializablePredicate<LocalDate> & java.io.Serializable) date -> {
                  if (date == null) return true;
                  LocalDate start = startDate.getValue();
                  return start == null || !date.isBefore(start);
              }, i18n("validation.endDate.afterStartDate").get())
              .bind(
                  (com.vaadin.flow.function.ValueProvider<Subscription, LocalDate> & java.io.Serializable) subscription -> subscription.getEndDate() != null ? subscription.getEndDate().toLocalDate() : null,
                  (com.vaadin.flow.data.binder.Setter<Subscription, LocalDate> & java.io.Serializable) (subscription, value) -> subscription.setEndDate(value != null ? LocalDateTime.of(value, LocalTime.MIDNIGHT) : null)
              );

        // The cancellation and grace dates use the same midnight conversion as the start and end
        // dates. Neither is required or checked against the others.
        binder.forField(canceledAt)
              .bind(
                  (com.vaadin.flow.function.ValueProvider<Subscription, LocalDate> & java.io.Serializable) subscription -> subscription.getCanceledAt() != null ? subscription.getCanceledAt().toLocalDate() : null,
                  (com.vaadin.flow.data.binder.Setter<Subscription, LocalDate> & java.io.Serializable) (subscription, value) -> subscription.setCanceledAt(value != null ? LocalDateTime.of(value, LocalTime.MIDNIGHT) : null)
              );

        binder.forField(gracePeriodUntil)
              .bind(
                  (com.vaadin.flow.function.ValueProvider<Subscription, LocalDate> & java.io.Serializable) subscription -> subscription.getGracePeriodUntil() != null ? subscription.getGracePeriodUntil().toLocalDate() : null,
                  (com.vaadin.flow.data.binder.Setter<Subscription, LocalDate> & java.io.Serializable) (subscription, value) -> subscription.setGracePeriodUntil(value != null ? LocalDateTime.of(value, LocalTime.MIDNIGHT) : null)
              );

        // The checkboxes bind straight to the boolean accessors.
        binder.forField(trial)
              .bind(
                  (com.vaadin.flow.function.ValueProvider<Subscription, Boolean> & java.io.Serializable) Subscription::isTrial,
                  (com.vaadin.flow.data.binder.Setter<Subscription, Boolean> & java.io.Serializable) Subscription::setTrial
              );
        binder.forField(cancelAtPeriodEnd)
              .bind(
                  (com.vaadin.flow.function.ValueProvider<Subscription, Boolean> & java.io.Serializable) Subscription::isCancelAtPeriodEnd,
                  (com.vaadin.flow.data.binder.Setter<Subscription, Boolean> & java.io.Serializable) Subscription::setCancelAtPeriodEnd
              );
    }

    @Override
    public void setEntity(Subscription entity) {
        // A null entity skips all preparation and goes straight to the base class.
        if (entity != null) {
            if (entity.getAppId() != null) {
                // The plan list for the app is filled before the app is selected, so the entity's
                // plan is among the offered items once it is set.
                updatePlans(entity.getAppId());
                this.appId.setValue(entity.getAppId());
            }
            if (entity.getPlanPrice() != null) {
                // The plan comes from the stored price. Its prices are loaded first, so the bound
                // planPrice has a matching item when the base class binds the entity.
                updatePrices(entity.getPlanPrice().getPlan());
                this.plan.setValue(entity.getPlanPrice().getPlan());
            }
            // A missing id marks a new subscription. Only empty fields are filled: the start is
            // set to now and the status to ACTIVE. This happens on the passed object before
            // super.setEntity, so the binder shows these defaults.
            if (entity.getId() == null) {
                if (entity.getStartDate() == null) {
                    entity.setStartDate(LocalDateTime.now());
                }
                if (entity.getStatus() == null) {
                    entity.setStatus(SubscriptionStatus.ACTIVE);
                }
            }
        }
        super.setEntity(entity);
    }

    private void configureVisualStructure() {
        // Styling only: section classes first, the primary class for tenant and appId, and the
        // general field and checkbox classes for the rest. The action bar is set up after that.
        configureSection(sectionBasis);
        configureSection(sectionConditions);
        configureSection(sectionRuntime);
        addPrimaryFieldClass(tenant);
        addPrimaryFieldClass(appId);
        addFieldClass(plan);
        addFieldClass(planPrice);
        addFieldClass(discount);
        addFieldClass(status);
        addFieldClass(startDate);
        addFieldClass(endDate);
        addFieldClass(canceledAt);
        addFieldClass(gracePeriodUntil);
        addCheckboxClass(trial);
        addCheckboxClass(cancelAtPeriodEnd);
        configureWorkbenchActionBar();
    }

    @Override
    protected String getWorkbenchEntityLabel(Subscription entity) {
        // The title text comes from SubscriptionLabelResolver, which gets getSafeTranslation to
        // look up any translated parts.
        return SubscriptionLabelResolver.localizedEntityLabel(entity, this::getSafeTranslation);
    }
}
