/*
 * Both checks throw the same invalid-reference validation error and silently accept a missing
 * target. The liquidation-target check reuses the general check against the owner's projection, so
 * a target must sit in the same projection and tenant as its owner, and it then forbids a member
 * targeting itself. Entities are matched first by identity, then by a non-null id.
 */
package ch.horizon.finance.service.projection;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;

import java.util.Objects;

/**
 * Validates that a projection portfolio references entities of the same tenant and projection.
 */
public final class ProjectionPortfolioReferenceValidator {
    private static final String INVALID_REFERENCE_MESSAGE = "#projection.validation.invalid-portfolio-reference";

    private ProjectionPortfolioReferenceValidator() {
    }

    /**
     * With Objects.equals, a null current tenant passes only when the projection's and the
     * target's tenant ids are also null. A null owner projection always fails once a target is
     * given.
     */
    public static void validate(
            Projection ownerProjection,
            ProjectionPortfolio target,
            Long currentTenantId) {
        if (target == null) {
            return;
        }
        if (ownerProjection == null
                || !Objects.equals(currentTenantId, ownerProjection.getTenantId())
                || !Objects.equals(currentTenantId, target.getTenantId())
                || !sameEntity(ownerProjection, target.getProjection())) {
            throw new BusinessValidationException(INVALID_REFERENCE_MESSAGE);
        }
    }

    /**
     * Returns without checks when there is no owner or no target, so clearing a target is always
     * accepted.
     */
    public static void validateLiquidationTarget(
            ProjectionPortfolio owner,
            Long currentTenantId) {
        if (owner == null || owner.getLiquidationTargetMember() == null) {
            return;
        }
        ProjectionPortfolio target = owner.getLiquidationTargetMember();
        validate(owner.getProjection(), target, currentTenantId);
        if (sameEntity(owner, target)) {
            throw new BusinessValidationException(INVALID_REFERENCE_MESSAGE);
        }
    }

    /**
     * Two different instances with null ids never match. Two unsaved projections therefore count
     * as different unless they are the same object.
     */
    private static boolean sameEntity(Projection left, Projection right) {
        if (left == right) {
            return true;
        }
        return left != null && right != null
                && left.getId() != null
                && Objects.equals(left.getId(), right.getId());
    }

    /**
     * Uses the same matching rule for members: identity first, otherwise equal non-null ids.
     */
    private static boolean sameEntity(ProjectionPortfolio left, ProjectionPortfolio right) {
        if (left == right) {
            return true;
        }
        return left != null && right != null
                && left.getId() != null
                && Objects.equals(left.getId(), right.getId());
    }
}
