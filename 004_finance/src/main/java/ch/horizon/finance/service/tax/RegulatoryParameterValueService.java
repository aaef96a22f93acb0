/*
 * Spring service for RegulatoryParameterValue entities that adds no logic of its own: it hands the
 * shared BaseEntityService a repository and a specifications bean through two overrides, and the
 * base works with RegulatoryParameterValueSearch criteria. Lombok builds the constructor from the
 * final fields, and @Transactional on the class wraps the public methods of this class in Spring
 * transactions.
 */
package ch.horizon.finance.service.tax;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.finance.domain.tax.RegulatoryParameterValueSearch;
import ch.horizon.finance.model.tax.RegulatoryParameterValue;
import ch.horizon.finance.repository.tax.RegulatoryParameterValueRepository;
import ch.horizon.finance.specification.tax.RegulatoryParameterValueSpecifications;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor
public class RegulatoryParameterValueService extends BaseEntityService<RegulatoryParameterValue, RegulatoryParameterValueSearch> {

    private final RegulatoryParameterValueRepository repository;
    private final RegulatoryParameterValueSpecifications specifications;

    /**
     * The generic base reaches RegulatoryParameterValue storage only through this accessor, and it
     * reaches search criteria only through the specifications accessor below.
     */
    @Override
    protected BaseRepository<RegulatoryParameterValue> getBaseRepository() {
        return repository;
    }

    @Override
    protected BaseSpecifications<RegulatoryParameterValue, RegulatoryParameterValueSearch> getBaseSpecifications() {
        return specifications;
    }
}
