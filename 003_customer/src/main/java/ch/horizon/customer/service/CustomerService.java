/*
 * Customer service built on BaseEntityAuditSecurityService, which gets the customer repository and
 * specifications from two overridden getters. It also offers a paged DTO listing. The listing
 * turns the search criteria into a specification, passes it through the base class's tenant
 * filter, and hands the result and the Pageable to the repository's DTO query.
 */
package ch.horizon.customer.service;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.customer.domain.CustomerSearch;
import ch.horizon.customer.dto.CustomerListDto;
import ch.horizon.customer.model.Customer;
import ch.horizon.customer.repository.CustomerRepository;
import ch.horizon.customer.specification.CustomerSpecifications;
import ch.horizon.user.model.User;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class CustomerService extends BaseEntityAuditSecurityService<User, Customer, CustomerSearch> {

    private final CustomerRepository customerRepository;
    private final CustomerSpecifications customerSpecifications;

    public CustomerService(
            CustomerRepository customerRepository,
            CustomerSpecifications customerSpecifications,
            TenantProvider tenantProvider) {
        // The tenant provider is held by the superclass, not by this class.
        super(tenantProvider);
        this.customerRepository = customerRepository;
        this.customerSpecifications = customerSpecifications;
    }

    @Override
    protected BaseRepository<Customer> getBaseRepository() {
        // The combined repository is returned, so the base class works on the same instance that
        // serves the DTO queries.
        return customerRepository;
    }

    @Override
    protected BaseSpecifications<Customer, CustomerSearch> getBaseSpecifications() {
        return customerSpecifications;
    }

    public Page<CustomerListDto> findAllCustomerListDto(
            CustomerSearch customerSearch, Pageable pageable) {
        // The criteria specification is wrapped before querying; passing the criteria
        // specification straight to the repository would leave the tenant filter out of the query.
        Specification<Customer> spec =
                addTenantFilterToSpecification(
                        customerSpecifications.findByCriteria(customerSearch));
        return customerRepository.findAllCustomerListDto(spec, pageable);
    }
}
