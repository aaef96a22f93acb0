/*
 * Tests the portfolio screens for a customer with the portfolio feature who owns one depot with
 * two recorded values, so the portfolio list opens with one row and the snapshot list with two.
 * Buttons on the detail screen lead to the snapshot, transaction and allocation relation views;
 * the snapshot and transaction forms open in a dialog. The import view takes a JSON text through
 * PensionLocalFile.receive, then a review step and a save step.
 */
package ch.horizon.ui.finance.view.portfolio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.domain.portfolio.PortfolioSearch;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.model.portfolio.TransactionType;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.finance.service.persona.PersonaService;
import ch.horizon.finance.service.portfolio.PortfolioSnapshotService;
import ch.horizon.ui.finance.FinanceScreenTest;
import ch.horizon.ui.finance.view.portfolio.importing.PensionLocalFile;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class PortfolioScreensTest extends FinanceScreenTest {

    @Autowired
    PortfolioService portfolios;
    @Autowired
    PortfolioSnapshotService snapshots;
    @Autowired
    PersonaService people;

    private Portfolio depot;

    /** A depot valued at 100,000 at the start of 2024 and 110,000 at its end. */
    @BeforeEach
    void signInWithDepot() {
        signIn("FINANCE_PORTFOLIO");
        depot = new Portfolio();
        depot.setName("Depot");
        depot.setType(PortfolioType.FREE_ASSETS);
        depot.setCurrency(Currency.CHF);
        portfolios.saveEntity(depot);
        // Two values, 100000.00 and then 110000.00, give the growth the detail screen shows.
        snapshots.recordCurrentValue(depot.getId(), LocalDate.of(2024, 1, 1), new BigDecimal("100000.00"));
        snapshots.recordCurrentValue(depot.getId(), LocalDate.of(2024, 12, 31), new BigDecimal("110000.00"));
    }

    @Test
    void portfoliosAreListedAndSaved() {
        open(PortfolioView.class, 1);
        fill("name", "Savings");
        fill("type", PortfolioType.CASH_ACCOUNT);
        fill("currency", Currency.CHF);
        saveAndExpect(2);
    }

    @Test
    void detailShowsThePerformanceAndLeadsToTheValuations() {
        navigate(PortfolioDetailView.class, depot.getId());
        // (110000.00 - 100000.00) / 100000.00 = 0.10, which the metric must show as "10 %".
        assertEquals("10 %", $(Span.class).withClassName("portfolio-performance-metric-value").single().getText());

        press("portfolio.detail.view.snapshots");
        // After the press the snapshot view must be current. Its two rows are the values recorded
        // in setup.
        startNew(assertInstanceOf(PortfolioSnapshotRelationView.class, getCurrentView()), 2);
        Dialog dialog = $(Dialog.class).single();
        fill(dialog, "date", LocalDate.of(2025, 6, 30));
        fill(dialog, "amount", new BigDecimal("120000.00"));
        // Dialog forms are saved through their button.save key, not the form's save class.
        press("button.save");
        // The two recorded values plus the one just saved.
        assertEquals(3, test(view.getGrid()).size());
    }

    @Test
    void transactionsAreListedAndSaved() {
        navigate(PortfolioDetailView.class, depot.getId());
        press("portfolio.detail.view.transactions");
        // Setup records only values, so the transaction list starts empty.
        startNew(assertInstanceOf(PortfolioTransactionRelationView.class, getCurrentView()), 0);
        Dialog dialog = $(Dialog.class).single();
        fill(dialog, "transactionDate", LocalDate.of(2024, 6, 30));
        fill(dialog, "amount", new BigDecimal("5000.00"));
        fill(dialog, "type", TransactionType.INFLOW);
        press("button.save");
        assertEquals(1, test(view.getGrid()).size());
    }

    @Test
    void allocationsAreListedAndSaved() {
        navigate(PortfolioDetailView.class, depot.getId());
        press("portfolio.detail.view.allocations");
        // Allocations are filled through the view's own form, with no dialog.
        startNew(assertInstanceOf(PortfolioAssetAllocationRelationView.class, getCurrentView()), 0);
        fill("assetClass", AssetClass.EQUITIES);
        fill("percentage", new BigDecimal("60"));
        saveAndExpect(1);
    }

    @Test
    void summaryListsThePortfolios() {
        navigate(PortfolioSummaryView.class);
        // Waits for the summary's background load before any grid item is read.
        settle();
        // Collects the items of every grid and keeps only PortfolioItem entries, as the grids may
        // hold other row types. Exactly the depot must be listed.
        assertEquals(List.of("Depot"), $(Grid.class).all().stream()
                .flatMap(grid -> grid.getGenericDataView().getItems())
                .filter(PortfolioSummaryPresentation.PortfolioItem.class::isInstance)
                .map(item -> ((PortfolioSummaryPresentation.PortfolioItem) item).name())
                .toList());
    }

    @Test
    void importTakesTheValuesOfASmallFileIntoANewPortfolio() {
        Persona anna = new Persona();
        anna.setFirstName("Anna");
        anna.setBirthDate(LocalDate.of(1980, 5, 1));
        anna.setTargetRetirementAge(65);
        people.saveEntity(anna);
        navigate(PortfolioImportView.class);
        // The trailing backslash joins the text block into one JSON array with a single pillar3a
        // entry of 25000.00.
        $(PensionLocalFile.class).single().receive("""
                [{"key":"v1","group":"pillar3a","personLabel":"","provider":"Bank","simulated":false,\
                "date":"2024-12-31","amount":"25000.00"}]""");
        // The current view is passed as scope because this test never calls startNew, so view is
        // not set.
        fill((Component) getCurrentView(), "person", anna);
        fill((Component) getCurrentView(), "new.name", "Pillar 3a");
        press("pensionimport.review");
        press("pensionimport.save.one");

        Portfolio created = portfolios.findAllEntities(new PortfolioSearch()).stream()
                .filter(portfolio -> "Pillar 3a".equals(portfolio.getName())).findFirst().orElseThrow();
        // The new portfolio's latest snapshot must carry the amount from the file, with its scale
        // of two places.
        assertEquals(new BigDecimal("25000.00"), snapshots.getLatestSnapshot(created.getId()).getAmount());
    }

    @Test
    void importRejectsABadFile() {
        navigate(PortfolioImportView.class);
        // An entry holding only a key must be rejected. The error key must appear, and the file
        // picker must still be shown.
        $(PensionLocalFile.class).single().receive("[{\"key\":\"v1\"}]");
        assertTrue($(Component.class).withTextContaining("pensionimport.error.invalid}").exists());
        assertTrue(shown($(PensionLocalFile.class).single()));
    }
}
