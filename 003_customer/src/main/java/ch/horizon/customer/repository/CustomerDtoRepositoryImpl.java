/*
 * Implements the customer DTO queries by handing BaseRepositoryDtoSpec's generic finders two
 * lambdas. One projects id, customer number and names into a CustomerListDto constructor, and the
 * other sorts by last name, then first name. The top-N query uses both, while the paged query
 * passes only the projection, so its ordering is left to findAllPageBy and the Pageable.
 */
package ch.horizon.customer.repository;

import ch.horizon.core.data.base.dto.DtoOrderProvider;
import ch.horizon.core.data.base.dto.DtoSelectionProvider;
import ch.horizon.core.data.base.repository.BaseRepositoryDtoSpec;
import ch.horizon.customer.dto.CustomerListDto;
import ch.horizon.customer.model.Customer;
import ch.horizon.customer.model.Customer_;

import jakarta.persistence.EntityManager;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;

public class CustomerDtoRepositoryImpl extends BaseRepositoryDtoSpec implements CustomerDtoRepository {

    public CustomerDtoRepositoryImpl(EntityManager em) {
        super(em);
    }

    @Override
    public List<CustomerListDto> findTopNCustomerListDto(
            Specification<Customer> spec, Integer maxResults) {
        // Returns at most maxResults rows, sorted by the fixed name order below rather than by any
        // caller-chosen order.
        return findAllBy(
                Customer.class,
                CustomerListDto.class,
                spec,
                getCustomerListDtoSelectionProvider(),
                getCustomerListDtoOrderProvider(),
                maxResults);
    }

    @Override
    public Page<CustomerListDto> findAllCustomerListDto(
            Specification<Customer> spec, Pageable pageable) {
        return findAllPageBy(
                Customer.class,
                CustomerListDto.class,
                spec,
                getCustomerListDtoSelectionProvider(),
                pageable);
    }

    private DtoSelectionProvider<Customer, CustomerListDto> getCustomerListDtoSelectionProvider() {
        // cb.construct maps selections to constructor arguments by position, so this order must
        // match the record components id, customerNumber, firstName, lastName. Adding or
        // reordering a field means changing both the record and this list.
        return (cb, root) ->
                cb.construct(
                        CustomerListDto.class,
                        root.get(Customer_.id),
                        root.get(Customer_.customerNumber),
                        root.get(Customer_.firstName),
                        root.get(Customer_.lastName));
    }

    private DtoOrderProvider<Customer> getCustomerListDtoOrderProvider() {
        // Ties on lastName are broken by firstName, so rows with last names B, A, A and first
        // names X, Z, Y come back as A/Y, A/Z, B/X.
        return (cb, root) ->
                List.of(
                        cb.asc(root.get(Customer_.lastName)),
                        cb.asc(root.get(Customer_.firstName)));
    }
}
