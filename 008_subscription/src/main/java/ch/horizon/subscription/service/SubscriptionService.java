package ch.horizon.subscription.service;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.core.model.Currency;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.subscription.domain.SubscriptionSearch;
import ch.horizon.subscription.event.SubscriptionDeletedEvent;
import ch.horizon.subscription.model.PlanPrice;
import ch.horizon.subscription.model.PriceInterval;
import ch.horizon.subscription.model.Subscription;
import ch.horizon.subscription.model.SubscriptionPlan;
import ch.horizon.subscription.model.SubscriptionStatus;
import ch.horizon.subscription.repository.PlanPriceRepository;
import ch.horizon.subscription.repository.SubscriptionPlanRepository;
import ch.horizon.subscription.repository.SubscriptionRepository;
import ch.horizon.subscription.repository.TenantEntitlementRepository;
import ch.horizon.subscription.specification.SubscriptionSpecifications;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.tenant.service.TenantService;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Subscription Service for managing subscriptions.
 * 
 */
@Service
@Transactional
@RequiredArgsConstructor
public class SubscriptionService extends BaseEntityService<Subscription, SubscriptionSearch> {

	private final SubscriptionRepository subscriptionRepository;
	private final SubscriptionSpecifications subscriptionSpecifications;
	private final SubscriptionPlanRepository subscriptionPlanRepository;
	private final PlanPriceRepository planPriceRepository;
	private final TenantEntitlementRepository tenantEntitlementRepository;
	private final TenantService tenantService;
	private final ApplicationEventPublisher eventPublisher;
	/**
	 * Start dates are read from this clock, so a fixed clock gives fixed start dates.
	 */
	private final Clock clock;

	/**
	 * Get the default currency from configuration or CHF.
	 */
	@Value("${horizon.subscription.default-currency:CHF}")
	private Currency defaultCurrency;

	/**
	 * Deletes the subscription and its entitlements for the same app. If the tenant then has no
	 * subscriptions left, the tenant is deleted too. A null subscription, or one without a tenant,
	 * deletes nothing and is only logged as rejected.
	 */
	@Override
	@Transactional
	public void deleteEntity(Subscription entity) {
		DemoAccess.checkWriteAllowed();
		if (entity != null && entity.getTenant() != null) {
			Long tenantId = entity.getTenant().getId();

			// Delete related tenant entitlements for this app only
			tenantEntitlementRepository.deleteByTenantIdAndAppId(tenantId, entity.getAppId());

			// Delete subscription
			super.deleteEntity(entity);

			// Ensure subscription delete is flushed before checking remaining subscriptions
			subscriptionRepository.flush();

			// Publish subscription deleted event
			eventPublisher.publishEvent(new SubscriptionDeletedEvent(this, entity));

			// Check if tenant has any remaining subscriptions
			long remainingSubscriptions = subscriptionRepository.countByTenantId(tenantId);
			// The count comes after the flush, so it no longer includes the deleted row. For
			// example, a tenant that had 2 subscriptions logs 1 here.
			StructuredLogEvent.operational("SUBSCRIPTION_DELETED", "subscription")
							 .with(StructuredLogField.APP, entity.getAppId())
							 .with(StructuredLogField.REMAINING_COUNT, remainingSubscriptions)
							 .with(StructuredLogField.RESULT, "success")
							 .logInfo(LOG, "Subscription deleted");

			// If no subscriptions remain, delete the tenant
			if (remainingSubscriptions == 0) {
				StructuredLogEvent.operational("ORPHAN_TENANT_DELETE_REQUESTED", "lifecycle")
								 .with(StructuredLogField.REASON, "last_subscription_deleted")
								 .logInfo(LOG, "Orphan tenant deletion requested");
				// The tenant is deleted inside the same transaction, after the deleted event is
				// published. If the tenant is already gone, the empty Optional skips the delete.
				tenantService.getEntity(tenantId).ifPresent(tenantService::deleteEntity);
			}
		} else {
			StructuredLogEvent.operational("SUBSCRIPTION_DELETE_REJECTED", "subscription")
							 .with(StructuredLogField.REASON, "missing_subscription_or_tenant")
							 .logWarn(LOG, "Subscription deletion rejected");
		}
	}

	/**
	 * The count still includes the given subscription, so 1 means it is the last one. A count of 0
	 * also returns true. A null subscription or one without a tenant returns false.
	 */
	public boolean isLastSubscription(Subscription entity) {
		if (entity == null || entity.getTenant() == null) {
			return false;
		}
		return subscriptionRepository.countByTenantId(entity.getTenant().getId()) <= 1;
	}

