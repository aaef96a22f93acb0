package ch.horizon.finance.repository.portfolio;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.portfolio.AssetAllocationEntry;

import jakarta.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * The AssetAllocationEntryJpaRepositoryImpl class is an implementation of the
 * {@link AssetAllocationEntryJpaRepository} interface. It extends the
 * {@link BaseRepositoryJpaSpec} to provide a specific JPA-based repository
 * implementation for managing {@link AssetAllocationEntry} entities.
 *
 */
@Repository
public class AssetAllocationEntryJpaRepositoryImpl extends BaseRepositoryJpaSpec<AssetAllocationEntry> implements AssetAllocationEntryJpaRepository {

    /**
     * Binds the inherited repository operations to the AssetAllocationEntry entity class and the
     * injected entity manager. No queries of its own are added here.
     */
    public AssetAllocationEntryJpaRepositoryImpl(EntityManager em) {
        super(AssetAllocationEntry.class, em);
    }
}
