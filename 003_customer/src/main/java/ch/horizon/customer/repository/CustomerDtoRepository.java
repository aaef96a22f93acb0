/*
 * Custom fragment declaring Customer DTO queries, which CustomerRepository merges with
 * CustomerJpaRepository and Spring Data backs with CustomerDtoRepositoryImpl by the Impl suffix
 * convention.
 */
package ch.horizon.customer.repository;

import ch.horizon.customer.dto.CustomerListDto;
import ch.horizon.customer.model.Customer;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;

public interface CustomerDtoRepository {

    List<CustomerListDto> findTopNCustomerListDto(Specification<Customer> spec, Integer maxResults);

    Page<CustomerListDto> findAllCustomerListDto(Specification<Customer> spec, Pageable pageable);
}
