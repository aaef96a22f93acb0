/*
 * Holds one dated point of a financial simulation: the clearing-account balance, a balance per
 * portfolio ID, per-persona ages and retirement flags, net-worth totals and a set of period flow
 * amounts. It also carries the journal entries and transactions that led there. Each money amount
 * is stored twice, as a BigDecimal and as a long in minor units; every setter and bulk operation
 * rewrites both, and each getter reads the BigDecimal and falls back to the minor units when it is
 * null. reset, clearMonetaryState and scaleMonetaryState rewrite the whole monetary state at once.
 * validateIntegrity checks the balances against a starting state plus the recorded transactions
 * and books small rounding gaps as correction entries.
 */
package ch.horizon.finance.dto.simulation;

import ch.horizon.finance.model.util.MoneyMath;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable per-date state of the simulation. Any new money field needs the same BigDecimal and
 * minor-unit pair, plus handling in clearMonetaryState, scaleMonetaryState and copy, or reset,
 * inflation adjustment and cloning will leave it behind.
 */
public class SimulationSnapshot {
    private LocalDate date;
    /**
     * Set only through setClearingBalance, clearMonetaryState or scaleMonetaryState.
     * validateIntegrity reads this field directly rather than through the getter, so it needs a
     * non-null value here.
     */
    private BigDecimal clearingBalance;
    /**
     * Minor-unit mirror of clearingBalance, derived from the normalised BigDecimal in each writer.
     * It is read only when the BigDecimal is null.
     */
    private long clearingBalanceMinorUnits;
    /**
     * Keys are portfolio IDs. The values have no minor-unit mirror, and scaleMonetaryState divides
     * them in place.
     */
    private Map<Long, BigDecimal> portfolioBalances = new HashMap<>();
    /**
     * Keyed by persona ID. The setter keeps the caller's map itself rather than a copy, so later
     * changes to that map show up here.
     */
    private Map<Long, Integer> personaAges = new HashMap<>();
    private Map<Long, Boolean> personaRetirementStatus = new HashMap<>();

    /**
     * Starts null, unlike the flow fields below. Until setTotalNetWorth runs, the getter falls
     * back to the minor-unit field, which is 0.
     */
    private BigDecimal totalNetWorth;
    private long totalNetWorthMinorUnits;
    /**
     * Starts at zero, so the getter returns a value before any setter runs. scaleMonetaryState
     * guards it with a null check.
     */
    private BigDecimal totalDeferredTaxLiability = BigDecimal.ZERO;
    private long totalDeferredTaxLiabilityMinorUnits;
    private BigDecimal totalNetWorthAfterTax;
    private long totalNetWorthAfterTaxMinorUnits;
    /**
     * Multiplier with no minor-unit mirror. It starts at 1, is replaced only by its setter, reset
     * or copy, and is not changed by applyInflationAdjustment.
     */
    private BigDecimal cumulativeInflationFactor = BigDecimal.ONE;

    /**
     * Not final: reset and setJournalEntries replace it with a new list. A list obtained earlier
     * from getJournalEntries then no longer receives new entries.
     */
    private List<SimulationJournalEntry> journalEntries = new ArrayList<>();

    /**
     * Flow amounts from here down start at zero, so their getters return zero on a fresh snapshot.
     */
    private BigDecimal netCashflow = BigDecimal.ZERO;
    private long netCashflowMinorUnits;
    private BigDecimal portfolioGrowth = BigDecimal.ZERO;
    private long portfolioGrowthMinorUnits;
    private BigDecimal cashInterest = BigDecimal.ZERO;
    private long cashInterestMinorUnits;
    private BigDecimal debitInterestPaid = BigDecimal.ZERO;
    private long debitInterestPaidMinorUnits;

    // --- Detailaufschlüsselung für Portfolio-Entnahmen und Investitionen ---
    private BigDecimal portfolioWithdrawalsNet = BigDecimal.ZERO;
    private long portfolioWithdrawalsNetMinorUnits;
    private BigDecimal portfolioWithdrawalsGross = BigDecimal.ZERO;
    private long portfolioWithdrawalsGrossMinorUnits;
    private BigDecimal portfolioInvestmentsNet = BigDecimal.ZERO;
    private long portfolioInvestmentsNetMinorUnits;
    private BigDecimal portfolioInvestmentsGross = BigDecimal.ZERO;
    private long portfolioInvestmentsGrossMinorUnits;
    private BigDecimal incomeTaxesPaid = BigDecimal.ZERO;
    private long incomeTaxesPaidMinorUnits;
    private BigDecimal wealthTaxesPaid = BigDecimal.ZERO;
    private long wealthTaxesPaidMinorUnits;
    private BigDecimal capitalWithdrawalTaxesPaid = BigDecimal.ZERO;
    private long capitalWithdrawalTaxesPaidMinorUnits;
    private BigDecimal withholdingTaxDeducted = BigDecimal.ZERO;
    private long withholdingTaxDeductedMinorUnits;
    private BigDecimal withholdingTaxRefunded = BigDecimal.ZERO;
    private long withholdingTaxRefundedMinorUnits;
    private BigDecimal ahvContributionsPaid = BigDecimal.ZERO;
    private long ahvContributionsPaidMinorUnits;
    private BigDecimal pillar3aContributionsPaid = BigDecimal.ZERO;
    private long pillar3aContributionsPaidMinorUnits;
    private BigDecimal bvgContributionsPaid = BigDecimal.ZERO;
    private long bvgContributionsPaidMinorUnits;
    private BigDecimal ahvCappingDeduction = BigDecimal.ZERO;
    private long ahvCappingDeductionMinorUnits;
    private BigDecimal socialSecurityContributions = BigDecimal.ZERO;
    private long socialSecurityContributionsMinorUnits;
    private BigDecimal feesPaid = BigDecimal.ZERO;
    private long feesPaidMinorUnits;

