package ch.horizon.finance.model.strategy;

/**
 * Timing trigger type for installments. An installment activates when its trigger condition is satisfied.
 * Multiple timings can be defined per overlay with different triggers.
 */
public enum TimingTriggerType {

	/** Trigger at a specific calendar date (dateValue). */
	DATE,

	/** Trigger when the persona reaches a specific age (ageValue). */
	AGE,

	/** Trigger at retirement date (uses referenceDate from Plan). */
	RETIREMENT,

	/** Trigger at FIRE (Financial Independence/Retire Early) date. */
	FIRE
}