	/**
	 * Create initial subscription for a tenant.
	 * 
	 * @param tenant The tenant to create subscription for
	 * @param appId The app identifier
	 * @param planId Optional plan ID (if provided, uses this plan; otherwise uses default plan)
	 * @param priceInterval Optional price interval (default: MONTHLY)
	 * @param currency Optional currency (default: from configuration or CHF)
	 * @throws IllegalArgumentException if the currency, interval or given plan is invalid
	 * @throws IllegalStateException if the default plan or the price is missing or unusable
	 */
	public void createInitialSubscription(Tenant tenant, AppIdentifier appId, Long planId, 
			String priceInterval, String currency) {
		// Inputs are checked in this order: currency, plan, interval, price. Bad caller values
		// throw IllegalArgumentException. A missing or unusable default plan or price throws
		// IllegalStateException, because the caller supplied nothing wrong.
		DemoAccess.checkWriteAllowed();
		// Parse currency
		Currency standardizedCurrency = defaultCurrency;
		if (currency != null && !currency.isBlank()) {
			try {
				// Matching is case-insensitive, so "chf" maps to CHF. Locale.ROOT keeps the
				// upper-casing independent of the server locale.
				standardizedCurrency = Currency.valueOf(currency.toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("Invalid currency: " + currency, e);
			}
		}

		// Find plan (either by ID or default plan)
		SubscriptionPlan plan;
		if (planId != null) {
			plan = subscriptionPlanRepository.findById(planId)
					.orElseThrow(() -> new IllegalArgumentException("Plan not found with id: " + planId));
			// A plan that belongs to another app is rejected even if it is active and purchasable.
			if (plan.getAppId() != appId) {
				throw new IllegalArgumentException("Plan " + planId + " is not available for app " + appId);
			}
			if (!plan.isActive()) {
				throw new IllegalArgumentException("Plan " + planId + " is not active");
			}
			if (!plan.isAvailableForPurchase()) {
				throw new IllegalArgumentException("Plan " + planId + " is not available for purchase");
			}
		} else {
			// Without a plan ID, the app must have exactly this default plan, and it must be
			// active and purchasable.
			plan = subscriptionPlanRepository.findByAppIdAndIsDefaultPlanTrue(appId)
					.orElseThrow(() -> new IllegalStateException("No default plan found for app: " + appId));
			if (!plan.isActive()) {
				throw new IllegalStateException("Default plan for app " + appId + " is not active");
			}
			if (!plan.isAvailableForPurchase()) {
				throw new IllegalStateException("Default plan for app " + appId + " is not available for purchase");
			}
		}

		// Parse interval
		PriceInterval interval = PriceInterval.MONTHLY;
		if (priceInterval != null && !priceInterval.isBlank()) {
			try {
				// As with currency, "monthly" maps to MONTHLY. Null or blank keeps MONTHLY.
				interval = PriceInterval.valueOf(priceInterval.toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("Invalid price interval: " + priceInterval, e);
			}
		}

		// Find price for plan, interval and currency
		PriceInterval finalInterval = interval;
		// The lambda below needs effectively final copies, because interval and
		// standardizedCurrency are reassigned above.
		Currency finalStandardizedCurrency = standardizedCurrency;
		// There is no fallback to another interval or currency. A missing price fails the whole
		// creation before anything is saved.
		PlanPrice price = planPriceRepository.findByPlanIdAndIntervalAndCurrency(
				plan.getId(), finalInterval, finalStandardizedCurrency)
				.orElseThrow(() -> new IllegalStateException(
						"No price found for plan " + plan.getLabel() + ", interval " + finalInterval 
								+ " and currency " + finalStandardizedCurrency));

		// Create subscription
		Subscription subscription = new Subscription();
		subscription.setTenant(tenant);
		subscription.setPlanPrice(price);
		subscription.setAppId(appId);
		subscription.setStatus(SubscriptionStatus.ACTIVE);
		subscription.setStartDate(LocalDateTime.now(clock));

		subscriptionRepository.save(subscription);
	}

	/**
	 * Connects the generic base service to the subscription repository and specifications.
	 */
	@Override
	protected BaseRepository<Subscription> getBaseRepository() {
		return subscriptionRepository;
	}

	@Override
	protected BaseSpecifications<Subscription, SubscriptionSearch> getBaseSpecifications() {
		return subscriptionSpecifications;
	}
}
