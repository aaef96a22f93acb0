/*
 * Tracks one portfolio's simulated cash balance, which may go negative, and sums the debit
 * interest charged on an overdraft. Deposits return the amount as positive and withdrawals return
 * it as negative, for the caller to record. applyDebitInterest books interest through withdraw, so
 * the charge deepens the overdraft.
 */
package ch.horizon.finance.dto.simulation;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class SimulatedCashBuffer {

    private BigDecimal balance;
    private BigDecimal debitInterestPaid = BigDecimal.ZERO;
    private final Long portfolioId;

    public SimulatedCashBuffer(Long portfolioId, BigDecimal initialBalance) {
        this.portfolioId = portfolioId;
        // A null starting balance is treated as zero.
        this.balance = initialBalance != null ? initialBalance : BigDecimal.ZERO;
    }

    public BigDecimal deposit(BigDecimal amount) {
        // Null or zero amounts leave the balance unchanged and report zero.
        if (amount == null || amount.signum() == 0) {
            return BigDecimal.ZERO;
        }
        this.balance = balance.add(amount);
        return amount;
    }

    public BigDecimal withdraw(BigDecimal amount) {
        if (amount == null || amount.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // There is no floor, so withdrawing more than the balance leaves it negative.
        this.balance = balance.subtract(amount);
        // The amount is negated so that outflows come back with a negative sign.
        return amount.negate();
    }

    public BigDecimal applyDebitInterest(BigDecimal monthlyRate) {
        // Interest is charged only on a negative balance with a positive rate. Example: a balance
        // of -1000 at 0.005 gives 5.00, and the balance becomes -1005.00.
        if (balance.signum() >= 0 || monthlyRate == null || monthlyRate.signum() <= 0) {
            return BigDecimal.ZERO;
        }

        BigDecimal interest = balance.abs()
                .multiply(monthlyRate)
                .setScale(2, RoundingMode.HALF_UP);

        withdraw(interest);
        this.debitInterestPaid = this.debitInterestPaid.add(interest);
        return interest;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    /**
     * Replaces the balance directly, bypassing deposit and withdraw, and leaves debitInterestPaid
     * untouched.
     */
    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getDebitInterestPaid() {
        return debitInterestPaid;
    }

    public Long getPortfolioId() {
        return portfolioId;
    }

    /**
     * Shortfall below a minimum buffer, never negative. With a minimum of 2000, a balance of 500
     * gives 1500 and a balance of 2500 gives 0.
     */
    public BigDecimal getDeficit(BigDecimal minimumBuffer) {
        if (minimumBuffer == null) {
            minimumBuffer = BigDecimal.ZERO;
        }
        BigDecimal deficit = minimumBuffer.subtract(balance);
        return deficit.signum() > 0 ? deficit : BigDecimal.ZERO;
    }
}
