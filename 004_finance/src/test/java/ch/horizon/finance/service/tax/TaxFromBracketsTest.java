/*
 * Builds an income tax curve from stored bracket rows and checks the tax service against it.
 * Mocked tariff and bracket repositories feed RegulatoryParameterDataService, which turns the rows
 * into a map from threshold to rate. withCurves places that map into a copy of the baseline
 * regulatory parameters, in every curve slot. The assertions cover income tax for single and
 * married cases, Pillar 3a deduction and the cantonal multiplier, then wealth tax after an
 * exemption, and finally the failure on a tariff without brackets.
 */
package ch.horizon.finance.service.tax;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import ch.horizon.finance.dto.simulation.SwissRegulatoryParameters;
import ch.horizon.finance.dto.simulation.TaxCurveSet;
import ch.horizon.finance.model.tax.RegulatoryParameterSet;
import ch.horizon.finance.model.tax.TaxBracket;
import ch.horizon.finance.model.tax.TaxTariff;
import ch.horizon.finance.model.tax.TaxTariffType;
import ch.horizon.finance.repository.tax.TaxBracketRepository;
import ch.horizon.finance.repository.tax.TaxTariffRepository;
import ch.horizon.finance.service.strategy.RegulatoryConfigurationException;
import ch.horizon.finance.service.strategy.RegulatoryParameterDataService;

import java.lang.reflect.RecordComponent;
import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class TaxFromBracketsTest {

    private final TaxService taxService = new TaxService();

    @Test
    void bracketRowsBecomeAnInterpolatedRateCurve() throws Exception {
        RegulatoryParameterSet parameterSet = new RegulatoryParameterSet();
        TaxTariff tariff = new TaxTariff();
        TaxTariffRepository tariffs = mock(TaxTariffRepository.class);
        TaxBracketRepository brackets = mock(TaxBracketRepository.class);
        when(tariffs.findByParameterSetAndTariffType(parameterSet, TaxTariffType.INCOME_CANTONAL)).thenReturn(Optional.of(tariff));
        // The rows arrive out of threshold order; the returned TreeMap is ordered by its keys no
        // matter how the rows come.
        when(brackets.findByTariffOrderBySortOrderAscThresholdAmountAsc(tariff))
                .thenReturn(List.of(bracket("100000.00", "10.00"), bracket("0.00", "0.00")));
        // Only the tariff and bracket repositories are given; the other two arguments stay null.
        RegulatoryParameterDataService data = new RegulatoryParameterDataService(null, null, tariffs, brackets);

        TreeMap<BigDecimal, BigDecimal> curve = data.loadTaxCurve(parameterSet, TaxTariffType.INCOME_CANTONAL);
        // The same curve fills all four slots, so canton and federation apply equal rates. 5 % of
        // 50000 is 2500 each, 5000 in all. With 10000 of Pillar 3a, 4 % of 40000 is 1600 twice,
        // 3200. A multiplier of 120 turns the cantonal 2500 into 3000, giving 5500. 200000 at 10 %
        // gives 20000 twice.
        SwissRegulatoryParameters params = withCurves(new TaxCurveSet(curve, curve, curve, curve));

        // 0 % at 0 and 10 % at 100000: 50000 is taxed at 5 % by canton and by federation.
        assertThat(income("50000", null, false, null, params)).isEqualByComparingTo("5000.00");
        // Pillar 3a is deducted before the rate is looked up (40000 at 4 %).
        assertThat(income("50000", "10000", false, null, params)).isEqualByComparingTo("3200.00");
        // The cantonal multiplier scales the cantonal part only.
        assertThat(income("50000", null, false, "120", params)).isEqualByComparingTo("5500.00");
        // Splitting: a couple's 190000 takes the rate of 100000 (10 %).
        assertThat(income("190000", null, true, null, params)).isEqualByComparingTo("38000.00");
        // Above the last bracket the last rate stays.
        assertThat(income("200000", null, false, null, params)).isEqualByComparingTo("40000.00");
        // Wealth: 150000 less one exemption of 100000, at 5 %.
        assertThat(taxService.calculateWealthTaxFromIds(new BigDecimal("150000"), Set.of(1L), params))
                .isEqualByComparingTo("2500.00");

        // Re-stubbing replaces the earlier answer, so the same tariff now has an empty bracket
        // list and loading it must fail.
        when(brackets.findByTariffOrderBySortOrderAscThresholdAmountAsc(tariff)).thenReturn(List.of());
        assertThatThrownBy(() -> data.loadTaxCurve(parameterSet, TaxTariffType.INCOME_CANTONAL))
                .isInstanceOf(RegulatoryConfigurationException.class);
    }

    private BigDecimal income(String income, String pillar3a, boolean married, String multiplier,
                              SwissRegulatoryParameters params) {
        // A null Pillar 3a amount or multiplier is passed on as null, not as zero.
        return taxService.calculateIncomeTaxFromIds(new BigDecimal(income), pillar3a == null ? null : new BigDecimal(pillar3a),
                null, married, params, multiplier == null ? null : new BigDecimal(multiplier));
    }

    private static TaxBracket bracket(String threshold, String rate) {
        TaxBracket bracket = new TaxBracket();
        bracket.setThresholdAmount(new BigDecimal(threshold));
        bracket.setEffectiveRatePercent(new BigDecimal(rate));
        return bracket;
    }

    /** The baseline parameters with the given curves in place of the built-in ones. */
    private static SwissRegulatoryParameters withCurves(TaxCurveSet curves) throws Exception {
        // Copies every component of the baseline record through its accessor, keeping the
        // component types for the constructor lookup.
        SwissRegulatoryParameters baseline = SwissRegulatoryParameters.currentBaseline();
        RecordComponent[] components = SwissRegulatoryParameters.class.getRecordComponents();
        Object[] values = new Object[components.length];
        Class<?>[] types = new Class<?>[components.length];
        for (int index = 0; index < components.length; index++) {
            types[index] = components[index].getType();
            values[index] = components[index].getAccessor().invoke(baseline);
        }
        // Relies on the tax curves being the last record component; the curves always land in that
        // last slot.
        values[components.length - 1] = curves;
        // A record's canonical constructor takes the component types in declaration order, the
        // same order getRecordComponents returns.
        return SwissRegulatoryParameters.class.getDeclaredConstructor(types).newInstance(values);
    }
}
