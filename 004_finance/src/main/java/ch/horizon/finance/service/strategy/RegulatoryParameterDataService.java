/*
 * Looks up the regulatory parameter set for a jurisdiction and year and turns its stored rows into
 * maps that calculations can use. findProjectionParameterSet first tries findActiveParameterSet
 * and falls back to the latest configured set. loadParameterValues and loadTaxCurve then read the
 * chosen set, and loadTaxCurve throws RegulatoryConfigurationException when the tariff or its
 * brackets are absent. Because of noRollbackFor, that exception does not mark the surrounding
 * read-only transaction for rollback, so a caller can catch it and carry on.
 */
package ch.horizon.finance.service.strategy;

import ch.horizon.finance.dto.consulting.RegulatoryConfigurationIssue;
import ch.horizon.finance.model.tax.RegulatoryParameterSet;
import ch.horizon.finance.model.tax.RegulatoryParameterSetStatus;
import ch.horizon.finance.model.tax.TaxTariff;
import ch.horizon.finance.model.tax.TaxTariffType;
import ch.horizon.finance.repository.tax.RegulatoryParameterSetRepository;
import ch.horizon.finance.repository.tax.RegulatoryParameterValueRepository;
import ch.horizon.finance.repository.tax.TaxBracketRepository;
import ch.horizon.finance.repository.tax.TaxTariffRepository;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Loads normalized regulatory parameter sets and their tariff data in read-only transactions.
 */
@Service
@Transactional(readOnly = true, noRollbackFor = RegulatoryConfigurationException.class)
public class RegulatoryParameterDataService {

    private final RegulatoryParameterSetRepository parameterSetRepository;
    private final RegulatoryParameterValueRepository parameterValueRepository;
    private final TaxTariffRepository taxTariffRepository;
    private final TaxBracketRepository taxBracketRepository;

    public RegulatoryParameterDataService(RegulatoryParameterSetRepository parameterSetRepository,
                                          RegulatoryParameterValueRepository parameterValueRepository,
                                          TaxTariffRepository taxTariffRepository,
                                          TaxBracketRepository taxBracketRepository) {
        this.parameterSetRepository = parameterSetRepository;
        this.parameterValueRepository = parameterValueRepository;
        this.taxTariffRepository = taxTariffRepository;
        this.taxBracketRepository = taxBracketRepository;
    }

    /**
     * A one-element page takes only the first candidate, and which one comes first depends on the
     * ordering of the repository query. A null asOf means today.
     */
    public Optional<RegulatoryParameterSet> findActiveParameterSet(String jurisdictionCode,
                                                                   int year,
                                                                   LocalDate asOf) {
        LocalDate effectiveDate = asOf != null ? asOf : LocalDate.now();
        return parameterSetRepository.findActiveCandidates(jurisdictionCode,
                        year,
                        RegulatoryParameterSetStatus.ACTIVE,
                        effectiveDate,
                        PageRequest.of(0, 1))
                .stream()
                .findFirst();
    }

    /**
     * Returns an empty Optional only when neither the exact active lookup nor the
     * latest-configured fallback finds a set.
     */
    public Optional<RegulatoryParameterSet> findProjectionParameterSet(String jurisdictionCode,
                                                                       int year,
                                                                       LocalDate asOf) {
        LocalDate effectiveDate = asOf != null ? asOf : LocalDate.now();
        // The already-resolved effectiveDate is passed on, so both lookups use the same date even
        // when asOf was null.
        Optional<RegulatoryParameterSet> exactSet = findActiveParameterSet(jurisdictionCode, year, effectiveDate);
        if (exactSet.isPresent()) {
            return exactSet;
        }

        return parameterSetRepository.findLatestConfiguredCandidates(jurisdictionCode,
                        year,
                        RegulatoryParameterSetStatus.ACTIVE,
                        effectiveDate,
                        PageRequest.of(0, 1))
                .stream()
                .findFirst();
    }

    /**
     * Keys are trimmed and upper-cased, so " rate " and "RATE" become one key, and two rows that
     * normalize to the same key make Collectors.toMap throw IllegalStateException. Values lose
     * trailing zeros, so 0.0500 becomes 0.05.
     */
    public Map<String, BigDecimal> loadParameterValues(RegulatoryParameterSet parameterSet) {
        return parameterValueRepository.findByParameterSet(parameterSet).stream()
                .collect(Collectors.toMap(
                        value -> value.getParameterKey().trim().toUpperCase(),
                        value -> value.getParameterValue().stripTrailingZeros()));
    }

    /**
     * Builds a map from bracket threshold to effective rate in percent, ordered by threshold
     * through the TreeMap's natural order.
     */
    public TreeMap<BigDecimal, BigDecimal> loadTaxCurve(RegulatoryParameterSet parameterSet, TaxTariffType tariffType) {
        TaxTariff tariff = taxTariffRepository.findByParameterSetAndTariffType(parameterSet, tariffType)
                .orElseThrow(() -> new RegulatoryConfigurationException(new RegulatoryConfigurationIssue(
                        RegulatoryConfigurationIssue.Kind.TAX_TARIFF,
                        tariffType.name(),
                        null,
                        parameterSet.getYear())));

        // TreeMap compares keys numerically, so if two brackets share a threshold, the one read
        // later in sort-order-then-threshold order overwrites the earlier one.
        TreeMap<BigDecimal, BigDecimal> curve = new TreeMap<>();
        taxBracketRepository.findByTariffOrderBySortOrderAscThresholdAmountAsc(tariff)
                .forEach(bracket -> curve.put(
                        bracket.getThresholdAmount().stripTrailingZeros(),
                        bracket.getEffectiveRatePercent().stripTrailingZeros()));
        // A tariff with no brackets counts as a configuration error rather than a zero curve.
        if (curve.isEmpty()) {
            throw new RegulatoryConfigurationException(new RegulatoryConfigurationIssue(
                    RegulatoryConfigurationIssue.Kind.TAX_BRACKETS,
                    tariffType.name(),
                    null,
                    parameterSet.getYear()));
        }
        return curve;
    }

}
