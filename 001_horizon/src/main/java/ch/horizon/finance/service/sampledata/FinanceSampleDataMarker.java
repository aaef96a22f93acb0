/*
 * Tags audited entities as sample data by stamping one fixed creation timestamp, tests for that
 * stamp, and builds a JPA criteria filter for one tenant's stamped rows. mark, isMarked and owned
 * all compare against the same constant, so changing it hides rows stamped earlier from both
 * checks.
 */
package ch.horizon.finance.service.sampledata;

import ch.horizon.core.data.base.model.BaseEntityAudit;
import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.core.data.base.model.BaseEntityAudit_;

import java.time.LocalDateTime;

import org.springframework.data.jpa.domain.Specification;

public final class FinanceSampleDataMarker {

    // Sample records are recognised by this fixed creation timestamp.
    public static final LocalDateTime CREATED_DATE = LocalDateTime.of(1970, 1, 1, 0, 0);

    private FinanceSampleDataMarker() {}

    public static <T extends BaseEntityAudit> T mark(T entity) {
        entity.setCreatedDate(CREATED_DATE);
        return entity;
    }

    /**
     * A null creation date yields false, since equals on the non-null constant never matches null.
     */
    public static boolean isMarked(BaseEntityAudit entity) {
        return CREATED_DATE.equals(entity.getCreatedDate());
    }

    /**
     * The tenant check runs when the specification is built, so a missing tenant fails before any
     * query exists.
     */
    public static <T extends BaseEntityAuditSecurity<?>> Specification<T> owned(Long tenantId) {
        if (tenantId == null) {
            throw new IllegalArgumentException("Sample data requires a tenant");
        }
        return (root, query, cb) -> cb.and(
            cb.equal(root.get(BaseEntityAuditSecurity_.tenantId), tenantId),
            cb.equal(root.get(BaseEntityAudit_.createdDate), CREATED_DATE)
        );
    }
}
