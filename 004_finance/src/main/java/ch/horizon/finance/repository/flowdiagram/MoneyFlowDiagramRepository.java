package ch.horizon.finance.repository.flowdiagram;

/**
 * Repository interface for {@link MoneyFlowDiagram}.
 */
public interface MoneyFlowDiagramRepository extends MoneyFlowDiagramJpaRepository {
}
