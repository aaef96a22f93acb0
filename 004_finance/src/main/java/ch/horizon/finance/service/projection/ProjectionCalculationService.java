/*
 * Computes simulation results for a projection by passing each call to SimulationRunner, either
 * with an id or with a Projection object, optionally reporting progress through a listener.
 */
package ch.horizon.finance.service.projection;

import ch.horizon.finance.dto.simulation.SimulationResult;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.simulation.SimulationRunner;

import org.springframework.stereotype.Service;

@Service
public class ProjectionCalculationService
{
	private final SimulationRunner simulationRunner;

	public ProjectionCalculationService(SimulationRunner simulationRunner)
	{
		this.simulationRunner = simulationRunner;
	}

	public SimulationResult calculate(Long projectionId)
	{
		// The id-only form passes a null progress listener on to the runner.
		return calculate(projectionId, null);
	}

	public SimulationResult calculate(Long projectionId, SimulationRunner.SimulationProgressListener progressListener)
	{
		return simulationRunner.run(projectionId, progressListener);
	}

	public SimulationResult calculate(Projection projection, SimulationRunner.SimulationProgressListener progressListener)
	{
		return simulationRunner.run(projection, progressListener);
	}
}
