/*
 * Compares a baseline projection with a proposal projection by handing both to
 * ProjectionComparisonAnalyzer and returning only the ComparisonResult part of its analysis.
 */
package ch.horizon.finance.service.projection;

import ch.horizon.finance.dto.consulting.ComparisonAnalysis;
import ch.horizon.finance.dto.simulation.ComparisonResult;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.consulting.ProjectionComparisonAnalyzer;

import org.springframework.stereotype.Service;

@Service
public class ComparisonService
{
	private final ProjectionComparisonAnalyzer projectionComparisonAnalyzer;

	public ComparisonService(ProjectionComparisonAnalyzer projectionComparisonAnalyzer)
	{
		this.projectionComparisonAnalyzer = projectionComparisonAnalyzer;
	}

	public ComparisonResult compare(Projection baselineProjection, Projection proposalProjection)
	{
		if (baselineProjection == null || proposalProjection == null)
		{
			return null;
		}
		ComparisonAnalysis analysis = projectionComparisonAnalyzer.analyze(baselineProjection, proposalProjection);
		// Null is returned when either projection is null or the analyzer returns no analysis, so
		// callers must handle a null result.
		return analysis == null ? null : analysis.comparisonResult();
	}
}
