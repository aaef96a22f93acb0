/*
 * Repository bean for money flow diagrams that only binds the shared base query support to the
 * MoneyFlowDiagram entity.
 */
package ch.horizon.finance.repository.flowdiagram;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.flowdiagram.MoneyFlowDiagram;

import jakarta.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * JPA repository for {@link MoneyFlowDiagram}.
 *
 * @see BaseRepositoryJpaSpec
 */
@Repository
public class MoneyFlowDiagramJpaRepositoryImpl
        extends BaseRepositoryJpaSpec<MoneyFlowDiagram>
        implements MoneyFlowDiagramJpaRepository {

    /**
     * Spring injects the EntityManager through this single constructor, and the constructor hands
     * it, with the entity class, to the base class.
     */
    public MoneyFlowDiagramJpaRepositoryImpl(EntityManager entityManager) {
        super(MoneyFlowDiagram.class, entityManager);
    }
}
