/*
 * Serializable immutable record pairing an id with a label.
 */
package ch.horizon.finance.dto.portfolio;

import java.io.Serializable;

public record PortfolioPersonOption(Long id, String label) implements Serializable {
}
