/*
 * Runs TenantService against a JPA test slice, together with the tenant specifications, a finance
 * cleanup listener and a recorder of deletion events. Each test saves tenants through the service
 * and then checks one of three things: the order of deletion, the rules of registration or how
 * search matches. The recorder listens for TenantDeletingEvent and notes whether the tenant still
 * exists in the repository when the event arrives. This is how the first test proves that the
 * event comes before the removal.
 */
package ch.horizon.tenant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.horizon.tenant.domain.TenantSearch;
import ch.horizon.tenant.event.TenantDeletingEvent;
import ch.horizon.tenant.event.listener.FinanceTenantCleanupListener;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.tenant.model.TenantType;
import ch.horizon.tenant.repository.TenantRepository;
import ch.horizon.tenant.service.TenantService;
import ch.horizon.tenant.specification.TenantSpecifications;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.data.jpa.test.autoconfigure.DataJpaTest;
import org.springframework.boot.jdbc.autoconfigure.JdbcTemplateAutoConfiguration;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.context.event.EventListener;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

/**
 * DataJpaTest loads only the JPA slice, so the service and the beans it works with are imported
 * here by hand. Each test runs in a transaction that is rolled back, so tenants saved in one test
 * are not seen by the next.
 */
@DataJpaTest
@ImportAutoConfiguration(JdbcTemplateAutoConfiguration.class)
@Import({TenantService.class, TenantSpecifications.class, FinanceTenantCleanupListener.class,
        TenantServiceTest.DeletionRecorder.class})
class TenantServiceTest {

    @Autowired
    TenantService tenantService;
    @Autowired
    TenantRepository tenantRepository;
    @Autowired
    DeletionRecorder recorder;

    @Test
    void deleteAnnouncesTenantWhileItStillExistsThenRemovesIt() {
        Tenant tenant = tenant("acme", "Acme");

        tenantService.deleteEntity(tenant);

        // A single true means the event fired exactly once and the tenant still existed at that
        // moment.
        assertThat(recorder.stillPresent).containsExactly(true);
        assertThat(tenantService.findByIdentifier("acme")).isEmpty();
    }

    @Test
    void registrationTenantRequiresCompanyForBusinessAndDropsLegalDataOtherwise() {
        // A business tenant with a blank company name is refused before anything is created.
        assertThatThrownBy(() -> tenantService.createTenantForRegistration("Ann", TenantType.BUSINESS, " "))
                .isInstanceOf(IllegalArgumentException.class);

        Tenant business = tenantService.createTenantForRegistration("Ann", TenantType.BUSINESS, "Acme AG");
        Tenant personal = tenantService.createTenantForRegistration("Ann", TenantType.PERSONAL, "Acme AG");

        assertThat(business.getName()).isEqualTo("Acme AG");
        assertThat(business.getLegalName()).isEqualTo("Acme AG");
        // A personal tenant ignores the company it was given, takes the person's name and has no
        // legal name.
        assertThat(personal.getName()).isEqualTo("Ann");
        assertThat(personal.getLegalName()).isNull();
        // The identifier is generated: 36 characters long and different for each call.
        assertThat(personal.getIdentifier()).hasSize(36).isNotEqualTo(business.getIdentifier());
    }

    @Test
    void searchMatchesIdentifierExactlyIgnoringCaseAndFilterOnNameOrIdentifier() {
        tenant("alpha", "Alpine Tours");
        tenant("beta", "Beta Alpha");
        tenant("gamma", "Gamma");

        TenantSearch byIdentifier = new TenantSearch();
        // ALPHA in upper case still finds alpha but not beta, although beta's name contains Alpha.
        // The identifier criterion therefore compares only the identifier, ignoring case.
        byIdentifier.setIdentifier("ALPHA");
        TenantSearch byFilter = new TenantSearch();
        // ALP matches alpha by identifier and name, and beta by name only; Gamma has neither, so
        // it is left out.
        byFilter.setFilter("ALP");

        assertThat(tenantService.findAllEntities(byIdentifier)).extracting(Tenant::getIdentifier).containsExactly("alpha");
        assertThat(tenantService.findAllEntities(byFilter)).extracting(Tenant::getIdentifier)
                .containsExactlyInAnyOrder("alpha", "beta");
    }

    // Saves through the service rather than the repository, so test data passes the same save path
    // as real data.
    private Tenant tenant(String identifier, String name) {
        Tenant tenant = new Tenant();
        tenant.setIdentifier(identifier);
        tenant.setName(name);
        tenantService.saveEntity(tenant);
        return tenant;
    }

    @Component
    static class DeletionRecorder {
        final List<Boolean> stillPresent = new ArrayList<>();
        @Autowired
        TenantRepository tenantRepository;

        @EventListener
        void onDeleting(TenantDeletingEvent event) {
            // existsById is asked while the event is handled, so true shows that the listener ran
            // before the row was removed.
            stillPresent.add(tenantRepository.existsById(event.getTenant().getId()));
        }
    }
}
