package ch.horizon.partner.repository;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.partner.model.Contact;

/**
 * Interface for database operations on contacts
 */
public interface ContactJpaRepository extends BaseRepository<Contact> {
}
