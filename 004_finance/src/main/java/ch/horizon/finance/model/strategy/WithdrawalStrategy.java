package ch.horizon.finance.model.strategy;

/**
 * Global withdrawal strategy for asset depletion.
 * Determines the order and method of selling assets as capital is needed.
 */
public enum WithdrawalStrategy {

	/** Sort assets by manually assigned priority in withdrawalPriority field. */
	MANUAL_PRIORITY,

	/** Optimize for tax efficiency: 1) Rising Star with Free Pillar gains, 2) Normal assets. */
	TAX_OPTIMIZED,

	/**
	 * Sort by liquidity: Liquid > Semi-liquid (Mixed ETF, <.03) > Semi-liquid (>.03) > Illiquid. Within each category,
	 * higher cost-% assets are sold first.
	 */
	LIQUIDITY_FIRST,

	/** Order: Term account, then highest-cost >.03 ETF until 0, then Mixed-ETF, then deposit, then older items. */
	LIQUIDITY_WATERFALL,

	/**
	 * 4%-rule capable 3-pot split withdrawal across liquid/mixed/risk pots. Requires each txn overlay to carry a
	 * {@code swrConfig} and ledger transactions to have {@code pot} + {@code referenceSellValue} assigned.
	 */
	SWR_TRINITY,

	/** Capital remains untouched; only yields are withdrawn. */
	NEVER;

	/**
	 * Shared prefix for the i18n message keys of these strategies. Changing this string changes
	 * every key built from it, so the message bundles would have to change with it.
	 */
	public static final String I18N_PREFIX = "withdrawalstrategy.";
}
