/*
 * Entity repository for Customer with every operation inherited from BaseRepository.
 */
package ch.horizon.customer.repository;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.customer.model.Customer;

public interface CustomerJpaRepository extends BaseRepository<Customer> {}
