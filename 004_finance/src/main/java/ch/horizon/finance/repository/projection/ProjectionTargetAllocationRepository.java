/*
 * Extends the target allocation base repository without adding queries.
 */
package ch.horizon.finance.repository.projection;

public interface ProjectionTargetAllocationRepository extends ProjectionTargetAllocationJpaRepository {
}
