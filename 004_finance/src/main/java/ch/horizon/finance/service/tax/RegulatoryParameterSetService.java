/*
 * Spring service that exposes RegulatoryParameterSet entities through the shared
 * BaseEntityService, typed on RegulatoryParameterSetSearch criteria, which reaches storage and
 * queries only through the two hooks overridden here. Lombok generates the constructor for the two
 * final fields, and the class-level @Transactional places the public methods of this class inside
 * Spring transactions.
 */
package ch.horizon.finance.service.tax;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.finance.domain.tax.RegulatoryParameterSetSearch;
import ch.horizon.finance.model.tax.RegulatoryParameterSet;
import ch.horizon.finance.repository.tax.RegulatoryParameterSetRepository;
import ch.horizon.finance.specification.tax.RegulatoryParameterSetSpecifications;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor
public class RegulatoryParameterSetService extends BaseEntityService<RegulatoryParameterSet, RegulatoryParameterSetSearch> {

    private final RegulatoryParameterSetRepository repository;
    private final RegulatoryParameterSetSpecifications specifications;

    /**
     * Returning the injected repository here is how the generic base finds where
     * RegulatoryParameterSet rows are stored; the specifications hook below supplies query
     * criteria in the same way.
     */
    @Override
    protected BaseRepository<RegulatoryParameterSet> getBaseRepository() {
        return repository;
    }

    @Override
    protected BaseSpecifications<RegulatoryParameterSet, RegulatoryParameterSetSearch> getBaseSpecifications() {
        return specifications;
    }
}
