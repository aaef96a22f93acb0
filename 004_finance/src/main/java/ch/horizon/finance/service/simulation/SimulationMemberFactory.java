/*
 * Builds the template members for a Projection: one per usable portfolio link, then one per real
 * estate with a non-zero mortgage. Each config comes from EffectiveParameterResolver for the given
 * scenario. The result is a fresh mutable list, which SimulationInputFactory edits in place, and a
 * null projection or scenario yields an empty list.
 */
package ch.horizon.finance.service.simulation;

import ch.horizon.finance.dto.simulation.SimulatedPersona;
import ch.horizon.finance.dto.simulation.SimulatedPortfolioConfig;
import ch.horizon.finance.dto.simulation.SimulatedTargetPortfolio;
import ch.horizon.finance.dto.simulation.SimulationMember;
import ch.horizon.finance.dto.simulation.SimulationMemberConfig;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.service.strategy.EffectiveParameterResolver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Factory responsible for building the simulation template members of a persistent Projection.
 */
@Service
public class SimulationMemberFactory {

    private final EffectiveParameterResolver parameterResolver;

    public SimulationMemberFactory(EffectiveParameterResolver parameterResolver) {
        this.parameterResolver = parameterResolver;
    }

    /**
     * Creates the initial simulation template members for regular portfolios and real estate mortgages.
     */
    public List<SimulationMember> createMembers(Projection projection, Scenario scenario) {
        List<SimulationMember> members = new ArrayList<>();

        // Returns the empty mutable list, not an exception, so callers always get a list.
        if (projection == null || scenario == null) {
            return members;
        }

        // 1. Regular Portfolios
        if (projection.getMembers() != null) {
            for (ProjectionPortfolio projectionPortfolio : projection.getMembers()) {
                // Links without a portfolio are skipped silently, while a portfolio without a
                // currency stops the whole build.
                if (projectionPortfolio == null || projectionPortfolio.getPortfolio() == null) continue;

                if (projectionPortfolio.getPortfolio().getCurrency() == null) {
                    throw new IllegalStateException("Portfolio currency is required for simulation");
                }

                SimulatedPortfolioConfig config = parameterResolver.resolveConfig(projectionPortfolio, scenario);
                // The starting balance comes from the projection, not from the portfolio alone.
                BigDecimal initialBalance = projection.resolveInitialBalance(projectionPortfolio);

                // This persona snapshot uses the persona's label and target retirement age and has
                // an empty tax timeline. SimulationInputFactory builds its own persona list
                // separately.
                SimulatedPersona persona = projectionPortfolio.getPersona() != null ?
                    new SimulatedPersona(
                        projectionPortfolio.getPersona().getId(),
                        projectionPortfolio.getPersona().getLabel(),
                        projectionPortfolio.getPersona().getBirthDate(),
                        projectionPortfolio.getPersona().getTargetRetirementAge(),
                        projectionPortfolio.getPersona().getGender(),
                        projectionPortfolio.getPersona().getCivilStatus(),
                        projectionPortfolio.getPersona().getTaxMultiplier(),
                        Collections.emptyList()
                    ) : null;

                // The target portfolio is identified by the link id, not the portfolio's id.
                SimulatedTargetPortfolio targetPortfolio = new SimulatedTargetPortfolio(
                    projectionPortfolio.getId(),
                    projectionPortfolio.getPortfolio().getName(),
                    projectionPortfolio.getPortfolio().getTaxClassification(),
                    projectionPortfolio.getPortfolio().getCurrency(),
                    persona != null ? persona.id() : null
                );

                // The member id is the ProjectionPortfolio id, which SimulationInputFactory later
                // uses to find the matching link.
                SimulationMemberConfig memberConfig = new SimulationMemberConfig(
                    projectionPortfolio.getId(),
                    projectionPortfolio.getPortfolio().getName(),
                    targetPortfolio,
                    persona,
                    config
                );
                members.add(new SimulationMember(memberConfig, initialBalance));
            }
        }

        // 2. Real Estate Mortgages
        if (projection.getRealEstates() != null) {
            for (ProjectionRealEstate pre : projection.getRealEstates()) {
                // Only properties with a non-null, non-zero mortgage get a member.
                if (pre.getRealEstate() != null && pre.getRealEstate().getMortgageAmount() != null &&
                    pre.getRealEstate().getMortgageAmount().signum() != 0) {

                    SimulatedPortfolioConfig config = parameterResolver.resolveMortgageConfig(pre, scenario);
                    // Negated so the mortgage is debt. Example: a mortgage of 500000 starts at
                    // -500000, and a negative amount would start positive.
                    BigDecimal initialBalance = pre.getRealEstate().getMortgageAmount().negate();

                    // The member id is the ProjectionRealEstate id. The label is the property name
                    // plus " (Hypothek)", with no target portfolio and no persona.
                    SimulationMemberConfig memberConfig = new SimulationMemberConfig(
                        pre.getId(),
                        pre.getRealEstate().getName() + " (Hypothek)",
                        null,
                        null,
                        config
                    );
                    members.add(new SimulationMember(memberConfig, initialBalance));
                }
            }
        }

        // Portfolio members always come before mortgage members.
        return members;
    }
}
