/*
 * Adds two candidate lookups for parameter sets of one jurisdiction. Both match the code
 * case-insensitively and filter by status and an as-of date. The caller's Pageable limits how many
 * rows come back, so the first row of each sorted list is the preferred match.
 */
package ch.horizon.finance.repository.tax;

import ch.horizon.finance.model.tax.RegulatoryParameterSet;
import ch.horizon.finance.model.tax.RegulatoryParameterSetStatus;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface RegulatoryParameterSetRepository extends RegulatoryParameterSetJpaRepository {

  /**
   * This query is for the exact year. The as-of date must fall inside the validity window, and a
   * null validTo counts as open-ended. When two sets have the same validFrom, the higher id comes
   * first.
   */
  @Query(
      """
      select parameterSet
      from RegulatoryParameterSet parameterSet
      where upper(parameterSet.jurisdictionCode) = upper(:jurisdictionCode)
        and parameterSet.year = :year
        and parameterSet.status = :status
        and parameterSet.validFrom <= :asOf
        and (parameterSet.validTo is null or parameterSet.validTo >= :asOf)
      order by parameterSet.validFrom desc, parameterSet.id desc
      """)
  List<RegulatoryParameterSet> findActiveCandidates(
      @Param("jurisdictionCode") String jurisdictionCode,
      @Param("year") int year,
      @Param("status") RegulatoryParameterSetStatus status,
      @Param("asOf") LocalDate asOf,
      Pageable pageable);

  /**
   * This fallback accepts any year up to the requested one, newest year first. It has no upper
   * bound on validTo, so a set whose window has closed can still be returned. For example, asking
   * for year N when only N-1 and N-2 sets exist returns the N-1 set first.
   */
  @Query(
      """
      select parameterSet
      from RegulatoryParameterSet parameterSet
      where upper(parameterSet.jurisdictionCode) = upper(:jurisdictionCode)
        and parameterSet.year <= :year
        and parameterSet.status = :status
        and parameterSet.validFrom <= :asOf
      order by parameterSet.year desc, parameterSet.validFrom desc, parameterSet.id desc
      """)
  List<RegulatoryParameterSet> findLatestConfiguredCandidates(
      @Param("jurisdictionCode") String jurisdictionCode,
      @Param("year") int year,
      @Param("status") RegulatoryParameterSetStatus status,
      @Param("asOf") LocalDate asOf,
      Pageable pageable);
}
