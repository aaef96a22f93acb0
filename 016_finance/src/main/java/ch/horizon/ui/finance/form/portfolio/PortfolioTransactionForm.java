/*
 * Builds the edit form for one portfolio transaction, with a date capped at today, an amount and a
 * transaction type. The injected Clock defines today for the picker's maximum, for the default
 * date of new transactions and for the date validator. afterSetEntityRelation links the
 * transaction to its portfolio and ties the amount field to the portfolio currency, disabling it
 * when none is set. beforeSetEntity fills defaults into new transactions before they are shown,
 * and configureBinder enforces a past or current date and a strictly positive amount with at most
 * two decimals.
 */
package ch.horizon.ui.finance.form.portfolio;

import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioTransaction;
import ch.horizon.finance.model.portfolio.TransactionType;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityRelationForm;

import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.util.Arrays;

@SuppressWarnings("serial")
public class PortfolioTransactionForm extends
		FlowWorkbenchEntityRelationForm<PortfolioTransaction, Portfolio> {

	DatePicker transactionDate;
	BigDecimalField amount;
	ComboBox<TransactionType> type;

	private Div sectionTransaction;
	/**
	 * Gives the current date; the no-argument constructor uses the system default zone.
	 */
	private final Clock clock;

	public PortfolioTransactionForm() {
		this(Clock.systemDefaultZone());
	}

	public PortfolioTransactionForm(Clock clock) {
		super(PortfolioTransaction.class, "portfoliotransaction");
		// Assigned before initialize() because configureForm, translateForm and configureBinder
		// all read the clock.
		this.clock = clock;
		this.initialize();
	}

	@Override
	protected void configureForm() {
		this.configureWorkbenchLayout();
		transactionDate = new DatePicker();
		// Refreshed again in translateForm, so the maximum follows the clock's current date.
		transactionDate.setMax(LocalDate.now(clock));
		amount = new BigDecimalField();
		type = new ComboBox<>();
		// Every TransactionType constant is offered, in enum order, and each label key is the
		// lower-case name under the transactiontype. prefix.
		type.setItems(Arrays.asList(TransactionType.values()));
		type.setItemLabelGenerator(
				(ItemLabelGenerator<TransactionType> & Serializable) t -> i18n(t.name().toLowerCase())
						.prefix("transactiontype.").get());
		sectionTransaction = createSectionLead("section.transaction");

		initializeForm(sectionTransaction, transactionDate, amount, type);
		configureVisualStructure();
	}

	@Override
	protected void afterSetEntityRelation(Portfolio relatedEntity) {
		if (entity != null && (relatedEntity != null)) {
			entity.setPortfolio(relatedEntity);
		}
		// The suffix shows the portfolio currency's enum name and is removed when there is no
		// portfolio or no currency.
		amount.setSuffixComponent((relatedEntity != null && relatedEntity.getCurrency() != null)
				? new Span(relatedEntity.getCurrency().name())
				: null);
		// The amount can be entered only once the linked portfolio has a currency.
		amount.setEnabled(relatedEntity != null && relatedEntity.getCurrency() != null);
		// With a portfolio but no currency, the helper text names the missing currency; otherwise
		// the standard amount helper shows.
		amount.setHelperText((relatedEntity != null && relatedEntity.getCurrency() == null)
				? i18n("currency.missing").prefix("portfolio.view.").get()
				: i18n("amount.helper").get());
	}

	@Override
	protected void beforeSetEntity(PortfolioTransaction entity) {
		// Defaults apply only to unsaved transactions (null id) and fill only empty values, so a
		// new transaction gets today's date and INFLOW unless it already has its own.
		if (entity != null && entity.getId() == null) {
			if (entity.getTransactionDate() == null) {
				entity.setTransactionDate(LocalDate.now(clock));
			}
			if (entity.getType() == null) {
				entity.setType(TransactionType.INFLOW);
			}
		}
	}

	@Override
	protected void translateForm(Binder<PortfolioTransaction> binder) {
		super.translateForm(binder);
		transactionDate.setLabel(i18n("transactionDate").get());
		transactionDate.setMax(LocalDate.now(clock));
		amount.setLabel(i18n("amount").get());
		amount.setHelperText(i18n("amount.helper").get());
		type.setLabel(i18n("type").get());
		// Reloading the items makes the combo box produce its labels again with the current
		// translations.
		type.setItems(Arrays.asList(TransactionType.values()));
		translateSectionLead(sectionTransaction, "section.transaction");
	}

	@Override
	protected void configureBinder(Binder<PortfolioTransaction> binder) {
		super.configureBinder(binder);
		// The date must be set and not after today by the clock: today passes and tomorrow fails.
		binder.forField(transactionDate)
				.asRequired(i18n("validation.date").get())
				.withValidator(
						(SerializablePredicate<LocalDate> & Serializable) value -> value != null
								&& !value.isAfter(LocalDate.now(clock)),
						i18n("validation.date").get())
				.bind(
						(ValueProvider<PortfolioTransaction, LocalDate> & Serializable) PortfolioTransaction::getTransactionDate,
						(Setter<PortfolioTransaction, LocalDate> & Serializable) PortfolioTransaction::setTransactionDate);
		// Unlike the snapshot form, zero is rejected here: 0.01 passes, 0 and -5 fail on sign, and
		// 1.005 fails on its scale of 3.
		binder.forField(amount)
				.asRequired(i18n("validation.amount").get())
				.withValidator(
						(SerializablePredicate<BigDecimal> & Serializable) value -> value != null
								&& value.signum() > 0 && value.scale() <= 2,
						i18n("validation.amount").get())
				.bind(
						(ValueProvider<PortfolioTransaction, BigDecimal> & Serializable) PortfolioTransaction::getAmount,
						(Setter<PortfolioTransaction, BigDecimal> & Serializable) PortfolioTransaction::setAmount);
	}

	private void configureVisualStructure() {
		configureSection(sectionTransaction);
		// The date gets the primary field class, and the amount and type get the plain field
		// class.
		addPrimaryFieldClass(transactionDate);
		addFieldClass(amount);
		addFieldClass(type);
		configureWorkbenchActionBar();
	}
}
