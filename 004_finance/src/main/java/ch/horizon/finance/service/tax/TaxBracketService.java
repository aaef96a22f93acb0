/*
 * Spring service that plugs the TaxBracket repository and specifications into the shared
 * BaseEntityService so TaxBracket entities can be handled with TaxBracketSearch criteria. Lombok
 * generates the constructor, and class-level @Transactional applies Spring transactions to the
 * public methods of this class.
 */
package ch.horizon.finance.service.tax;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.finance.domain.tax.TaxBracketSearch;
import ch.horizon.finance.model.tax.TaxBracket;
import ch.horizon.finance.repository.tax.TaxBracketRepository;
import ch.horizon.finance.specification.tax.TaxBracketSpecifications;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor
public class TaxBracketService extends BaseEntityService<TaxBracket, TaxBracketSearch> {

    private final TaxBracketRepository repository;
    private final TaxBracketSpecifications specifications;

    /**
     * The base class uses this repository for every TaxBracket access it performs.
     */
    @Override
    protected BaseRepository<TaxBracket> getBaseRepository() {
        return repository;
    }

    @Override
    protected BaseSpecifications<TaxBracket, TaxBracketSearch> getBaseSpecifications() {
        return specifications;
    }
}
