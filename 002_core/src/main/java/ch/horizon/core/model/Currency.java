/*
 * Supported currencies, each with its default number of decimal places, two for all three.
 */
package ch.horizon.core.model;

public enum Currency {

    CHF(2),
    EUR(2),
    USD(2);

    private final int defaultScale;

    Currency(int defaultScale) {
        this.defaultScale = defaultScale;
    }

    public int getDefaultScale() {
        return this.defaultScale;
    }

}
