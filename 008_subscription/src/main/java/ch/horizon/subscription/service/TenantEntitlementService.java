/*
 * Exposes TenantEntitlement through the generic BaseEntityService by supplying its repository and
 * search specifications, with the class-level @Transactional covering its operations.
 */
package ch.horizon.subscription.service;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.subscription.domain.TenantEntitlementSearch;
import ch.horizon.subscription.model.TenantEntitlement;
import ch.horizon.subscription.repository.TenantEntitlementRepository;
import ch.horizon.subscription.specification.TenantEntitlementSpecifications;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for managing tenant entitlements.
 * 
 */
@Service
@Transactional
@RequiredArgsConstructor
public class TenantEntitlementService extends BaseEntityService<TenantEntitlement, TenantEntitlementSearch> {

	private final TenantEntitlementRepository tenantEntitlementRepository;
	private final TenantEntitlementSpecifications tenantEntitlementSpecifications;

	@Override
	protected BaseRepository<TenantEntitlement> getBaseRepository() {
		// Supplies the repository that the inherited BaseEntityService operations work against.
		return tenantEntitlementRepository;
	}

	@Override
	protected BaseSpecifications<TenantEntitlement, TenantEntitlementSearch> getBaseSpecifications() {
		// Supplies the specifications that turn a TenantEntitlementSearch into query criteria for
		// the inherited search operations.
		return tenantEntitlementSpecifications;
	}
}
