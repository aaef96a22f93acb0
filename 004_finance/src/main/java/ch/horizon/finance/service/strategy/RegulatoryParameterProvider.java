/*
 * Supplies the Swiss regulatory parameters for a projection year. When a
 * RegulatoryParameterDataService is injected, it looks up the parameter set for a jurisdiction,
 * year and as-of date. It then maps each named value and four tax curves into a
 * SwissRegulatoryParameters record. A missing set or missing value surfaces as a
 * RegulatoryConfigurationException tied to the requested year. Without a data service it returns
 * the built-in current baseline, whatever the arguments.
 */
package ch.horizon.finance.service.strategy;

import ch.horizon.finance.dto.consulting.RegulatoryConfigurationIssue;
import ch.horizon.finance.dto.simulation.SwissRegulatoryParameters;
import ch.horizon.finance.dto.simulation.TaxCurveSet;
import ch.horizon.finance.model.tax.RegulatoryParameterSet;
import ch.horizon.finance.model.tax.TaxTariffType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RegulatoryParameterProvider {

    /**
     * Jurisdiction code used by getParametersForYear; any other code reaches the data service only
     * through getParameters.
     */
    private static final String DEFAULT_JURISDICTION = "CH";

    /**
     * Null when the instance is built with the no-argument constructor, which sends getParameters
     * down the baseline path.
     */
    private final RegulatoryParameterDataService dataService;

    /**
     * Delegates with a null data service, so every lookup on this instance returns
     * SwissRegulatoryParameters.currentBaseline().
     */
    public RegulatoryParameterProvider() {
        this(null);
    }

    @Autowired
    public RegulatoryParameterProvider(RegulatoryParameterDataService dataService) {
        this.dataService = dataService;
    }

    public SwissRegulatoryParameters getParametersForYear(int year) {
        // Uses 1 January as the as-of date, so year 2030 is looked up as of 2030-01-01.
        return getParameters(DEFAULT_JURISDICTION, year, LocalDate.of(year, 1, 1));
    }

    public SwissRegulatoryParameters getParameters(String jurisdictionCode, int year, LocalDate asOf) {
        if (dataService != null) {
            try {
                // An empty lookup result becomes a PARAMETER_SET issue that names the jurisdiction
                // and the year.
                return dataService.findProjectionParameterSet(jurisdictionCode, year, asOf)
                        .map(parameterSet -> mapDbParameters(parameterSet, year))
                        .orElseThrow(() -> new RegulatoryConfigurationException(
                                new RegulatoryConfigurationIssue(RegulatoryConfigurationIssue.Kind.PARAMETER_SET,
                                        jurisdictionCode, year, null)));
            } catch (RegulatoryConfigurationException exception) {
                // Catches both the missing-set case above and the PARAMETER_VALUE failures thrown
                // from required during mapping. It rethrows with the issue passed through
                // forYear(year), so the error refers to the requested year.
                throw new RegulatoryConfigurationException(exception.issue().forYear(year));
            }
        }
        // Reached only when no data service is present; jurisdictionCode, year and asOf have no
        // effect on this result.
        return SwissRegulatoryParameters.currentBaseline();
    }

    /**
     * Builds the record positionally, so the key order must match the SwissRegulatoryParameters
     * constructor. The record is stamped with requestedYear, not the parameter set's own year.
     * Every listed key is mandatory, while the four tax curves are loaded per TaxTariffType and
     * are not checked here.
     */
    private SwissRegulatoryParameters mapDbParameters(RegulatoryParameterSet parameterSet, int requestedYear) {
        Map<String, BigDecimal> values = dataService.loadParameterValues(parameterSet);
        return new SwissRegulatoryParameters(
                requestedYear,
                required(values, "AHV_MAX_RENT_SINGLE_MONTHLY", parameterSet),
                required(values, "AHV_MAX_RENT_COUPLE_MONTHLY", parameterSet),
                required(values, "AHV_MIN_CONTRIBUTION_ANNUAL", parameterSet),
                required(values, "AHV_MAX_CONTRIBUTION_ANNUAL", parameterSet),
                required(values, "AHV_NE_THRESHOLD_INCOME", parameterSet),
                required(values, "PILLAR_3A_WITH_PK_LIMIT", parameterSet),
                required(values, "PILLAR_3A_WITHOUT_PK_LIMIT", parameterSet),
                required(values, "PILLAR_3A_WITHOUT_PK_PERCENT", parameterSet),
                required(values, "EMPLOYEE_SOCIAL_SECURITY_RATE", parameterSet),
                required(values, "SELF_EMPLOYED_SOCIAL_SECURITY_RATE", parameterSet),
                required(values, "WITHHOLDING_TAX_RATE", parameterSet),
                required(values, "WEALTH_TAX_EXEMPTION", parameterSet),
                required(values, "EMPLOYEE_AHV_RATE", parameterSet),
                required(values, "EMPLOYEE_ALV_RATE", parameterSet),
                required(values, "ALV_CEILING_MONTHLY", parameterSet),
                required(values, "BVG_COORDINATION_MONTHLY", parameterSet),
                required(values, "BVG_MIN_SALARY_MONTHLY", parameterSet),
                required(values, "BVG_MAX_SALARY_MONTHLY", parameterSet),
                required(values, "BVG_MIN_INSURED_SALARY_MONTHLY", parameterSet),
                required(values, "BVG_MINIMUM_INTEREST_RATE", parameterSet),
                required(values, "AHV_RETIREE_ALLOWANCE_MONTHLY", parameterSet),
                required(values, "REAL_ESTATE_WEALTH_TAX_FACTOR", parameterSet),
                required(values, "IMPUTED_RENTAL_VALUE_YIELD", parameterSet),
                required(values, "INCOME_TAX_BRACKET_LOW", parameterSet),
                required(values, "INCOME_TAX_BRACKET_HIGH", parameterSet),
                required(values, "WEALTH_TAX_BRACKET_LOW", parameterSet),
                required(values, "WEALTH_TAX_BRACKET_HIGH", parameterSet),
                required(values, "RETIREMENT_AGE_MALE", parameterSet),
                required(values, "RETIREMENT_AGE_FEMALE", parameterSet),
                new TaxCurveSet(
                        dataService.loadTaxCurve(parameterSet, TaxTariffType.INCOME_CANTONAL),
                        dataService.loadTaxCurve(parameterSet, TaxTariffType.INCOME_FEDERAL),
                        dataService.loadTaxCurve(parameterSet, TaxTariffType.WEALTH),
                        dataService.loadTaxCurve(parameterSet, TaxTariffType.PENSION_WITHDRAWAL)));
    }

    /**
     * Throws a PARAMETER_VALUE issue carrying the key and the parameter set's year when the map
     * has no entry for the key or maps it to null. A single absent value therefore aborts the
     * whole mapping.
     */
    private BigDecimal required(Map<String, BigDecimal> values, String key, RegulatoryParameterSet parameterSet) {
        BigDecimal value = values.get(key);
        if (value == null) {
            throw new RegulatoryConfigurationException(
                    new RegulatoryConfigurationIssue(RegulatoryConfigurationIssue.Kind.PARAMETER_VALUE,
                            key, null, parameterSet.getYear()));
        }
        return value;
    }
}
