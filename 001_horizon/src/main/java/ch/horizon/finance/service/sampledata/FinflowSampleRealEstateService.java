/*
 * Adds two fictional holiday properties to a sample tenant and links them to that tenant's single
 * sample baseline plan. ensure locks the tenant row, creates any missing property, links eligible
 * ones to the plan and marks the plan's simulation stale. needsCompletion runs the same checks
 * read-only and predicts whether ensure would change anything. exists and includeDeletion work
 * only on sample-marked properties. Every database read goes through readAll, which pages through
 * all matches.
 */
package ch.horizon.finance.service.sampledata;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.model.Currency;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.deletion.FinanceDeletionSearch;
import ch.horizon.finance.domain.projection.ProjectionRealEstateSearch;
import ch.horizon.finance.domain.property.RealEstateSearch;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.finance.model.projection.ProjectionSimulationChangeArea;
import ch.horizon.finance.model.property.RealEstate;
import ch.horizon.finance.model.property.RealEstate_;
import ch.horizon.finance.repository.projection.ProjectionRealEstateRepository;
import ch.horizon.finance.repository.projection.ProjectionRepository;
import ch.horizon.finance.repository.property.RealEstateRepository;
import ch.horizon.finance.specification.projection.ProjectionRealEstateSpecifications;
import ch.horizon.finance.specification.property.RealEstateSpecifications;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.user.model.User;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Slice;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FinflowSampleRealEstateService {
    /**
     * Number strings are parsed in create; in each example the mortgage is half the market value,
     * for example 270000 of 540000.
     */
    private static final List<Example> EXAMPLES = List.of(
            new Example("Ferienwohnung Keller · Graubünden", "Daniel Keller", "540000", "270000", "2.00", "0.75", "12000"),
            new Example("Ferienstudio Keller · Wallis", "Julia Keller", "380000", "190000", "1.80", "0.80", "8400"));

    private final RealEstateRepository estates;
    private final ProjectionRealEstateRepository links;
    private final ProjectionRepository projections;
    private final EntityManager entityManager;
    private final Clock clock;

    public FinflowSampleRealEstateService(
            RealEstateRepository estates,
            ProjectionRealEstateRepository links,
            ProjectionRepository projections,
            EntityManager entityManager,
            Clock clock) {
        this.estates = estates;
        this.links = links;
        this.projections = projections;
        this.entityManager = entityManager;
        this.clock = clock;
    }

    @Transactional(readOnly = true)
    public boolean exists(Long tenantId) {
        // Counts only properties matched by the tenant's sample-marker specification, not every
        // property the tenant owns.
        return estates.exists(FinanceSampleDataMarker.owned(tenantId));
    }

    @Transactional(readOnly = true)
    public boolean needsCompletion(Long tenantId, List<Projection> plans, List<Persona> people) {
        Projection plan = familyPlan(tenantId, plans);
        if (plan == null) {
            return false;
        }
        var existing = candidates(tenantId);
        var members = members(tenantId, plan.getId());
        return EXAMPLES.stream().anyMatch(example -> {
            Persona owner = owner(tenantId, people, example.owner());
            var estate = named(existing, example.name());
            return existing.stream().filter(candidate -> example.name().equals(candidate.getName())).count() <= 1
                    && owner != null
                    && (estate == null || eligible(estate, owner) && members.stream().noneMatch(
                    link -> Objects.equals(link.getRealEstate().getId(), estate.getId())));
        });
    }

    @Transactional @SuppressWarnings("PMD.UseObjectForClearerAPI")
    public boolean ensure(User user, List<Projection> plans, List<Persona> people) {
        // Called before any lookup, so nothing is read or locked when the check throws.
        DemoAccess.checkWriteAllowed();
        Long tenantId = tenantId(user);
        // Locking the tenant row serializes concurrent sample-data runs for the same tenant
        if (entityManager.find(Tenant.class, tenantId, LockModeType.PESSIMISTIC_WRITE) == null) {
            // The lock only holds for this transaction, so the checks and writes below run under
            // it.
            throw new IllegalArgumentException("Sample data requires a persisted tenant");
        }
        Projection plan = familyPlan(tenantId, plans);
        if (plan == null) {
            return false;
        }
        // readAll returns an unmodifiable list, so both lists are copied before the loop appends
        // newly created properties and links.
        List<RealEstate> existing = new java.util.ArrayList<>(candidates(tenantId));
        List<ProjectionRealEstate> members = new java.util.ArrayList<>(members(tenantId, plan.getId()));
        boolean changed = false;
        for (Example example : EXAMPLES) {
            // The owner must be the single matching sample person, so an example with zero or
            // several candidates is skipped.
            Persona owner = owner(tenantId, people, example.owner());
            // Skip examples without a unique owner or with ambiguous existing names
            if (owner == null
                    || existing.stream().filter(candidate -> example.name().equals(candidate.getName())).count() > 1) {
                continue;
            }
            // With at most one same-named property left, this is either that property or null.
            RealEstate estate = named(existing, example.name());
            if (estate == null) {
                estate = create(example, owner, user, tenantId);
                // Keeping the list current means later examples count this property when checking
                // for duplicate names.
                existing.add(estate);
                changed = true;
            }
            // A property with this name that is unmarked or belongs to someone else is neither
            // changed nor linked.
            if (!eligible(estate, owner)) {
                continue;
            }
            Long estateId = estate.getId();
            // Appending each saved link to members keeps a second example from linking the same
            // property twice in one run.
            if (members.stream().noneMatch(link -> Objects.equals(link.getRealEstate().getId(), estateId))) {
                ProjectionRealEstate link = audit(new ProjectionRealEstate(), tenantId, user);
                link.setProjection(plan);
                link.setRealEstate(estate);
                members.add(FinanceSampleDataMarker.mark(links.save(link)));
                // Each new link marks the real-estate area stale at the clock's current time, and
                // the plan is saved right after.
                plan.markSimulationStale(ProjectionSimulationChangeArea.REAL_ESTATE, LocalDateTime.now(clock));
                projections.save(plan);
                changed = true;
            }
        }
        return changed;
    }

    @Transactional(readOnly = true)
    public void includeDeletion(Long tenantId, FinanceDeletionSearch selection) {
        // The empty RealEstateSearch adds no filter of its own, so the selection gets every
        // sample-marked property of the tenant.
        selection.include(RealEstate.class,
                readAll(estates, new RealEstateSpecifications().findByCriteria(new RealEstateSearch())
                        .and(FinanceSampleDataMarker.owned(tenantId))));
    }

    /**
     * Derived fields: purchase price is value × 0.85, for example 540000 × 0.85 = 459000.00;
     * purchase date is seven years before today by the injected clock; amortization is fixed at
     * 1.00.
     */
    private RealEstate create(Example example, Persona owner, User user, Long tenantId) {
        RealEstate estate = audit(new RealEstate(), tenantId, user);
        estate.setName(example.name());
        estate.setDescription("Fiktive zusätzliche Ferienimmobilie der Familie Keller. Der Haushalt wohnt weiterhin "
                + "zur Miete; keine Mieteinnahmen.");
        estate.setOwner(owner);
        estate.setCurrency(Currency.CHF);
        estate.setMarketValue(new BigDecimal(example.value()));
        estate.setMortgageAmount(new BigDecimal(example.mortgage()));
        estate.setMortgageInterestRate(new BigDecimal(example.interest()));
        estate.setMaintenanceCostRate(new BigDecimal(example.maintenance()));
        estate.setImputedRentalValue(new BigDecimal(example.imputedRent()));
        estate.setAmortizationRate(new BigDecimal("1.00"));
        // A new BigDecimal is parsed here rather than reusing the market value object set above.
        estate.setPurchasePrice(new BigDecimal(example.value()).multiply(new BigDecimal("0.85")));
        estate.setPurchaseDate(LocalDate.now(clock).minusYears(7));
        return FinanceSampleDataMarker.mark(estates.save(estate));
    }

    private List<RealEstate> candidates(Long tenantId) {
        var search = new RealEstateSearch();
        // Owners are fetched with the properties because eligible reads each property's owner id
        // and tenant.
        search.setFetchOwner(true);
        var spec = new RealEstateSpecifications().findByCriteria(search).and(tenant(tenantId)).and(
                (root, query, cb) -> root.get(RealEstate_.name).in(EXAMPLES.stream().map(Example::name).toList()));
        return readAll(estates, spec);
    }

    private List<ProjectionRealEstate> members(Long tenantId, Long projectionId) {
        var search = new ProjectionRealEstateSearch();
        search.setProjectionId(projectionId);
        // The real estate is fetched with each link because ensure and needsCompletion compare
        // link.getRealEstate().getId().
        search.setFetchRealEstate(true);
        return readAll(links, new ProjectionRealEstateSpecifications().findByCriteria(search).and(tenant(tenantId)));
    }

    private static Projection familyPlan(Long tenantId, List<Projection> plans) {
        // A plan qualifies only if it is saved, belongs to the tenant, is sample-marked, is a
        // baseline and has the sample family name. Zero or several qualifying plans both yield
        // null.
        List<Projection> eligible = plans.stream().filter(plan ->
                plan.getId() != null && tenantId.equals(plan.getTenantId()) && FinanceSampleDataMarker.isMarked(plan)
                        && plan.isBaseline()
                        && FinanceSampleDataService.hasSampleName(plan.getName(), "Familie Keller")).toList();
        return eligible.size() == 1 ? eligible.getFirst() : null;
    }

    private static Persona owner(Long tenantId, List<Persona> people, String name) {
        // Matches by first name among saved, sample-marked people of the tenant, and returns null
        // unless exactly one person matches.
        List<Persona> eligible = people.stream().filter(person ->
                person.getId() != null && tenantId.equals(person.getTenantId()) && FinanceSampleDataMarker.isMarked(person)
                        && FinanceSampleDataService.hasSampleName(person.getFirstName(), name)).toList();
        return eligible.size() == 1 ? eligible.getFirst() : null;
    }

    private static RealEstate named(List<RealEstate> existing, String name) {
        return existing.stream().filter(estate -> name.equals(estate.getName())).findFirst().orElse(null);
    }

    private static boolean eligible(RealEstate estate, Persona owner) {
        // Comparing tenant ids as well means a matching owner id from another tenant does not
        // qualify.
        return FinanceSampleDataMarker.isMarked(estate) && estate.getOwner() != null
                && Objects.equals(estate.getOwner().getId(), owner.getId())
                && Objects.equals(estate.getTenantId(), owner.getTenantId());
    }

    private static Long tenantId(User user) {
        // Each missing link in the user, tenant, id chain is rejected with the same message.
        if (user == null || user.getTenant() == null || user.getTenant().getId() == null) {
            throw new IllegalArgumentException("Sample data requires a tenant");
        }
        return user.getTenant().getId();
    }

    private static <T extends BaseEntityAuditSecurity<User>> T audit(T entity, Long tenantId, User user) {
        // Sets the same user as creator and modifier and returns the same instance, so calls can
        // be chained onto a new entity.
        entity.setTenantId(tenantId);
        entity.setCreatedUser(user);
        entity.setModifiedUser(user);
        return entity;
    }

    private static <T extends BaseEntityAuditSecurity<?>> Specification<T> tenant(Long id) {
        return (root, query, cb) -> cb.equal(root.get(BaseEntityAuditSecurity_.tenantId), id);
    }

    // Reads every match page by page, ordered by id
    private static <T extends BaseEntityAuditSecurity<?>> List<T> readAll(
            BaseRepository<T> repository,
            Specification<T> specification) {
        List<T> result = new java.util.ArrayList<>();
        int page = 0;
        Slice<T> slice;
        do {
            // Pages hold 100 rows sorted by id. For example, 250 matches come as pages 0, 1 and 2
            // with 100, 100 and 50 rows, and the last page has no next page.
            slice = repository.findAllBy(specification, PageRequest.of(page++, 100, Sort.by("id")));
            result.addAll(slice.getContent());
        } while (slice.hasNext());
        // The returned list is unmodifiable, so callers that need to add elements must copy it.
        return List.copyOf(result);
    }

    private record Example(String name, String owner, String value, String mortgage, String interest,
                           String maintenance, String imputedRent) {
    }
}
