/*
 * Builds two fixed money-flow diagrams for sample data, a household budget and a savings path, and
 * recognises such diagrams later. Each diagram is a list of stations plus connections that refer
 * to station ids, with the cash account portfolio as the hub that every flow passes through. The
 * income station id of each diagram doubles as its marker, and isSample looks for those ids.
 * familyNamesVisible switches the labels between detailed monthly amounts and short generic words.
 */
package ch.horizon.finance.service.sampledata;

import ch.horizon.finance.model.flowdiagram.MoneyFlowDocument;
import ch.horizon.finance.model.portfolio.Portfolio;

import java.util.List;

final class FinflowSampleMoneyFlowCatalog {

    static final String HOUSEHOLD_TITLE = "Haushaltsgeldfluss Familie Keller";
    static final String SAVINGS_TITLE = "Sparweg Familie Keller";
    /**
     * Holds the two titles used by create alongside six further title strings, all in one
     * immutable list.
     */
    static final List<String> GENERATED_TITLES = List.of(
            HOUSEHOLD_TITLE,
            SAVINGS_TITLE,
            "Finavita Beispiel Haushaltsgeldfluss",
            "Finavita Beispiel Sparweg",
            "Finflow Beispiel Haushaltsgeldfluss",
            "Finflow Beispiel Sparweg",
            "FinFlow Beispiel Haushaltsgeldfluss",
            "FinFlow Beispiel Sparweg"
    );

    /**
     * These ids are the first station of each diagram and the marker stored in SampleDiagram, so
     * changing them stops isSample from recognising documents saved earlier.
     */
    private static final String HOUSEHOLD_MARKER = "sample-household-income";
    private static final String SAVINGS_MARKER = "sample-savings-income";

    private FinflowSampleMoneyFlowCatalog() {
    }

    static List<SampleDiagram> create(Portfolio cashAccount, Portfolio depot, Portfolio pillar3a) {
        // Delegates with familyNamesVisible false, so every station gets its short generic label.
        return create(cashAccount, depot, pillar3a, false);
    }

    static List<SampleDiagram> create(
            Portfolio cashAccount,
            Portfolio depot,
            Portfolio pillar3a,
            boolean familyNamesVisible
    ) {
        // Household diagram is a star: income flows into the account, which fans out to six
        // stations. With detailed labels the six amounts add up to the income: 2800 + 1100 + 600 +
        // 2500 + 1800 + 2200 = 11000 CHF.
        MoneyFlowDocument household = new MoneyFlowDocument(
                MoneyFlowDocument.CURRENT_SCHEMA_VERSION,
                List.of(
                        station(HOUSEHOLD_MARKER, familyNamesVisible ? "Daniel und Julia · 11’000 CHF/Monat" : "Einkommen"),
                        portfolioStation("sample-household-account", cashAccount),
                        station("sample-household-housing", familyNamesVisible ? "Wohnen · 2’800 CHF/Monat" : "Wohnen"),
                        station("sample-household-insurance", familyNamesVisible ? "Versicherungen · 1’100 CHF/Monat" : "Versicherung"),
                        station("sample-household-mobility", familyNamesVisible ? "Mobilität · 600 CHF/Monat" : "Mobilität"),
                        station("sample-household-daily", familyNamesVisible ? "Lebensmittel, Kinder, Freizeit, Kleidung · 2’500 CHF/Monat" : "Freizeit"),
                        station("sample-household-tax", familyNamesVisible ? "Steuern und Ferien · 1’800 CHF/Monat" : "Steuern"),
                        station("sample-household-savings", familyNamesVisible ? "Sparen und Vorsorge · 2’200 CHF/Monat" : "Vorsorge")
                ),
                List.of(
                        connection("sample-household-income-account", HOUSEHOLD_MARKER, "sample-household-account"),
                        connection("sample-household-account-housing", "sample-household-account", "sample-household-housing"),
                        connection("sample-household-account-insurance", "sample-household-account", "sample-household-insurance"),
                        connection("sample-household-account-mobility", "sample-household-account", "sample-household-mobility"),
                        connection("sample-household-account-daily", "sample-household-account", "sample-household-daily"),
                        connection("sample-household-account-tax", "sample-household-account", "sample-household-tax"),
                        connection("sample-household-account-savings", "sample-household-account", "sample-household-savings")
                )
        );
        // Savings diagram starts from the 2200 CHF savings amount of the household diagram and
        // splits it from the account into depot and pillar 3a stations, which are tied to those
        // portfolios.
        MoneyFlowDocument savings = new MoneyFlowDocument(
                MoneyFlowDocument.CURRENT_SCHEMA_VERSION,
                List.of(
                        station(SAVINGS_MARKER, familyNamesVisible ? "Sparpotenzial · 2’200 CHF/Monat" : "Einkommen"),
                        portfolioStation("sample-savings-account", cashAccount),
                        savingsStation("sample-savings-depot", depot, familyNamesVisible),
                        savingsStation("sample-savings-pillar3a", pillar3a, familyNamesVisible)
                ),
                List.of(
                        connection("sample-savings-income-account", SAVINGS_MARKER, "sample-savings-account"),
                        connection("sample-savings-account-depot", "sample-savings-account", "sample-savings-depot"),
                        connection("sample-savings-account-pillar3a", "sample-savings-account", "sample-savings-pillar3a")
                )
        );
        // The order is fixed as household first, then savings.
        return List.of(
                new SampleDiagram(HOUSEHOLD_TITLE, HOUSEHOLD_MARKER, household),
                new SampleDiagram(SAVINGS_TITLE, SAVINGS_MARKER, savings)
        );
    }

    /**
     * Only station ids are checked, so a null document, null stations or an empty list give false,
     * and any document containing either marker id counts as a sample.
     */
    static boolean isSample(MoneyFlowDocument content) {
        return content != null
                && content.stations() != null
                && content.stations().stream()
                .anyMatch(station -> HOUSEHOLD_MARKER.equals(station.id()) || SAVINGS_MARKER.equals(station.id()));
    }

    private static MoneyFlowDocument.Station station(String id, String label) {
        // Passes null where portfolioStation passes a portfolio id, so plain stations are not tied
        // to any portfolio.
        return new MoneyFlowDocument.Station(id, null, label);
    }

    private static MoneyFlowDocument.Station portfolioStation(String id, Portfolio portfolio) {
        // Takes both id and label from the portfolio, so a null portfolio throws a
        // NullPointerException here.
        return new MoneyFlowDocument.Station(id, portfolio.getId(), portfolio.getLabel());
    }

    private static MoneyFlowDocument.Station savingsStation(String id, Portfolio portfolio, boolean familyNamesVisible) {
        // Uses the longer constructor: two empty strings for the middle fields, then a note. In
        // the detailed variant the note splits the 2200 CHF as 1750 + 450.
        return new MoneyFlowDocument.Station(
                id,
                portfolio.getId(),
                portfolio.getLabel(),
                "",
                "",
                familyNamesVisible
                        ? "Schematischer Sparweg: historisch 1’750 CHF Depot und 450 CHF Säule 3a pro Monat; keine gebuchte Überweisung und keine automatische Projektionskopplung"
                        : "Schematischer Sparweg, keine gebuchte Überweisung"
        );
    }

    private static MoneyFlowDocument.Connection connection(String id, String source, String target) {
        return new MoneyFlowDocument.Connection(id, source, target);
    }

    /**
     * The marker is the id of the diagram's income station.
     */
    record SampleDiagram(String title, String marker, MoneyFlowDocument document) {
    }
}
