/*
 * Holds a portfolio choice as a required id and display label. Equality and hashing use only the
 * id, so two options that differ only in label are equal.
 */
package ch.horizon.ui.finance.view.flowdiagram;

import java.util.Objects;

record MoneyFlowPortfolioOption(Long id, String label) {
    MoneyFlowPortfolioOption {
        Objects.requireNonNull(id);
        Objects.requireNonNull(label);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof MoneyFlowPortfolioOption option && id.equals(option.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
