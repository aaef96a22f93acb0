/*
 * Lists the kinds of projection event, each carrying the message key used to display it; Lombok's
 * @Getter makes that key readable through getI18nKey().
 */
package ch.horizon.finance.model.projection;

import lombok.Getter;

@Getter
public enum ProjectionEventType {
    INCOME_EMPLOYMENT("projection.event.income.employment"),
    INCOME_PENSION("projection.event.income.pension"),
    EXPENSE_TAX("projection.event.expense.tax"),
    EXPENSE_TAX_WITHDRAWAL("projection.event.expense.tax-withdrawal"),
    EXPENSE_MORTGAGE_INTEREST("projection.event.expense.mortgage-interest"),
    EXPENSE_REAL_ESTATE_MAINTENANCE("projection.event.expense.re-maintenance"),
    EXPENSE_AMORTIZATION("projection.event.expense.amortization"),
    CONTRIBUTION_PILLAR_3A("projection.event.contribution.pillar-3a"),
    CONTRIBUTION_BVG("projection.event.contribution.bvg"),
    ASSET_GROWTH("projection.event.asset-growth");

    private final String i18nKey;

    /**
     * Every constant must supply a key, since this is the enum's only constructor.
     */
    ProjectionEventType(String i18nKey) {
        this.i18nKey = i18nKey;
    }
}
