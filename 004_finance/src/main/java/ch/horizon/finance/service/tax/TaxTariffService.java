/*
 * Supplies the TaxTariff repository and search specifications to the generic BaseEntityService
 * through its two overridden hooks, so the base class's operations run on TaxTariff entities
 * filtered by TaxTariffSearch criteria; the class is a Spring service with class-level
 * transactions.
 */
package ch.horizon.finance.service.tax;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.finance.domain.tax.TaxTariffSearch;
import ch.horizon.finance.model.tax.TaxTariff;
import ch.horizon.finance.repository.tax.TaxTariffRepository;
import ch.horizon.finance.specification.tax.TaxTariffSpecifications;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor
public class TaxTariffService extends BaseEntityService<TaxTariff, TaxTariffSearch> {

    /**
     * Both fields are injected through the Lombok-generated constructor and returned unchanged by
     * the hooks below.
     */
    private final TaxTariffRepository repository;
    private final TaxTariffSpecifications specifications;

    @Override
    protected BaseRepository<TaxTariff> getBaseRepository() {
        return repository;
    }

    @Override
    protected BaseSpecifications<TaxTariff, TaxTariffSearch> getBaseSpecifications() {
        return specifications;
    }
}
