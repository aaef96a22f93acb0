/*
 * Stores, lists, loads, imports and exports money-flow diagrams scoped to the current tenant, each
 * holding a JSON document of stations (optionally linked to portfolios) and connections. Every
 * lookup adds a tenant filter through owned or requireOwned. Updates and deletes compare the
 * caller's expected version before touching a row. Load, save and export replace linked station
 * labels with the current portfolio label. A station whose portfolio search returns nothing is
 * reported in missingStationIds on load, and on save it keeps its stored label only when its link
 * is unchanged. validate bounds titles, stations, connections and serialized size.
 */
package ch.horizon.finance.service.flowdiagram;

import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.flowdiagram.MoneyFlowDiagramSearch;
import ch.horizon.finance.domain.portfolio.PortfolioSearch;
import ch.horizon.finance.model.flowdiagram.MoneyFlowDiagram;
import ch.horizon.finance.model.flowdiagram.MoneyFlowDocument;
import ch.horizon.finance.model.flowdiagram.MoneyFlowDocumentConverter;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.repository.flowdiagram.MoneyFlowDiagramRepository;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.finance.specification.flowdiagram.MoneyFlowDiagramSpecifications;

import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.criteria.Path;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MoneyFlowDiagramService {

	/**
	 * Result of load, save and prepareImport; an import not yet saved has a null id and version 0,
	 * and missingStationIds lists station ids whose linked portfolio was not returned on load.
	 */
	public record Diagram(Long id, int version, String title,
			MoneyFlowDocument document, Set<String> missingStationIds) {
	}

	public record Summary(Long id, int version, String title,
			LocalDateTime createdDate,
			LocalDateTime modifiedDate) {

		/**
		 * Leaves both dates null; passed to listAfter, a null modifiedDate limits the next page to
		 * rows with no modifiedDate and a smaller id.
		 */
		public Summary(Long id, int version, String title) {
			this(id, version, title, null, null);
		}
	}

	/**
	 * Enforced by validate and draftFromPortfolios, and also used as the portfolio page size, so
	 * every linked id of a document that passed validate fits in one fetched page.
	 */
	private static final int MAX_STATIONS = 40;
	private static final int MAX_CONNECTIONS = 80;
	/**
	 * Measured in characters of the converter's serialized document, not bytes.
	 */
	private static final int MAX_JSON_LENGTH = 32_000;

	private final MoneyFlowDiagramRepository repository;
	private final MoneyFlowDiagramSpecifications specifications;
	private final PortfolioService portfolioService;
	private final TenantProvider tenantProvider;

	public MoneyFlowDiagramService(MoneyFlowDiagramRepository repository,
			MoneyFlowDiagramSpecifications specifications,
			PortfolioService portfolioService,
			TenantProvider tenantProvider) {
		this.repository = repository;
		this.specifications = specifications;
		this.portfolioService = portfolioService;
		this.tenantProvider = tenantProvider;
	}

	@Transactional(readOnly = true)
	public MoneyFlowDocument draftFromPortfolios(List<Long> portfolioIds) {
		// Called only to fail early with IllegalStateException when no tenant context is set.
		currentTenant();
		if (portfolioIds == null || portfolioIds.isEmpty()
				|| portfolioIds.size() > MAX_STATIONS
				|| portfolioIds.stream().anyMatch(id -> id == null || id <= 0)) {
			throw new IllegalArgumentException("Select valid portfolios");
		}
		// The set keeps request order and collapses duplicates, so [3, 5, 3] gives size 2 against
		// 3 and is rejected.
		Set<Long> unique = new LinkedHashSet<>(portfolioIds);
		if (unique.size() != portfolioIds.size()) {
			throw new IllegalArgumentException("Select each portfolio once");
		}
		PortfolioSearch search = new PortfolioSearch();
		search.setPortfolioIds(unique);
		Map<Long, Portfolio> available = new HashMap<>();
		portfolioService.findAllEntities(search, PageRequest.of(0, MAX_STATIONS))
				.forEach(portfolio -> available.put(portfolio.getId(), portfolio));
		// Any requested id the portfolio search did not return fails the whole request.
		if (!available.keySet().containsAll(unique)) {
			throw new IllegalArgumentException("Portfolio not found");
		}
		List<MoneyFlowDocument.Station> stations = unique.stream()
				.map(id -> new MoneyFlowDocument.Station(UUID.randomUUID().toString(), id,
						available.get(id).getLabel()))
				.toList();
		return new MoneyFlowDocument(MoneyFlowDocument.CURRENT_SCHEMA_VERSION, stations, List.of());
	}

	@Transactional(readOnly = true)
	public Page<Summary> list(Pageable pageable) {
		// The page size is capped at 50 and the caller's sort is replaced, so the order matches
		// the cursor condition in listAfter.
		Pageable bounded = PageRequest.of(pageable.getPageNumber(),
				Math.min(pageable.getPageSize(), 50),
				Sort.by(Sort.Direction.DESC, "modifiedDate", "id"));
		Specification<MoneyFlowDiagram> specification = specifications
				.findByCriteria(new MoneyFlowDiagramSearch());
		return listPage(owned(specification), bounded);
	}

	@Transactional(readOnly = true)
	public Page<Summary> listAfter(Summary after, int pageSize) {
		Objects.requireNonNull(after, "List cursor must not be null");
		if (after.id() == null || after.id() <= 0 || pageSize <= 0) {
			throw new IllegalArgumentException("Invalid list cursor or page size");
		}
		// Keyset paging: rows that follow the cursor in (modifiedDate desc, id desc) order
		Specification<MoneyFlowDiagram> cursor = (root, query, builder) -> {
			Path<LocalDateTime> modified = root.get("modifiedDate");
			Path<Long> id = root.get("id");
			// A cursor without a date admits only undated rows with a smaller id.
			if (after.modifiedDate() == null) {
				return builder.and(builder.isNull(modified),
						builder.lessThan(id, after.id()));
			}
			// With cursor (10:00, id 7), rows (09:00, 12), (undated, 3) and (10:00, 5) follow it,
			// but (10:00, 9) does not.
			return builder.or(builder.lessThan(modified, after.modifiedDate()),
					builder.isNull(modified),
					builder.and(builder.equal(modified, after.modifiedDate()),
							builder.lessThan(id, after.id())));
		};
		Specification<MoneyFlowDiagram> specification = owned(specifications
				.findByCriteria(new MoneyFlowDiagramSearch())).and(cursor);
		// Always page 0, because the cursor condition does the skipping.
		return listPage(specification, PageRequest.of(0, Math.min(pageSize, 50),
				Sort.by(Sort.Direction.DESC, "modifiedDate", "id")));
	}

	private Page<Summary> listPage(Specification<MoneyFlowDiagram> specification, Pageable pageable) {
		return repository.findAllPageBy(specification, pageable)
				.map(entity -> new Summary(entity.getId(), entity.getVersion(), entity.getTitle(),
						entity.getCreatedDate(), entity.getModifiedDate()));
	}

	@Transactional(readOnly = true)
	public Diagram load(Long id) {
		MoneyFlowDiagram entity = requireOwned(id);
		Map<Long, Portfolio> portfolios = portfolios(entity.getDocument());
		Set<String> missing = new HashSet<>();
		List<MoneyFlowDocument.Station> stations = entity.getDocument().stations().stream()
				.map(station -> {
					// Unlinked stations are returned exactly as stored.
					if (station.portfolioId() == null) {
						return station;
					}
					Portfolio portfolio = portfolios.get(station.portfolioId());
					// The stored label stays and the station id is reported as missing.
					if (portfolio == null) {
						missing.add(station.id());
						return station;
					}
					return new MoneyFlowDocument.Station(station.id(),
							station.portfolioId(), portfolio.getLabel(), station.area(),
							station.symbol(), station.description());
				}).toList();
		// Set.copyOf returns an unmodifiable set for the caller.
		return new Diagram(entity.getId(), entity.getVersion(), entity.getTitle(),
				new MoneyFlowDocument(MoneyFlowDocument.CURRENT_SCHEMA_VERSION, stations,
						entity.getDocument().connections(), entity.getDocument().exchange()),
				Set.copyOf(missing));
	}

	@Transactional
	public Diagram save(Long id, Integer expectedVersion, String title,
			MoneyFlowDocument document) {
		DemoAccess.checkWriteAllowed();
		// Runs before normalization because the trim calls below would throw on null label, area,
		// symbol or description, which validate rejects first.
		validate(title, document);
		MoneyFlowDiagram entity = id == null ? new MoneyFlowDiagram() : requireOwned(id);
		if (id != null && (expectedVersion == null || entity.getVersion() != expectedVersion)) {
			throw new ObjectOptimisticLockingFailureException(MoneyFlowDiagram.class, id);
		}
		Map<Long, Portfolio> portfolios = portfolios(document);
		Map<String, MoneyFlowDocument.Station> previous = new HashMap<>();
		// Filled only for updates, so a new diagram linking a portfolio the search does not return
		// is always rejected.
		if (id != null) {
			entity.getDocument().stations().forEach(station -> previous.put(station.id(), station));
		}
		List<MoneyFlowDocument.Station> normalized = document.stations().stream()
				.map(station -> {
					if (station.portfolioId() == null) {
						return new MoneyFlowDocument.Station(station.id(), null,
								station.label().trim(), station.area().trim(),
								station.symbol().trim(), station.description().trim());
					}
					Portfolio portfolio = portfolios.get(station.portfolioId());
					if (portfolio != null) {
						return new MoneyFlowDocument.Station(station.id(),
								station.portfolioId(), portfolio.getLabel(), station.area().trim(),
								station.symbol().trim(), station.description().trim());
					}
					// Portfolio no longer visible: keep the previously stored link and label
					MoneyFlowDocument.Station old = previous.get(station.id());
					// Stored station s1 linked to 12 with label X keeps X when 12 is not returned;
					// resubmitting s1 linked to 13 throws.
					if (old != null && station.portfolioId().equals(old.portfolioId())) {
						return new MoneyFlowDocument.Station(old.id(),
								old.portfolioId(), old.label(), station.area().trim(),
								station.symbol().trim(), station.description().trim());
					}
					throw new IllegalArgumentException("Portfolio not found");
				}).toList();
		MoneyFlowDocument normalizedDocument = new MoneyFlowDocument(
				MoneyFlowDocument.CURRENT_SCHEMA_VERSION,
				normalized, List.copyOf(document.connections()), document.exchange());
		// Checked again because substituted portfolio labels can exceed the label limit or grow
		// the serialized document.
		validate(title, normalizedDocument);
		// The tenant is written on every save, updates included.
		entity.setTenantId(currentTenant());
		entity.setTitle(title.trim());
		entity.setDocument(normalizedDocument);
		// Flushing makes the write happen inside this call; load then rereads the row through the
		// tenant filter and refreshes labels.
		MoneyFlowDiagram saved = repository.saveAndFlush(entity);
		return load(saved.getId());
	}

	@Transactional
	public void delete(Long id, int expectedVersion) {
		DemoAccess.checkWriteAllowed();
		MoneyFlowDiagram entity = requireOwned(id);
		if (entity.getVersion() != expectedVersion) {
			throw new ObjectOptimisticLockingFailureException(MoneyFlowDiagram.class, id);
		}
		repository.delete(entity);
		// Flushing makes the delete happen inside this call rather than at commit.
		repository.flush();
	}

	/**
	 * A null id, an unknown id and another tenant's diagram all give the same
	 * EntityNotFoundException.
	 */
	private MoneyFlowDiagram requireOwned(Long id) {
		if (id == null) {
			throw new EntityNotFoundException("Diagram not found");
		}
		MoneyFlowDiagramSearch search = new MoneyFlowDiagramSearch();
		search.setId(id);
		MoneyFlowDiagram entity = repository.findOneBy(owned(specifications.findByCriteria(search)))
				.orElseThrow(() -> new EntityNotFoundException("Diagram not found"));
		// Rows with no document or another schema version fail load, save and delete with
		// IllegalStateException.
		if (entity.getDocument() == null
				|| entity.getDocument().schemaVersion() != MoneyFlowDocument.CURRENT_SCHEMA_VERSION) {
			throw new IllegalStateException("Unsupported diagram document version");
		}
		return entity;
	}

	/**
	 * The tenant id is read once when the specification is built, not per query.
	 */
	private Specification<MoneyFlowDiagram> owned(Specification<MoneyFlowDiagram> specification) {
		Long tenantId = currentTenant();
		return specification.and((root, query, builder) -> builder.equal(root.get("tenantId"), tenantId));
	}

	private Long currentTenant() {
		return tenantProvider.getCurrentTenantId()
				.orElseThrow(() -> new IllegalStateException("Tenant context required"));
	}

	/**
	 * Collects distinct non-null portfolio ids and returns an empty map without querying when
	 * there are none; the map holds only portfolios the search returned.
	 */
	private Map<Long, Portfolio> portfolios(MoneyFlowDocument document) {
		Set<Long> ids = new HashSet<>();
		document.stations().stream().map(MoneyFlowDocument.Station::portfolioId)
				.filter(Objects::nonNull).forEach(ids::add);
		if (ids.isEmpty()) {
			return Map.of();
		}
		PortfolioSearch search = new PortfolioSearch();
		search.setPortfolioIds(ids);
		Map<Long, Portfolio> result = new HashMap<>();
		portfolioService.findAllEntities(search, PageRequest.of(0, MAX_STATIONS))
				.forEach(portfolio -> result.put(portfolio.getId(), portfolio));
		return result;
	}

	/**
	 * Parses and validates the file but touches neither the repository nor portfolios; links are
	 * resolved only when the result is saved.
	 */
	public Diagram prepareImport(byte[] json) {
		currentTenant();
		FindiagramJsonCodec.Imported imported = new FindiagramJsonCodec().read(json);
		validate(imported.title(), imported.document());
		return new Diagram(null, 0, imported.title(), imported.document(), Set.of());
	}

	@Transactional(readOnly = true)
	public byte[] exportJson(String title, MoneyFlowDocument document, String defaultArea) {
		currentTenant();
		validate(title, document);
		Map<Long, Portfolio> linked = portfolios(document);
		List<MoneyFlowDocument.Station> currentLabels = document.stations().stream()
				.map(station -> {
					Portfolio portfolio = station.portfolioId() == null ? null : linked.get(station.portfolioId());
					return portfolio == null ? station : new MoneyFlowDocument.Station(
							station.id(), station.portfolioId(), portfolio.getLabel(), station.area(),
							station.symbol(), station.description());
				}).toList();
		MoneyFlowDocument snapshot = new MoneyFlowDocument(document.schemaVersion(),
				currentLabels, document.connections(), document.exchange());
		validate(title, snapshot);
		return new FindiagramJsonCodec().write(title, snapshot, defaultArea);
	}

	private void validate(String title, MoneyFlowDocument document) {
		// The title is measured after trimming, while area, symbol and description limits apply to
		// the untrimmed text.
		if (title == null || title.isBlank() || title.trim().length() > 120
				|| document == null || document.schemaVersion() != MoneyFlowDocument.CURRENT_SCHEMA_VERSION
				|| document.stations() == null || document.connections() == null
				|| document.stations().size() > MAX_STATIONS
				|| document.connections().size() > MAX_CONNECTIONS) {
			throw new IllegalArgumentException("Invalid diagram");
		}
		// The exchange part is checked by the codec's own rules.
		FindiagramJsonCodec.validateExchange(document.exchange());
		Set<String> stationIds = new HashSet<>();
		for (MoneyFlowDocument.Station station : document.stations()) {
			// Set.add returns false on a repeated station id, which rejects the station.
			if (station == null || !validId(station.id()) || !stationIds.add(station.id())
					|| station.label() == null || station.label().isBlank()
					|| station.label().trim().length() > MoneyFlowDocument.MAX_STATION_LABEL_LENGTH
					|| (station.portfolioId() != null && station.portfolioId() <= 0)
					|| station.area() == null || station.area().length() > 120
					|| station.symbol() == null || station.symbol().length() > 8
					|| station.description() == null || station.description().length() > 160) {
				throw new IllegalArgumentException("Invalid station");
			}
		}
		Set<String> connectionIds = new HashSet<>();
		Set<String> connectionPairs = new HashSet<>();
		for (MoneyFlowDocument.Connection connection : document.connections()) {
			// Ids must be unique, both ends must be existing stations, a station cannot connect to
			// itself, and at most one connection may exist per source, target and kind; A to B and
			// B to A are both allowed.
			if (connection == null || !validId(connection.id()) || !connectionIds.add(connection.id())
					|| !stationIds.contains(connection.sourceId())
					|| !stationIds.contains(connection.targetId())
					|| connection.sourceId().equals(connection.targetId())
					|| connection.kind() == null
					|| !connectionPairs.add(connection.sourceId() + '\0'
							+ connection.targetId() + '\0' + connection.kind())) {
				throw new IllegalArgumentException("Invalid connection");
			}
		}
		// The size limit applies to the same serialized form the converter produces for the
		// database column.
		String json = new MoneyFlowDocumentConverter().convertToDatabaseColumn(document);
		if (json.length() > MAX_JSON_LENGTH) {
			throw new IllegalArgumentException("Diagram too large");
		}
	}

	private boolean validId(String id) {
		// One to forty letters, digits, underscores or hyphens; the 36-character UUID strings from
		// draftFromPortfolios pass.
		return id != null && id.matches("[A-Za-z0-9_-]{1,40}");
	}
}
