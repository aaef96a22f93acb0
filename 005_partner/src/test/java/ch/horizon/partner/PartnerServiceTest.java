/*
 * Tests the partner services against a JPA test database whose current tenant is fixed at 1 by the
 * test application. Helpers save companies and contacts under explicit tenants. The tests check
 * that name filters ignore case and other tenants, that a company id narrows contacts, and that
 * each contact's company is fetched on request. They also check that demo seeding is idempotent
 * and that a tenant deletion event removes only that tenant's rows.
 */
package ch.horizon.partner;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import ch.horizon.partner.domain.CompanySearch;
import ch.horizon.partner.domain.ContactSearch;
import ch.horizon.partner.event.listener.PartnerTenantCleanupListener;
import ch.horizon.partner.model.Company;
import ch.horizon.partner.model.Contact;
import ch.horizon.partner.repository.CompanyRepository;
import ch.horizon.partner.repository.ContactRepository;
import ch.horizon.partner.service.CompanyService;
import ch.horizon.partner.service.ContactService;
import ch.horizon.partner.service.PartnerDemoDataSeedingService;
import ch.horizon.partner.specification.CompanySpecifications;
import ch.horizon.partner.specification.ContactSpecifications;
import ch.horizon.tenant.event.TenantDeletingEvent;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.user.model.User;

import jakarta.persistence.EntityManager;

import java.util.List;

import org.hibernate.Hibernate;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.data.jpa.test.autoconfigure.DataJpaTest;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Import;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

/**
 * The slice loads only JPA components, so services, specifications, the seeding service and the
 * cleanup listener are imported explicitly.
 */
@DataJpaTest
@Import({CompanyService.class, CompanySpecifications.class, ContactService.class, ContactSpecifications.class,
        PartnerDemoDataSeedingService.class, PartnerTenantCleanupListener.class})
class PartnerServiceTest {

    @Autowired
    CompanyService companyService;
    @Autowired
    ContactService contactService;
    @Autowired
    PartnerDemoDataSeedingService seedingService;
    @Autowired
    CompanyRepository companyRepository;
    @Autowired
    ContactRepository contactRepository;
    @Autowired
    EntityManager entityManager;
    // Publishing through the context delivers events to the imported cleanup listener.
    @Autowired
    ApplicationEventPublisher events;

    @Test
    void companyFilterMatchesNameIgnoringCaseWithinCurrentTenant() {
        company(1L, "Acme AG");
        company(1L, "Beta GmbH");
        // The same name fragment under tenant 2, which the filter must exclude.
        company(2L, "Acme Ltd");
        CompanySearch search = new CompanySearch();
        search.setFilter("ACME");

        // "ACME" matches the first company's name regardless of case; the second company lacks the
        // fragment.
        assertThat(companyService.findAllEntities(search)).extracting(Company::getName).containsExactly("Acme AG");
    }

    @Test
    void contactFilterMatchesNamesWithinTenantAndFetchesCompanyIfAny() {
        Company acme = company(1L, "Acme AG");
        contact(1L, "Anna", "Keller", acme);
        contact(1L, "Jan", "Roth", null);
        contact(1L, "Urs", "Weber", acme);
        contact(2L, "Anna", "Keller", null);
        entityManager.flush();
        // Flushing and clearing empty the persistence context, so contacts load fresh and the
        // initialisation check below shows whether the query fetched the company.
        entityManager.clear();
        ContactSearch search = new ContactSearch();
        // "AN" occurs in the first two first names; the third contact and the tenant-2 contact
        // drop out.
        search.setFilter("AN");
        search.setFetchCompany(true);

        // Sorting by last name fixes the order of the expected tuples.
        List<Contact> contacts = contactService.findAllEntities(search, PageRequest.of(0, 10, Sort.by("lastName"))).toList();

        // A company name is reported only when the proxy is initialised, so an unfetched company
        // yields null and fails the first tuple; the contact without a company also yields null.
        assertThat(contacts)
                .extracting(Contact::getLastName, contact -> Hibernate.isInitialized(contact.getCompany())
                        && contact.getCompany() != null ? contact.getCompany().getName() : null)
                .containsExactly(tuple("Keller", "Acme AG"), tuple("Roth", null));
        // The count applies the same filter, without paging.
        assertThat(contactService.countEntity(search)).isEqualTo(2);
    }

    @Test
    void companyIdSelectsTheContactsOfThatCompany() {
        Company acme = company(1L, "Acme AG");
        contact(1L, "Anna", "Keller", acme);
        contact(1L, "Jan", "Roth", company(1L, "Beta GmbH"));
        contact(1L, "Urs", "Weber", null);
        ContactSearch search = new ContactSearch();
        // Filters by company id, so the contact of the second company and the one without a
        // company drop out.
        search.setCompanyId(acme.getId());
        search.setFetchCompany(true);

        assertThat(contactService.findAllEntities(search)).extracting(Contact::getLastName).containsExactly("Keller");
        assertThat(contactService.countEntity(search)).isEqualTo(1);
    }

    @Test
    void demoSeedingLinksEachContactToItsCompanyAndRunsOnce() {
        Tenant tenant = new Tenant();
        tenant.setIdentifier("demo");
        tenant.setName("Demo");
        entityManager.persist(tenant);
        User user = new User();
        user.setEmail("user@demo.example");
        user.setTenant(tenant);
        // The seeding call takes a persisted tenant and user.
        entityManager.persist(user);

        seedingService.seed(tenant, user);
        // The second call must add nothing, since the counts below match a single seeding.
        seedingService.seed(tenant, user);

        assertThat(companyRepository.count()).isEqualTo(5);
        // Reading each contact's company name throws if any seeded contact lacks a company.
        assertThat(contactRepository.findAll())
                .extracting(Contact::getEmail, contact -> contact.getCompany().getName())
                .contains(tuple("rose.gray@kagu.hr", "AutoZone, Inc."))
                .hasSize(5);
    }

    @Test
    void deletingTenantRemovesItsContactsAndCompaniesOnly() {
        contact(1L, "Anna", "Keller", company(1L, "Acme AG"));
        Contact other = contact(2L, "Jan", "Roth", company(2L, "Beta GmbH"));
        Tenant tenant = new Tenant();
        // The tenant is not persisted; only its id 1 is set.
        tenant.setId(1L);

        events.publishEvent(new TenantDeletingEvent(this, tenant));

        // Only the contact and company of tenant 2 remain.
        assertThat(contactRepository.findAll()).extracting(Contact::getId).containsExactly(other.getId());
        assertThat(companyRepository.findAll()).extracting(Company::getName).containsExactly("Beta GmbH");
    }

    private Company company(Long tenantId, String name) {
        Company company = new Company();
        company.setTenantId(tenantId);
        company.setName(name);
        return companyRepository.save(company);
    }

    private Contact contact(Long tenantId, String firstName, String lastName, Company company) {
        Contact contact = new Contact();
        contact.setTenantId(tenantId);
        contact.setFirstName(firstName);
        contact.setLastName(lastName);
        // Emails follow the lowercased first name.
        contact.setEmail(firstName.toLowerCase() + "@example.com");
        contact.setCompany(company);
        return contactRepository.save(contact);
    }
}
