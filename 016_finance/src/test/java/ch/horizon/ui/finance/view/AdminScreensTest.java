/*
 * Walks an administrator through four regulatory admin screens, each starting empty and ending
 * with one saved row. The order matters: the value and the tariff pick the parameter set saved
 * first, and the bracket picks the tariff. If the steps are reordered, findAll().getFirst() finds
 * no element and throws.
 */
package ch.horizon.ui.finance.view;

import ch.horizon.finance.model.tax.TaxTariffType;
import ch.horizon.finance.repository.tax.RegulatoryParameterSetRepository;
import ch.horizon.finance.repository.tax.TaxTariffRepository;
import ch.horizon.ui.finance.FinanceScreenTest;
import ch.horizon.ui.finance.view.tax.RegulatoryParameterSetAdminView;
import ch.horizon.ui.finance.view.tax.RegulatoryParameterValueAdminView;
import ch.horizon.ui.finance.view.tax.TaxBracketAdminView;
import ch.horizon.ui.finance.view.tax.TaxTariffAdminView;
import ch.horizon.user.model.Role;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The regulatory tables of the administration, opened in turn by an administrator with the
 * feature: a parameter set, one of its values, a tariff of it and a bracket of that tariff.
 */
class AdminScreensTest extends FinanceScreenTest {

    @Autowired
    RegulatoryParameterSetRepository parameterSets;
    @Autowired
    TaxTariffRepository tariffs;

    @Test
    void regulatoryTablesAreListedAndSaved() {
        // Role.ADMIN is added to Role.USER, and the feature goes to the new user's fresh tenant.
        signIn(Role.ADMIN, "FINANCE_REGULATORY");
        // Zero rows, because the tenant was just created.
        open(RegulatoryParameterSetAdminView.class, 0);
        fill("jurisdictionCode", "ZH");
        fill("year", 2026);
        fill("name", "Zurich 2026");
        fill("validFrom", LocalDate.of(2026, 1, 1));
        saveAndExpect(1);

        open(RegulatoryParameterValueAdminView.class, 0);
        // The repository holds exactly one set at this point, so getFirst picks the one saved
        // above.
        fill("parameterSet", parameterSets.findAll().getFirst());
        fill("parameterKey", "pillar3a.max");
        fill("parameterValue", new BigDecimal("7258"));
        saveAndExpect(1);

        open(TaxTariffAdminView.class, 0);
        fill("parameterSet", parameterSets.findAll().getFirst());
        fill("tariffType", TaxTariffType.INCOME_CANTONAL);
        fill("jurisdictionCode", "ZH");
        fill("name", "Income ZH");
        saveAndExpect(1);

        open(TaxBracketAdminView.class, 0);
        // The tariff saved in the previous step is the only one, so it becomes the bracket's
        // parent.
        fill("tariff", tariffs.findAll().getFirst());
        fill("sortOrder", 1);
        fill("thresholdAmount", BigDecimal.ZERO);
        fill("effectiveRatePercent", new BigDecimal("2.5"));
        saveAndExpect(1);
    }
}