    /**
     * Final, so reset empties this list in place rather than replacing it. A caller holding the
     * list from getTransactions sees it cleared.
     */
    private final List<SimulatedTransaction> transactions = new ArrayList<>();

    /**
     * Routes the starting balance through the setter so that both representations are filled from
     * the start.
     */
    public SimulationSnapshot(LocalDate date, BigDecimal clearingBalance) {
        this.date = date;
        // The net-worth fields are not set here and stay null until their setters run.
        setClearingBalance(clearingBalance);
    }

    /**
     * Appends without a null check. addTransaction, by contrast, drops nulls.
     */
    public void addJournalEntry(SimulationJournalEntry entry) {
        this.journalEntries.add(entry);
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public BigDecimal getClearingBalance() {
        // Prefers the BigDecimal and uses the minor-unit copy only when the BigDecimal is null.
        // Every getter below this has the same shape.
        return clearingBalance != null ? clearingBalance : MoneyMath.fromMinorUnits(clearingBalanceMinorUnits);
    }

    public void setClearingBalance(BigDecimal clearingBalance) {
        // Normalises through MoneyMath first and then derives the minor units from that stored
        // result, so the two fields cannot drift. Every money setter follows this order.
        this.clearingBalance = MoneyMath.money(clearingBalance);
        this.clearingBalanceMinorUnits = MoneyMath.toMinorUnits(this.clearingBalance);
    }

    public Map<Long, BigDecimal> getPortfolioBalances() {
        // Returns the live map; changes made through it act on this snapshot.
        return portfolioBalances;
    }

    public void setPortfolioBalances(Map<Long, BigDecimal> portfolioBalances) {
        // Defensive copy: Avoid referencing a mutable map passed into the method
        this.portfolioBalances = portfolioBalances == null ? new HashMap<>() : new HashMap<>(portfolioBalances);
    }

    public Map<Long, Integer> getPersonaAges() {
        return personaAges;
    }

    public void setPersonaAges(Map<Long, Integer> personaAges) {
        // Stores the reference as given, including null. reset and copy later replace it with a
        // new HashMap.
        this.personaAges = personaAges;
    }

    public Map<Long, Boolean> getPersonaRetirementStatus() {
        return personaRetirementStatus;
    }

    public void setPersonaRetirementStatus(Map<Long, Boolean> personaRetirementStatus) {
        // Same as setPersonaAges: it keeps the caller's map and does no null handling.
        this.personaRetirementStatus = personaRetirementStatus;
    }

    public BigDecimal getTotalNetWorth() {
        return totalNetWorth != null ? totalNetWorth : MoneyMath.fromMinorUnits(totalNetWorthMinorUnits);
    }

    public void setTotalNetWorth(BigDecimal totalNetWorth) {
        this.totalNetWorth = MoneyMath.money(totalNetWorth);
        this.totalNetWorthMinorUnits = MoneyMath.toMinorUnits(this.totalNetWorth);
    }

    public BigDecimal getTotalDeferredTaxLiability() {
        return totalDeferredTaxLiability != null ? totalDeferredTaxLiability
                : MoneyMath.fromMinorUnits(totalDeferredTaxLiabilityMinorUnits);
    }

    public void setTotalDeferredTaxLiability(BigDecimal totalDeferredTaxLiability) {
        this.totalDeferredTaxLiability = MoneyMath.money(totalDeferredTaxLiability);
        this.totalDeferredTaxLiabilityMinorUnits = MoneyMath.toMinorUnits(this.totalDeferredTaxLiability);
    }

    public BigDecimal getTotalNetWorthAfterTax() {
        return totalNetWorthAfterTax != null ? totalNetWorthAfterTax
                : MoneyMath.fromMinorUnits(totalNetWorthAfterTaxMinorUnits);
    }

    public void setTotalNetWorthAfterTax(BigDecimal totalNetWorthAfterTax) {
        this.totalNetWorthAfterTax = MoneyMath.money(totalNetWorthAfterTax);
        this.totalNetWorthAfterTaxMinorUnits = MoneyMath.toMinorUnits(this.totalNetWorthAfterTax);
    }

    public BigDecimal getCumulativeInflationFactor() {
        // Returned as stored, without MoneyMath normalisation and without a minor-unit fallback.
        return cumulativeInflationFactor;
    }

    public void setCumulativeInflationFactor(BigDecimal cumulativeInflationFactor) {
        // Stored without normalisation, unlike the money setters.
        this.cumulativeInflationFactor = cumulativeInflationFactor;
    }

    public List<SimulationJournalEntry> getJournalEntries() {
        // Returns the live list, so appends through it bypass addJournalEntry.
        return journalEntries;
    }

    public void setJournalEntries(List<SimulationJournalEntry> journalEntries) {
        // Defensive copy
        this.journalEntries = journalEntries == null ? new ArrayList<>() : new ArrayList<>(journalEntries);
    }

    public BigDecimal getNetCashflow() {
        return netCashflow != null ? netCashflow : MoneyMath.fromMinorUnits(netCashflowMinorUnits);
    }

    public void setNetCashflow(BigDecimal netCashflow) {
        this.netCashflow = MoneyMath.money(netCashflow);
        this.netCashflowMinorUnits = MoneyMath.toMinorUnits(this.netCashflow);
    }

    public BigDecimal getPortfolioGrowth() {
        return portfolioGrowth != null ? portfolioGrowth : MoneyMath.fromMinorUnits(portfolioGrowthMinorUnits);
    }

    public void setPortfolioGrowth(BigDecimal portfolioGrowth) {
        this.portfolioGrowth = MoneyMath.money(portfolioGrowth);
        this.portfolioGrowthMinorUnits = MoneyMath.toMinorUnits(this.portfolioGrowth);
    }

    public BigDecimal getPortfolioWithdrawalsNet() {
        return portfolioWithdrawalsNet != null ? portfolioWithdrawalsNet : MoneyMath.fromMinorUnits(portfolioWithdrawalsNetMinorUnits);
    }

    public void setPortfolioWithdrawalsNet(BigDecimal portfolioWithdrawalsNet) {
        this.portfolioWithdrawalsNet = MoneyMath.money(portfolioWithdrawalsNet);
        this.portfolioWithdrawalsNetMinorUnits = MoneyMath.toMinorUnits(this.portfolioWithdrawalsNet);
    }

    public BigDecimal getPortfolioWithdrawalsGross() {
        return portfolioWithdrawalsGross != null ? portfolioWithdrawalsGross : MoneyMath.fromMinorUnits(portfolioWithdrawalsGrossMinorUnits);
    }

    public void setPortfolioWithdrawalsGross(BigDecimal portfolioWithdrawalsGross) {
        this.portfolioWithdrawalsGross = MoneyMath.money(portfolioWithdrawalsGross);
        this.portfolioWithdrawalsGrossMinorUnits = MoneyMath.toMinorUnits(this.portfolioWithdrawalsGross);
    }

    public BigDecimal getPortfolioInvestmentsNet() {
        return portfolioInvestmentsNet != null ? portfolioInvestmentsNet : MoneyMath.fromMinorUnits(portfolioInvestmentsNetMinorUnits);
    }

    public void setPortfolioInvestmentsNet(BigDecimal portfolioInvestmentsNet) {
        this.portfolioInvestmentsNet = MoneyMath.money(portfolioInvestmentsNet);
        this.portfolioInvestmentsNetMinorUnits = MoneyMath.toMinorUnits(this.portfolioInvestmentsNet);
    }

    public BigDecimal getPortfolioInvestmentsGross() {
        return portfolioInvestmentsGross != null ? portfolioInvestmentsGross : MoneyMath.fromMinorUnits(portfolioInvestmentsGrossMinorUnits);
    }

    public void setPortfolioInvestmentsGross(BigDecimal portfolioInvestmentsGross) {
        this.portfolioInvestmentsGross = MoneyMath.money(portfolioInvestmentsGross);
        this.portfolioInvestmentsGrossMinorUnits = MoneyMath.toMinorUnits(this.portfolioInvestmentsGross);
    }

    public BigDecimal getTaxesPaid() {
        // Adds the three tax components through their getters, so null fields fall back to minor
        // units. The sum is then round-tripped through minor units to bring it to the minor-unit
        // grid, e.g. 100.00 + 50.00 + 0.00 gives 150.00. Withholding tax, social contributions and
        // fees are not included.
        return MoneyMath.fromMinorUnits(MoneyMath.toMinorUnits(getIncomeTaxesPaid().add(getWealthTaxesPaid()).add(getCapitalWithdrawalTaxesPaid())));
    }

    public BigDecimal getCapitalWithdrawalTaxesPaid() {
        return capitalWithdrawalTaxesPaid != null ? capitalWithdrawalTaxesPaid : MoneyMath.fromMinorUnits(capitalWithdrawalTaxesPaidMinorUnits);
    }

    public void setCapitalWithdrawalTaxesPaid(BigDecimal capitalWithdrawalTaxesPaid) {
        this.capitalWithdrawalTaxesPaid = MoneyMath.money(capitalWithdrawalTaxesPaid);
        this.capitalWithdrawalTaxesPaidMinorUnits = MoneyMath.toMinorUnits(this.capitalWithdrawalTaxesPaid);
    }

    public BigDecimal getIncomeTaxesPaid() {
        return incomeTaxesPaid != null ? incomeTaxesPaid : MoneyMath.fromMinorUnits(incomeTaxesPaidMinorUnits);
    }

    public void setIncomeTaxesPaid(BigDecimal incomeTaxesPaid) {
        this.incomeTaxesPaid = MoneyMath.money(incomeTaxesPaid);
        this.incomeTaxesPaidMinorUnits = MoneyMath.toMinorUnits(this.incomeTaxesPaid);
    }

    public BigDecimal getWealthTaxesPaid() {
        return wealthTaxesPaid != null ? wealthTaxesPaid : MoneyMath.fromMinorUnits(wealthTaxesPaidMinorUnits);
    }

    public void setWealthTaxesPaid(BigDecimal wealthTaxesPaid) {
        this.wealthTaxesPaid = MoneyMath.money(wealthTaxesPaid);
        this.wealthTaxesPaidMinorUnits = MoneyMath.toMinorUnits(this.wealthTaxesPaid);
    }

    public BigDecimal getWithholdingTaxDeducted() {
        return withholdingTaxDeducted != null ? withholdingTaxDeducted : MoneyMath.fromMinorUnits(withholdingTaxDeductedMinorUnits);
    }

    public void setWithholdingTaxDeducted(BigDecimal withholdingTaxDeducted) {
        this.withholdingTaxDeducted = MoneyMath.money(withholdingTaxDeducted);
        this.withholdingTaxDeductedMinorUnits = MoneyMath.toMinorUnits(this.withholdingTaxDeducted);
    }

    public BigDecimal getWithholdingTaxRefunded() {
        return withholdingTaxRefunded != null ? withholdingTaxRefunded : MoneyMath.fromMinorUnits(withholdingTaxRefundedMinorUnits);
    }

    public void setWithholdingTaxRefunded(BigDecimal withholdingTaxRefunded) {
        this.withholdingTaxRefunded = MoneyMath.money(withholdingTaxRefunded);
        this.withholdingTaxRefundedMinorUnits = MoneyMath.toMinorUnits(this.withholdingTaxRefunded);
    }

    public BigDecimal getAhvContributionsPaid() {
        return ahvContributionsPaid != null ? ahvContributionsPaid : MoneyMath.fromMinorUnits(ahvContributionsPaidMinorUnits);
    }

    public void setAhvContributionsPaid(BigDecimal ahvContributionsPaid) {
        this.ahvContributionsPaid = MoneyMath.money(ahvContributionsPaid);
        this.ahvContributionsPaidMinorUnits = MoneyMath.toMinorUnits(this.ahvContributionsPaid);
    }

    public BigDecimal getPillar3aContributionsPaid() {
        return pillar3aContributionsPaid != null ? pillar3aContributionsPaid : MoneyMath.fromMinorUnits(pillar3aContributionsPaidMinorUnits);
    }

    public void setPillar3aContributionsPaid(BigDecimal pillar3aContributionsPaid) {
        this.pillar3aContributionsPaid = MoneyMath.money(pillar3aContributionsPaid);
        this.pillar3aContributionsPaidMinorUnits = MoneyMath.toMinorUnits(this.pillar3aContributionsPaid);
    }

    public BigDecimal getBvgContributionsPaid() {
        return bvgContributionsPaid != null ? bvgContributionsPaid : MoneyMath.fromMinorUnits(bvgContributionsPaidMinorUnits);
    }

    public void setBvgContributionsPaid(BigDecimal bvgContributionsPaid) {
        this.bvgContributionsPaid = MoneyMath.money(bvgContributionsPaid);
        this.bvgContributionsPaidMinorUnits = MoneyMath.toMinorUnits(this.bvgContributionsPaid);
    }

    public BigDecimal getAhvCappingDeduction() {
        return ahvCappingDeduction != null ? ahvCappingDeduction : MoneyMath.fromMinorUnits(ahvCappingDeductionMinorUnits);
    }

    public void setAhvCappingDeduction(BigDecimal ahvCappingDeduction) {
        this.ahvCappingDeduction = MoneyMath.money(ahvCappingDeduction);
        this.ahvCappingDeductionMinorUnits = MoneyMath.toMinorUnits(this.ahvCappingDeduction);
    }

    public BigDecimal getSocialSecurityContributions() {
        return socialSecurityContributions != null ? socialSecurityContributions
                : MoneyMath.fromMinorUnits(socialSecurityContributionsMinorUnits);
    }

    public void setSocialSecurityContributions(BigDecimal socialSecurityContributions) {
        this.socialSecurityContributions = MoneyMath.money(socialSecurityContributions);
        this.socialSecurityContributionsMinorUnits = MoneyMath.toMinorUnits(this.socialSecurityContributions);
    }

    public BigDecimal getFeesPaid() {
        return feesPaid != null ? feesPaid : MoneyMath.fromMinorUnits(feesPaidMinorUnits);
    }

    public void setFeesPaid(BigDecimal feesPaid) {
        this.feesPaid = MoneyMath.money(feesPaid);
        this.feesPaidMinorUnits = MoneyMath.toMinorUnits(this.feesPaid);
    }

    public List<SimulatedTransaction> getTransactions() {
        // Returns the live final list; reset clears this same list.
        return transactions;
    }

    public void addTransaction(SimulatedTransaction transaction) {
        // Null transactions are silently dropped, so the list holds no null elements for
        // validateIntegrity to hit.
        if (transaction != null) {
            this.transactions.add(transaction);
        }
    }

    /**
     * Setzt den Snapshot zurück: Datum und Inflationsfaktor werden übernommen,
     * Stammdaten, Journal, Transaktionen und alle monetären Werte werden geleert.
     * 
     * @param date            Neues Datum
     * @param inflationFactor Neuer Inflationsfaktor
     */
    public void reset(LocalDate date, BigDecimal inflationFactor) {
        // Date and inflation factor take the new values; everything else is emptied below. Persona
        // data is not carried over, so callers must refill it for the new period.
        this.date = date;
        this.cumulativeInflationFactor = inflationFactor;

        // Stammdaten zurücksetzen
        this.portfolioBalances = new HashMap<>();
        this.personaAges = new HashMap<>();
        this.personaRetirementStatus = new HashMap<>();

        // Journal & Transaktionen leeren
        this.journalEntries = new ArrayList<>();
        // Clears in place because the field is final (see its declaration).
        this.transactions.clear();

        // Alle monetären Felder auf Null setzen
        clearMonetaryState();
    }

    public void addCashInterest(BigDecimal amount) {
        if (amount != null) {
            // Adds to the running total rather than replacing it, then rewrites the mirror. A null
            // amount leaves both fields unchanged. For example, two calls with 1.20 and 0.35 leave
            // 1.55.
            this.cashInterest = MoneyMath.money(MoneyMath.add(this.cashInterest, amount));
            this.cashInterestMinorUnits = MoneyMath.toMinorUnits(this.cashInterest);
        }
    }

    public BigDecimal getCashInterest() {
        return cashInterest != null ? cashInterest : MoneyMath.fromMinorUnits(cashInterestMinorUnits);
    }

    public void setCashInterest(BigDecimal cashInterest) {
        this.cashInterest = MoneyMath.money(cashInterest);
        this.cashInterestMinorUnits = MoneyMath.toMinorUnits(this.cashInterest);
    }

    public BigDecimal getDebitInterestPaid() {
        return debitInterestPaid != null ? debitInterestPaid : MoneyMath.fromMinorUnits(debitInterestPaidMinorUnits);
    }

    public void setDebitInterestPaid(BigDecimal debitInterestPaid) {
        this.debitInterestPaid = MoneyMath.money(debitInterestPaid);
        this.debitInterestPaidMinorUnits = MoneyMath.toMinorUnits(this.debitInterestPaid);
    }

    /**
     * Prüft, ob die Summe aller Transaktionen die Differenz zwischen Start und Ende
     * pro Konto erklärt.
     * Eine Differenz bis 0.01 wird als "Mathematischer Ausgleich" verbucht;
     * eine grössere Differenz ergibt false.
     */
    public boolean validateIntegrity(BigDecimal startClearingBalance, Map<Long, BigDecimal> startPortfolioBalances) {
        // Rounding tolerance. Gaps of up to 0.01 in either direction are booked as corrections;
        // anything larger fails the check.
        final BigDecimal epsilon = new BigDecimal("0.01"); // 1 Rappen Toleranz für Rundungsunschärfen akzeptieren

        // 1. Clearing-Check
        BigDecimal expectedClearing = startClearingBalance != null ? startClearingBalance : BigDecimal.ZERO;
        for (SimulatedTransaction t : transactions) {
            // The ID -1 is also what the correction entries below use for the clearing account, so
            // a second run sees earlier clearing corrections and finds no gap.
            if (t.portfolioId() == null || t.portfolioId().equals(-1L)) { // Nur Clearing beeinflussende Transaktionen
                expectedClearing = expectedClearing.add(t.amount());
            }
        }

        // The gap is the actual minus the expected balance. With an actual balance of 850.01
        // against an expected 850.00, the gap is +0.01 and is corrected; with 850.02 the method
        // returns false.
        BigDecimal deltaClearing = this.clearingBalance.subtract(expectedClearing);
        // signum rather than equals, so amounts that differ only in scale, such as 850.0 and
        // 850.00, count as equal.
        if (deltaClearing.signum() != 0) {
            if (deltaClearing.abs().compareTo(epsilon) <= 0) {
                // Automatische Korrektur der Rundungsdifferenz
                this.addTransaction(SimulatedTransaction.ofIntegrity(
                        SimulatedTransactionType.CASHFLOW,
                        deltaClearing,
                        -1L,
                        "Mathematischer Ausgleich: Rundungsdifferenz (Clearing)",
                        this.date,
                        deltaClearing,
                        false));
                this.addJournalEntry(SimulationJournalEntry.of(
                        JournalCategory.SYSTEM,
                        "journal.system.integrity_adjustment",
                        deltaClearing,
                        "Verrechnungskonto"));
            } else {
                // Differenz zu groß -> Echter Fehler
                return false;
            }
        }

        // 2. Portfolio-Checks
        for (Map.Entry<Long, BigDecimal> entry : this.portfolioBalances.entrySet()) {
            Long pId = entry.getKey();
            BigDecimal endBalance = entry.getValue();
            // A portfolio with no start entry is assumed to have started at zero, so all of its
            // end balance must come from its own transactions.
            BigDecimal expectedP = startPortfolioBalances.getOrDefault(pId, BigDecimal.ZERO);
            
            // Sums only transactions tagged with this exact ID; clearing transactions and those of
            // other portfolios do not count.
            for (SimulatedTransaction t : transactions) {
                if (pId.equals(t.portfolioId())) {
                    expectedP = expectedP.add(t.amount());
                }
            }

            BigDecimal deltaP = endBalance.subtract(expectedP);
            if (deltaP.signum() != 0) {
                if (deltaP.abs().compareTo(epsilon) <= 0) {
                    // Added only after the inner scan has finished, so the list is not changed
                    // while it is being iterated. Later portfolios in the loop do scan this entry,
                    // but it carries this ID and does not affect their sums.
                    this.addTransaction(SimulatedTransaction.ofIntegrity(
                            SimulatedTransactionType.CASHFLOW,
                            deltaP,
                            pId,
                            "Mathematischer Ausgleich: Rundungsdifferenz (Portfolio)",
                            this.date,
                            deltaP,
                            false));
                    this.addJournalEntry(SimulationJournalEntry.of(
                            JournalCategory.SYSTEM,
                            "journal.system.integrity_adjustment",
                            deltaP,
                            "Portfolio " + pId));
                } else {
                    // A gap above 0.01 in any one portfolio fails the whole check. Corrections
                    // already booked for the clearing account or for earlier portfolios remain.
                    return false;
                }
            }
        }

        // Reached only when every gap was zero or within tolerance and has been booked.
        return true;
    }

    /**
     * Erstellt eine Kopie des Snapshots; Maps und Listen werden neu angelegt,
     * Journaleinträge und Transaktionen werden geteilt.
     */
    public SimulationSnapshot copy() {
        // Reads the raw fields rather than the getters, and each setter normalises again through
        // MoneyMath. Any amount that is null in this snapshot therefore goes to the setters as
        // null.
        SimulationSnapshot clone = new SimulationSnapshot(this.date, this.clearingBalance);
        // Makes a new map here, and the setter copies it once more, so the clone never shares a
        // portfolio map with the original.
        clone.setPortfolioBalances(new HashMap<>(this.portfolioBalances));
        // Persona maps are copied explicitly because their setters keep the reference as given.
        clone.setPersonaAges(new HashMap<>(this.personaAges));
        clone.setPersonaRetirementStatus(new HashMap<>(this.personaRetirementStatus));
        clone.setTotalNetWorth(this.totalNetWorth);
        clone.setTotalDeferredTaxLiability(this.totalDeferredTaxLiability);
        clone.setTotalNetWorthAfterTax(this.totalNetWorthAfterTax);
        // Passes the same factor object through unchanged.
        clone.setCumulativeInflationFactor(this.cumulativeInflationFactor);
        clone.setNetCashflow(this.netCashflow);
        clone.setPortfolioGrowth(this.portfolioGrowth);
        clone.setCashInterest(this.cashInterest);
        clone.setDebitInterestPaid(this.debitInterestPaid);
        clone.setPortfolioWithdrawalsNet(this.portfolioWithdrawalsNet);
        clone.setPortfolioWithdrawalsGross(this.portfolioWithdrawalsGross);
        clone.setPortfolioInvestmentsNet(this.portfolioInvestmentsNet);
        clone.setPortfolioInvestmentsGross(this.portfolioInvestmentsGross);
        clone.setIncomeTaxesPaid(this.incomeTaxesPaid);
        clone.setWealthTaxesPaid(this.wealthTaxesPaid);
        clone.setCapitalWithdrawalTaxesPaid(this.capitalWithdrawalTaxesPaid);
        clone.setWithholdingTaxDeducted(this.withholdingTaxDeducted);
        clone.setWithholdingTaxRefunded(this.withholdingTaxRefunded);
        clone.setAhvContributionsPaid(this.ahvContributionsPaid);
        clone.setPillar3aContributionsPaid(this.pillar3aContributionsPaid);
        clone.setBvgContributionsPaid(this.bvgContributionsPaid);
        clone.setAhvCappingDeduction(this.ahvCappingDeduction);
        clone.setSocialSecurityContributions(this.socialSecurityContributions);
        clone.setFeesPaid(this.feesPaid);
        // Only the list is new; the clone shares the journal entry objects with the original.
        clone.setJournalEntries(new ArrayList<>(this.journalEntries));
        // Goes through addTransaction into the clone's own final list, which the constructor
        // created empty. The transaction objects themselves are shared.
        for (SimulatedTransaction t : this.transactions) {
            clone.addTransaction(t);
        }
        return clone;
    }

    /**
     * Wendet einen Inflationsfaktor auf alle monetären Werte im Snapshot an,
     * indem sie durch den Faktor geteilt werden (2 Nachkommastellen, HALF_UP).
     * 
     * @param factor Inflationsfaktor; bei null oder nicht positivem Wert bleibt
     *               der Snapshot unverändert
     */
    public void applyInflationAdjustment(BigDecimal factor) {
        // A null, zero or negative factor is ignored. This prevents division by zero and avoids
        // flipping the signs of the amounts.
        if (factor == null || factor.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        RoundingMode mode = RoundingMode.HALF_UP;
        // Every divided amount is forced to two decimals with HALF_UP. For example, 1000.00 / 1.05
        // = 952.3809... becomes 952.38. A factor of 1 leaves the values unchanged apart from
        // setting them to two decimals.
        int scale = 2;
        // Transactions, journal entries, persona data and cumulativeInflationFactor are left
        // untouched, so after this the balances no longer equal the start plus transaction sums
        // that validateIntegrity checks.
        scaleMonetaryState(factor, scale, mode);
    }

    /**
     * Zeroes every BigDecimal together with its mirror, writing 0L directly rather than
     * converting. Collections and cumulativeInflationFactor are handled by reset, not here.
     */
    private void clearMonetaryState() {
        this.clearingBalance = BigDecimal.ZERO;
        this.clearingBalanceMinorUnits = 0L;
        this.totalNetWorth = BigDecimal.ZERO;
        this.totalNetWorthMinorUnits = 0L;
        this.totalDeferredTaxLiability = BigDecimal.ZERO;
        this.totalDeferredTaxLiabilityMinorUnits = 0L;
        this.totalNetWorthAfterTax = BigDecimal.ZERO;
        this.totalNetWorthAfterTaxMinorUnits = 0L;
        this.netCashflow = BigDecimal.ZERO;
        this.netCashflowMinorUnits = 0L;
        this.portfolioGrowth = BigDecimal.ZERO;
        this.portfolioGrowthMinorUnits = 0L;
        this.cashInterest = BigDecimal.ZERO;
        this.cashInterestMinorUnits = 0L;
        this.debitInterestPaid = BigDecimal.ZERO;
        this.debitInterestPaidMinorUnits = 0L;
        this.portfolioWithdrawalsNet = BigDecimal.ZERO;
        this.portfolioWithdrawalsNetMinorUnits = 0L;
        this.portfolioWithdrawalsGross = BigDecimal.ZERO;
        this.portfolioWithdrawalsGrossMinorUnits = 0L;
        this.portfolioInvestmentsNet = BigDecimal.ZERO;
        this.portfolioInvestmentsNetMinorUnits = 0L;
        this.portfolioInvestmentsGross = BigDecimal.ZERO;
        this.portfolioInvestmentsGrossMinorUnits = 0L;
        this.incomeTaxesPaid = BigDecimal.ZERO;
        this.incomeTaxesPaidMinorUnits = 0L;
        this.wealthTaxesPaid = BigDecimal.ZERO;
        this.wealthTaxesPaidMinorUnits = 0L;
        this.capitalWithdrawalTaxesPaid = BigDecimal.ZERO;
        this.capitalWithdrawalTaxesPaidMinorUnits = 0L;
        this.withholdingTaxDeducted = BigDecimal.ZERO;
        this.withholdingTaxDeductedMinorUnits = 0L;
        this.withholdingTaxRefunded = BigDecimal.ZERO;
        this.withholdingTaxRefundedMinorUnits = 0L;
        this.ahvContributionsPaid = BigDecimal.ZERO;
        this.ahvContributionsPaidMinorUnits = 0L;
        this.pillar3aContributionsPaid = BigDecimal.ZERO;
        this.pillar3aContributionsPaidMinorUnits = 0L;
        this.bvgContributionsPaid = BigDecimal.ZERO;
        this.bvgContributionsPaidMinorUnits = 0L;
        this.ahvCappingDeduction = BigDecimal.ZERO;
        this.ahvCappingDeductionMinorUnits = 0L;
        this.socialSecurityContributions = BigDecimal.ZERO;
        this.socialSecurityContributionsMinorUnits = 0L;
        this.feesPaid = BigDecimal.ZERO;
        this.feesPaidMinorUnits = 0L;
    }

    private void scaleMonetaryState(BigDecimal factor, int scale, RoundingMode mode) {
        // Divides each amount and then rebuilds its mirror from the rounded result, so the two
        // stay consistent. The fields are handled one at a time in a fixed order, with no
        // rollback.
        this.clearingBalance = this.clearingBalance.divide(factor, scale, mode);
        this.clearingBalanceMinorUnits = MoneyMath.toMinorUnits(this.clearingBalance);
        // Portfolio values are divided in place under the same rules but have no minor-unit mirror
        // to rebuild.
        this.portfolioBalances.replaceAll((k, v) -> v.divide(factor, scale, mode));
        this.totalNetWorth = this.totalNetWorth.divide(factor, scale, mode);
        this.totalNetWorthMinorUnits = MoneyMath.toMinorUnits(this.totalNetWorth);
        // Only the deferred-tax and after-tax totals are guarded against null here; every other
        // field is divided unconditionally.
        if (this.totalDeferredTaxLiability != null) {
            this.totalDeferredTaxLiability = this.totalDeferredTaxLiability.divide(factor, scale, mode);
            this.totalDeferredTaxLiabilityMinorUnits = MoneyMath.toMinorUnits(this.totalDeferredTaxLiability);
        }
        if (this.totalNetWorthAfterTax != null) {
            this.totalNetWorthAfterTax = this.totalNetWorthAfterTax.divide(factor, scale, mode);
            this.totalNetWorthAfterTaxMinorUnits = MoneyMath.toMinorUnits(this.totalNetWorthAfterTax);
        }
        // The flow amounts are divided the same way, so flows and balances stay on the same
        // real-value basis.
        this.netCashflow = this.netCashflow.divide(factor, scale, mode);
        this.netCashflowMinorUnits = MoneyMath.toMinorUnits(this.netCashflow);
        this.portfolioGrowth = this.portfolioGrowth.divide(factor, scale, mode);
        this.portfolioGrowthMinorUnits = MoneyMath.toMinorUnits(this.portfolioGrowth);
        this.cashInterest = this.cashInterest.divide(factor, scale, mode);
        this.cashInterestMinorUnits = MoneyMath.toMinorUnits(this.cashInterest);
        this.debitInterestPaid = this.debitInterestPaid.divide(factor, scale, mode);
        this.debitInterestPaidMinorUnits = MoneyMath.toMinorUnits(this.debitInterestPaid);
        this.portfolioWithdrawalsNet = this.portfolioWithdrawalsNet.divide(factor, scale, mode);
        this.portfolioWithdrawalsNetMinorUnits = MoneyMath.toMinorUnits(this.portfolioWithdrawalsNet);
        this.portfolioWithdrawalsGross = this.portfolioWithdrawalsGross.divide(factor, scale, mode);
        this.portfolioWithdrawalsGrossMinorUnits = MoneyMath.toMinorUnits(this.portfolioWithdrawalsGross);
        this.portfolioInvestmentsNet = this.portfolioInvestmentsNet.divide(factor, scale, mode);
        this.portfolioInvestmentsNetMinorUnits = MoneyMath.toMinorUnits(this.portfolioInvestmentsNet);
        this.portfolioInvestmentsGross = this.portfolioInvestmentsGross.divide(factor, scale, mode);
        this.portfolioInvestmentsGrossMinorUnits = MoneyMath.toMinorUnits(this.portfolioInvestmentsGross);
        this.incomeTaxesPaid = this.incomeTaxesPaid.divide(factor, scale, mode);
        this.incomeTaxesPaidMinorUnits = MoneyMath.toMinorUnits(this.incomeTaxesPaid);
        this.wealthTaxesPaid = this.wealthTaxesPaid.divide(factor, scale, mode);
        this.wealthTaxesPaidMinorUnits = MoneyMath.toMinorUnits(this.wealthTaxesPaid);
        this.capitalWithdrawalTaxesPaid = this.capitalWithdrawalTaxesPaid.divide(factor, scale, mode);
        this.capitalWithdrawalTaxesPaidMinorUnits = MoneyMath.toMinorUnits(this.capitalWithdrawalTaxesPaid);
        this.withholdingTaxDeducted = this.withholdingTaxDeducted.divide(factor, scale, mode);
        this.withholdingTaxDeductedMinorUnits = MoneyMath.toMinorUnits(this.withholdingTaxDeducted);
        this.withholdingTaxRefunded = this.withholdingTaxRefunded.divide(factor, scale, mode);
        this.withholdingTaxRefundedMinorUnits = MoneyMath.toMinorUnits(this.withholdingTaxRefunded);
        this.ahvContributionsPaid = this.ahvContributionsPaid.divide(factor, scale, mode);
        this.ahvContributionsPaidMinorUnits = MoneyMath.toMinorUnits(this.ahvContributionsPaid);
        this.pillar3aContributionsPaid = this.pillar3aContributionsPaid.divide(factor, scale, mode);
        this.pillar3aContributionsPaidMinorUnits = MoneyMath.toMinorUnits(this.pillar3aContributionsPaid);
        this.bvgContributionsPaid = this.bvgContributionsPaid.divide(factor, scale, mode);
        this.bvgContributionsPaidMinorUnits = MoneyMath.toMinorUnits(this.bvgContributionsPaid);
        this.ahvCappingDeduction = this.ahvCappingDeduction.divide(factor, scale, mode);
        this.ahvCappingDeductionMinorUnits = MoneyMath.toMinorUnits(this.ahvCappingDeduction);
        this.socialSecurityContributions = this.socialSecurityContributions.divide(factor, scale, mode);
        this.socialSecurityContributionsMinorUnits = MoneyMath.toMinorUnits(this.socialSecurityContributions);
        // Fees are the last field in the fixed order; any new money field must be added to this
        // method too or it will stay unadjusted.
        this.feesPaid = this.feesPaid.divide(factor, scale, mode);
        this.feesPaidMinorUnits = MoneyMath.toMinorUnits(this.feesPaid);
    }
}
