/*
 * Provides contact CRUD by plugging the contact repository and the contact search specifications
 * into the generic audited, secured base service, which receives the tenant provider. The base
 * class calls the two overridden hooks, one to get the repository for persistence and one to get
 * the specifications that turn a ContactSearch into a query.
 */
package ch.horizon.partner.service;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.partner.domain.ContactSearch;
import ch.horizon.partner.model.Contact;
import ch.horizon.partner.repository.ContactRepository;
import ch.horizon.partner.specification.ContactSpecifications;
import ch.horizon.user.model.User;

import org.springframework.stereotype.Service;

/**
 * Implements a CRUD service for contacts.
 */
@Service
public class ContactService extends BaseEntityAuditSecurityService<User, Contact, ContactSearch> {

    private final ContactRepository contactRepository;
    private final ContactSpecifications contactSpecifications;

    public ContactService(
            ContactRepository contactRepository,
            ContactSpecifications contactSpecifications,
            TenantProvider tenantProvider
    ) {
        // The tenant provider goes to the base service; this class keeps no reference of its own
        // to it.
        super(tenantProvider);
        this.contactRepository = contactRepository;
        this.contactSpecifications = contactSpecifications;
    }

    @Override
    protected BaseRepository<Contact> getBaseRepository() {
        return this.contactRepository;
    }

    @Override
    protected BaseSpecifications<Contact, ContactSearch> getBaseSpecifications() {
        return this.contactSpecifications;
    }
}
