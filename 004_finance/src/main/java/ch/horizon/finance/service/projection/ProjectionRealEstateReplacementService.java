/*
 * Swaps the property behind one real-estate member of a projection, and lists candidate properties
 * by a text filter together with their count. The swap runs under serializable isolation and locks
 * the projection row. It then finds the member, checks its tenant and version, loads the
 * replacement and checks its tenant, and rejects a property already used by another member. When
 * the property actually changes, it saves the member, marks the real-estate simulation stale and
 * saves the projection.
 */
package ch.horizon.finance.service.projection;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.property.RealEstateSearch;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.finance.model.projection.ProjectionSimulationChangeArea;
import ch.horizon.finance.model.property.RealEstate;
import ch.horizon.finance.service.property.RealEstateService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import org.springframework.data.domain.Pageable;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectionRealEstateReplacementService {
    private final ProjectionService projections;
    private final ProjectionRealEstateService members;
    private final RealEstateService properties;
    private final EntityManager entityManager;
    private final Clock clock;

    public ProjectionRealEstateReplacementService(ProjectionService projections, ProjectionRealEstateService members,
            RealEstateService properties, EntityManager entityManager, Clock clock) {
        this.projections = projections;
        this.members = members;
        this.properties = properties;
        this.entityManager = entityManager;
        this.clock = clock;
    }

    /**
     * Candidates and their count use the same search builder, so the count matches the total
     * across pages.
     */
    @Transactional(readOnly = true)
    public List<RealEstate> candidates(String filter, Pageable page) {
        return properties.findAllEntities(search(filter), page).toList();
    }

    @Transactional(readOnly = true)
    public long countCandidates(String filter) { return properties.countEntity(search(filter)); }

    private RealEstateSearch search(String filter) {
        RealEstateSearch search = new RealEstateSearch(); search.setFilter(filter); return search;
    }

    @Transactional(isolation = Isolation.SERIALIZABLE)
    public Projection replace(Long planningId, Long memberId, int expectedVersion, Long replacementId) {
        DemoAccess.checkWriteAllowed();
        Projection planning = projections.getEntity(planningId).orElseThrow(ProjectionRealEstateReplacementService::invalid);
        // The lock is taken before the members are read, so two replacements on the same
        // projection run one after the other and the duplicate check sees the other's committed
        // result.
        entityManager.lock(planning, LockModeType.PESSIMISTIC_WRITE);
        ProjectionRealEstate member = planning.getRealEstates().stream()
                .filter(value -> Objects.equals(value.getId(), memberId)).findFirst()
                .orElseThrow(ProjectionRealEstateReplacementService::invalid);
        if (!Objects.equals(member.getTenantId(), planning.getTenantId())) throw invalid();
        // The version compared is the member's, not the projection's.
        if (member.getVersion() != expectedVersion) throw new ObjectOptimisticLockingFailureException("Planning property changed concurrently.", null);
        RealEstate replacement = properties.getEntity(replacementId).orElseThrow(ProjectionRealEstateReplacementService::invalid);
        if (!Objects.equals(replacement.getTenantId(), planning.getTenantId())) throw invalid();
        // The member being edited is excluded, and members without a property are ignored, so
        // choosing the property the member already has is not reported as a duplicate.
        if (planning.getRealEstates().stream().anyMatch(value -> !Objects.equals(value.getId(), memberId)
                && value.getRealEstate() != null && Objects.equals(value.getRealEstate().getId(), replacementId))) throw new BusinessValidationException("#projection.validation.duplicate-real-estate");
        // An unchanged property returns early without saving or marking the simulation stale, so a
        // repeated request does not force a new simulation.
        if (member.getRealEstate() != null && Objects.equals(member.getRealEstate().getId(), replacementId)) return planning;
        member.setRealEstate(replacement); members.saveEntity(member);
        planning.markSimulationStale(ProjectionSimulationChangeArea.REAL_ESTATE, LocalDateTime.now(clock));
        projections.saveEntity(planning); return planning;
    }

    /**
     * Missing projection, missing member, missing property and every tenant mismatch share this
     * one message key.
     */
    private static BusinessValidationException invalid() { return new BusinessValidationException("#projection.validation.invalid-real-estate-reference"); }
}
