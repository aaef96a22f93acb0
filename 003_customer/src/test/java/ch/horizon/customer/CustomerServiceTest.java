/*
 * Runs the customer service against a JPA test slice, adding only the service, its specifications
 * and the tenant cleanup listener. One test checks that the free-text filter matches first or last
 * names regardless of case and stays within the current tenant, which the test application fixes
 * to 1. The other checks that a tenant deletion event removes only that tenant's customers.
 */
package ch.horizon.customer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import ch.horizon.customer.domain.CustomerSearch;
import ch.horizon.customer.dto.CustomerListDto;
import ch.horizon.customer.event.listener.CustomerTenantCleanupListener;
import ch.horizon.customer.model.Customer;
import ch.horizon.customer.repository.CustomerRepository;
import ch.horizon.customer.service.CustomerService;
import ch.horizon.customer.specification.CustomerSpecifications;
import ch.horizon.tenant.event.TenantDeletingEvent;
import ch.horizon.tenant.model.Tenant;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.data.jpa.test.autoconfigure.DataJpaTest;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Import;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

@DataJpaTest
@Import({CustomerService.class, CustomerSpecifications.class, CustomerTenantCleanupListener.class})
class CustomerServiceTest {

    @Autowired
    CustomerService customerService;
    @Autowired
    CustomerRepository customerRepository;
    @Autowired
    ApplicationEventPublisher events;

    @Test
    void filterMatchesFirstOrLastNameIgnoringCaseWithinCurrentTenant() {
        customer(1L, "K-2", "Beat", "Annen");
        customer(1L, "K-1", "Anna", "Meier");
        // Neither name contains ANN, so this customer is filtered out.
        customer(1L, "K-3", "Carla", "Weber");
        // Same name as K-1 but in tenant 2, so it must not appear in the result.
        customer(2L, "K-4", "Anna", "Meier");
        CustomerSearch search = new CustomerSearch();
        search.setFilter("ANN");

        Page<CustomerListDto> page = customerService.findAllCustomerListDto(
                search, PageRequest.of(0, 10, Sort.by("customerNumber")));

        // Only K-1 and K-2 match: Anna by her first name and Annen by his last name.
        assertThat(page.getTotalElements()).isEqualTo(2);
        // Sorting by customerNumber puts K-1 before K-2, although K-2 was saved first.
        assertThat(page.getContent())
                .extracting(CustomerListDto::customerNumber, CustomerListDto::firstName, CustomerListDto::lastName)
                .containsExactly(tuple("K-1", "Anna", "Meier"), tuple("K-2", "Beat", "Annen"));
    }

    @Test
    void deletingTenantRemovesOnlyItsCustomers() {
        customer(1L, "K-1", "Anna", "Meier");
        Customer other = customer(2L, "K-2", "Beat", "Annen");
        // The tenant is built in memory with id 1 and is not saved.
        Tenant tenant = new Tenant();
        tenant.setId(1L);

        events.publishEvent(new TenantDeletingEvent(this, tenant));

        assertThat(customerRepository.findAll()).extracting(Customer::getId).containsExactly(other.getId());
    }

    // Saves each customer with an explicit tenant id, so rows of tenant 2 exist although the
    // current tenant is 1.
    private Customer customer(Long tenantId, String customerNumber, String firstName, String lastName) {
        Customer customer = new Customer();
        customer.setTenantId(tenantId);
        customer.setCustomerNumber(customerNumber);
        customer.setFirstName(firstName);
        customer.setLastName(lastName);
        return customerRepository.save(customer);
    }
}
