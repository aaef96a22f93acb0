/*
 * Chooses which portfolios a projection view shows: either all of them, or only those whose owner
 * list holds a persona with the same id as the given persona.
 */
package ch.horizon.ui.finance.view.projection;

import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.portfolio.Portfolio;

import java.util.List;
import java.util.Objects;

final class ProjectionPortfolioSelection {

    private ProjectionPortfolioSelection() {
    }

    static List<Portfolio> visible(List<Portfolio> portfolios, Persona persona, boolean showAll) {

        // A missing persona, or showAll, returns every portfolio as an unmodifiable copy.
        if(persona == null || showAll) {

            return List.copyOf(portfolios);

        }

        // An unsaved persona matches nothing; otherwise Objects.equals would match owners whose
        // ids are also null.
        if(persona.getId() == null) {

            return List.of();

        }

        // Keep only portfolios owned by the selected persona
        return portfolios.stream()
            .filter(portfolio -> portfolio.getPersonas() != null)
            .filter(portfolio -> portfolio.getPersonas().stream()
                .anyMatch(owner -> Objects.equals(owner.getId(), persona.getId())))
            .toList();

    }

}
