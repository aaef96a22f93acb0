/*
 * Creates a fixed set of demo companies and contacts for one tenant, recorded as created and
 * modified by the given user. Each record is looked up first and saved only when absent: companies
 * by tenant and name, contacts by tenant and email. Running seed again therefore adds nothing new.
 * Companies are ensured first so each contact can be linked to one of them, all within one
 * transaction.
 */
package ch.horizon.partner.service;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.partner.model.Company;
import ch.horizon.partner.model.Contact;
import ch.horizon.partner.repository.CompanyRepository;
import ch.horizon.partner.repository.ContactRepository;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.user.model.User;

import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Seeds demo data for the partner slice with idempotent behavior.
 */
@Service
@RequiredArgsConstructor
public class PartnerDemoDataSeedingService {

    private final CompanyRepository companyRepository;
    private final ContactRepository contactRepository;

    @Transactional
    public void seed(Tenant tenant, User user) {
        // Runs before the null checks, so the write-permission check happens even when the call
        // then does nothing.
        DemoAccess.checkWriteAllowed();

        // A missing tenant, tenant id or user makes the call a no-op rather than an error.
        if (tenant == null || tenant.getId() == null || user == null) {
            return;
        }

        // Map.of evaluates every ensureCompany call while building its arguments, so all five
        // companies exist before any contact is handled. The keys repeat the company names, so
        // each contact's lookup below finds its company.
        Map<String, Company> companies = Map.of(
            "Phillips Van Heusen Corp.", ensureCompany("Phillips Van Heusen Corp.", tenant, user),
            "Avaya Inc.", ensureCompany("Avaya Inc.", tenant, user),
            "Laboratory Corporation of America Holdings", ensureCompany("Laboratory Corporation of America Holdings", tenant, user),
            "AutoZone, Inc.", ensureCompany("AutoZone, Inc.", tenant, user),
            "Linens 'n Things Inc.", ensureCompany("Linens 'n Things Inc.", tenant, user)
        );

        ensureContact("eula.lane@jigrormo.ye", "Eula", "Lane", companies.get("Laboratory Corporation of America Holdings"), tenant, user);
        ensureContact("barry.rodriquez@zun.mm", "Barry", "Rodriquez", companies.get("Avaya Inc."), tenant, user);
        ensureContact("eugenia.selvi@capfad.vn", "Eugenia", "Selvi", companies.get("Phillips Van Heusen Corp."), tenant, user);
        ensureContact("alejandro.miles@dec.bn", "Alejandro", "Miles", companies.get("Linens 'n Things Inc."), tenant, user);
        ensureContact("rose.gray@kagu.hr", "Rose", "Gray", companies.get("AutoZone, Inc."), tenant, user);
    }

    private Company ensureCompany(String name, Tenant tenant, User user) {
        Optional<Company> existing = companyRepository.findByTenantIdAndName(tenant.getId(), name);
        if (existing.isPresent()) {
            return existing.get();
        }

        Company company = new Company();
        company.setName(name);
        company.setTenantId(tenant.getId());
        company.setCreatedUser(user);
        company.setModifiedUser(user);
        return companyRepository.save(company);
    }

    private void ensureContact(String email, String firstName, String lastName, Company company, Tenant tenant, User user) {
        // An existing contact is left unchanged, even if its name or company differ from the
        // values given here.
        if (contactRepository.existsByTenantIdAndEmail(tenant.getId(), email)) {
            return;
        }

        Contact contact = new Contact();
        contact.setEmail(email);
        contact.setFirstName(firstName);
        contact.setLastName(lastName);
        contact.setCompany(company);
        contact.setTenantId(tenant.getId());
        contact.setCreatedUser(user);
        contact.setModifiedUser(user);
        contactRepository.save(contact);
    }
}
