package ch.horizon.finance.repository.flowdiagram;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.model.flowdiagram.MoneyFlowDiagram;

/**
 * JPA repository interface for {@link MoneyFlowDiagram}
 *
 * @see BaseRepository
 * @see MoneyFlowDiagramJpaRepositoryImpl
 */
public interface MoneyFlowDiagramJpaRepository extends BaseRepository<MoneyFlowDiagram> {
}
