/*
 * Manages portfolio transactions for the current tenant on top of the generic audited entity
 * service, which it supplies with the transaction repository and specifications. Every save path
 * first calls DemoAccess.checkWriteAllowed and then goes through
 * saveTransaction(PortfolioTransaction). That method runs validateTransaction and the inherited
 * save inside an observations.observe callback tagged TRANSACTION_SAVED. Validation re-resolves
 * the portfolio through PortfolioReferenceService and checks date, amount and type, so the two
 * builder methods and the overridden saveEntity all get the same rules. Read methods either build
 * a PortfolioTransactionSearch or pass the tenant id straight to the repository.
 */
package ch.horizon.finance.service.portfolio;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.portfolio.PortfolioTransactionSearch;
import ch.horizon.finance.dto.portfolio.PortfolioCashflowDTO;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioTransaction;
import ch.horizon.finance.model.portfolio.TransactionType;
import ch.horizon.finance.repository.portfolio.PortfolioTransactionRepository;
import ch.horizon.finance.specification.portfolio.PortfolioTransactionSpecifications;
import ch.horizon.user.model.User;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PortfolioTransactionService
		extends BaseEntityAuditSecurityService<User, PortfolioTransaction, PortfolioTransactionSearch>
{
	private final PortfolioTransactionRepository portfolioTransactionRepository;

	private final PortfolioTransactionSpecifications portfolioTransactionSpecifications;

	/**
	 * Injected so that the future-date check in validateTransaction reads "today" from this Clock
	 * rather than from the system clock.
	 */
	private final Clock clock;

	private final PortfolioReferenceService portfolioReferenceService;

	private final PortfolioCustomerObservationService observations;

	public PortfolioTransactionService(
		PortfolioTransactionRepository portfolioTransactionRepository,
		PortfolioTransactionSpecifications portfolioTransactionSpecifications,
		TenantProvider tenantProvider,
		Clock clock,
		PortfolioReferenceService portfolioReferenceService,
		PortfolioCustomerObservationService observations)
	{
		super(tenantProvider);
		this.portfolioTransactionRepository = portfolioTransactionRepository;
		this.portfolioTransactionSpecifications = portfolioTransactionSpecifications;
		this.clock = clock;
		this.portfolioReferenceService = portfolioReferenceService;
		this.observations = observations;
	}

	@Override
	protected BaseRepository<PortfolioTransaction> getBaseRepository()
	{
		return portfolioTransactionRepository;
	}

	@Override
	protected BaseSpecifications<PortfolioTransaction, PortfolioTransactionSearch> getBaseSpecifications()
	{
		return portfolioTransactionSpecifications;
	}

	@Transactional(readOnly = true)
	public List<PortfolioCashflowDTO> findNetCashflowsForPortfolios(Collection<Long> portfolioIds, LocalDate fromDate)
	{
		// With no current tenant this throws IllegalStateException instead of running the query
		// without one; the tenant id goes to the repository together with the ids and the start
		// date.
		Long tenantId = getCurrentTenantId().orElseThrow(() -> new IllegalStateException("No tenant context"));
		return portfolioTransactionRepository.findNetCashflowsForPortfolios(portfolioIds, tenantId, fromDate);
	}

	@Transactional(readOnly = true)
	public boolean hasTransactions(Long portfolioId)
	{
		// A null id returns false at once, without a count query.
		if (portfolioId == null)
		{
			return false;
		}
		PortfolioTransactionSearch search = new PortfolioTransactionSearch();
		search.setPortfolioId(portfolioId);
		return countEntity(search) > 0;
	}

	@Transactional
	public int deleteForPortfolio(Long portfolioId)
	{
		DemoAccess.checkWriteAllowed();
		// The portfolio is resolved before the tenant id is read, and the resolved portfolio's id,
		// not the raw argument, is used in the delete; the returned int is whatever the repository
		// delete reports.
		Portfolio portfolio = portfolioReferenceService.requireCurrentTenantPortfolio(portfolioId);
		Long tenantId = getCurrentTenantId().orElseThrow(() -> new IllegalStateException("No tenant context"));
		return portfolioTransactionRepository.deleteByTenantIdAndPortfolioId(tenantId, portfolio.getId());
	}

	@Override
	@Transactional
	public void saveEntity(PortfolioTransaction transaction)
	{
		DemoAccess.checkWriteAllowed();
		// Delegates to saveTransaction, which calls super.saveEntity; calling this.saveEntity
		// there instead would recurse back into this override.
		saveTransaction(transaction);
	}

	@Transactional
	public void saveTransaction(PortfolioTransaction transaction)
	{
		DemoAccess.checkWriteAllowed();
		// Validation runs first inside the callback, so an invalid transaction throws before
		// super.saveEntity is reached.
		observations.observe(PortfolioCustomerObservationService.Event.TRANSACTION_SAVED, () -> {
			validateTransaction(transaction);
			super.saveEntity(transaction);
		});
	}

	@Transactional(readOnly = true)
	public List<PortfolioTransaction> findTransactionsForPortfolios(Collection<Long> portfolioIds, LocalDate fromDate,
		LocalDate toDate)
	{
		// A null or empty id collection returns an immutable empty list without building a query.
		if (portfolioIds == null || portfolioIds.isEmpty())
		{
			return List.of();
		}
		PortfolioTransactionSearch search = new PortfolioTransactionSearch();
		search.setPortfolioIds(portfolioIds);
		search.setDateFrom(fromDate);
		search.setDateTo(toDate);
		// Results are sorted by transactionDate in ascending order; null date bounds are put into
		// the search unchanged.
		return findAllEntities(search, Sort.by(Sort.Direction.ASC, "transactionDate"));
	}

	@Transactional
	public PortfolioTransaction recordTransaction(Long portfolioId, LocalDate transactionDate, BigDecimal amount,
		TransactionType type)
	{
		DemoAccess.checkWriteAllowed();
		PortfolioTransaction transaction = new PortfolioTransaction();
		// The portfolio is resolved here and again in validateTransaction; the same instance that
		// was passed to the save is returned.
		transaction.setPortfolio(portfolioReferenceService.requireCurrentTenantPortfolio(portfolioId));
		transaction.setTransactionDate(transactionDate);
		transaction.setAmount(amount);
		transaction.setType(type);
		saveTransaction(transaction);
		return transaction;
	}

	@Transactional
	public PortfolioTransaction saveTransaction(Long transactionId, Long portfolioId, Integer expectedVersion,
		LocalDate transactionDate, BigDecimal amount, TransactionType type)
	{
		DemoAccess.checkWriteAllowed();
		Portfolio portfolio = portfolioReferenceService.requireCurrentTenantPortfolio(portfolioId);
		PortfolioTransaction transaction;
		// A null transactionId creates a new transaction with no version check; otherwise the
		// existing row is loaded by id.
		if (transactionId == null)
		{
			transaction = new PortfolioTransaction();
		} else
		{
			PortfolioTransactionSearch search = new PortfolioTransactionSearch();
			search.setId(transactionId);
			transaction = findOneBy(search)
				.orElseThrow(() -> new IllegalArgumentException("Portfolio transaction was not found"));
			// An existing transaction must already belong to the requested portfolio, so a
			// transaction cannot be moved to another portfolio through this method, even though
			// the portfolio is set again below.
			if (transaction.getPortfolio() == null || !portfolioId.equals(transaction.getPortfolio().getId()))
			{
				throw new IllegalArgumentException("Portfolio transaction does not belong to portfolio");
			}
			// The caller must send the version it last read. A missing version counts as a
			// conflict, and so does a stale one, e.g. expected 3 while the row is already at 4
			// after another edit.
			if (expectedVersion == null || transaction.getVersion() != expectedVersion)
			{
				throw new ObjectOptimisticLockingFailureException(PortfolioTransaction.class, transactionId);
			}
		}
		// Fields are overwritten only after every check has passed; saveTransaction then validates
		// the new values.
		transaction.setPortfolio(portfolio);
		transaction.setTransactionDate(transactionDate);
		transaction.setAmount(amount);
		transaction.setType(type);
		saveTransaction(transaction);
		return transaction;
	}

	private void validateTransaction(PortfolioTransaction transaction)
	{
		// The portfolio and its id must be present before the lookup; the loaded portfolio then
		// replaces the reference the caller supplied.
		if (transaction == null || transaction.getPortfolio() == null || transaction.getPortfolio().getId() == null)
		{
			throw new IllegalArgumentException("Portfolio is required");
		}
		Portfolio portfolio = portfolioReferenceService.requireCurrentTenantPortfolio(transaction.getPortfolio().getId());
		transaction.setPortfolio(portfolio);
		// A date equal to today by the injected clock passes; tomorrow or a null date fails.
		if (transaction.getTransactionDate() == null || transaction.getTransactionDate().isAfter(LocalDate.now(clock)))
		{
			throw new IllegalArgumentException("Transaction date must not be in the future");
		}
		BigDecimal amount = transaction.getAmount();
		// Scale counts the digits of the representation, not of the value: 10.5 and 10.50 pass,
		// 10.505 fails, and 10.500 also fails because its scale is 3. Zero and negative amounts
		// fail as well.
		if (amount == null || amount.signum() <= 0 || amount.scale() > 2)
		{
			throw new IllegalArgumentException("Amount must be positive with at most two decimal places");
		}
		if (transaction.getType() == null)
		{
			throw new IllegalArgumentException("Transaction type is required");
		}
	}
}
