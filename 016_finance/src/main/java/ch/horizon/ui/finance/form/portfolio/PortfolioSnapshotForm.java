/*
 * Builds the edit form for a dated value snapshot of a portfolio, with a date picker capped at
 * today and an amount field. The injected Clock defines today for the picker's maximum, for the
 * default date of new snapshots and for the date validator. afterSetEntityRelation links the
 * snapshot to its portfolio and shows the portfolio currency next to the amount, and it disables
 * the field when no currency is set. configureBinder binds both fields with required checks and
 * range checks.
 */
package ch.horizon.ui.finance.form.portfolio;

import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityRelationForm;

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

@SuppressWarnings("serial")
public class PortfolioSnapshotForm extends
		FlowWorkbenchEntityRelationForm<PortfolioSnapshot, Portfolio> {

	DatePicker snapshotDate;
	BigDecimalField amount;

	private Div sectionSnapshot;
	/**
	 * Gives the current date; the no-argument constructor uses the system default zone.
	 */
	private final Clock clock;

	public PortfolioSnapshotForm() {
		this(Clock.systemDefaultZone());
	}

	public PortfolioSnapshotForm(Clock clock) {
		super(PortfolioSnapshot.class, "portfoliosnapshot");
		// Assigned before initialize() because configureForm, translateForm and configureBinder
		// all read the clock.
		this.clock = clock;
		this.initialize();
	}

	@Override
	protected void configureForm() {
		this.configureWorkbenchLayout();
		snapshotDate = new DatePicker();
		// The maximum is set here and set again in translateForm, so it follows the clock's
		// current date.
		snapshotDate.setMax(LocalDate.now(clock));
		amount = new BigDecimalField();
		sectionSnapshot = createSectionLead("section.snapshot");

		initializeForm(sectionSnapshot, snapshotDate, amount);
		configureVisualStructure();
	}

	@Override
	protected void afterSetEntityRelation(Portfolio relatedEntity) {
		if (entity != null && (relatedEntity != null)) {
			entity.setPortfolio(relatedEntity);
		}
		// The suffix shows the currency's enum name and is removed when there is no portfolio or
		// no currency.
		amount.setSuffixComponent((relatedEntity != null && relatedEntity.getCurrency() != null)
				? new Span(relatedEntity.getCurrency().name())
				: null);
		// The amount stays disabled until the linked portfolio has a currency.
		amount.setEnabled(relatedEntity != null && relatedEntity.getCurrency() != null);
		// With a portfolio but no currency, the helper text explains the missing currency; in
		// every other case, including a null portfolio, the standard helper text shows.
		amount.setHelperText((relatedEntity != null && relatedEntity.getCurrency() == null)
				? i18n("currency.missing").prefix("portfolio.view.").get()
				: i18n("amount.helper").get());
	}

	@Override
	protected void beforeSetEntity(PortfolioSnapshot entity) {
		// Only a new snapshot (null id) with no date gets today's date from the clock, and saved
		// snapshots keep their stored date.
		if (entity != null && entity.getId() == null && entity.getSnapshotDate() == null) {
			entity.setSnapshotDate(LocalDate.now(clock));
		}
	}

	@Override
	protected void translateForm(Binder<PortfolioSnapshot> binder) {
		super.translateForm(binder);
		snapshotDate.setLabel(i18n("snapshotDate").get());
		snapshotDate.setMax(LocalDate.now(clock));
		amount.setLabel(i18n("amount").get());
		amount.setHelperText(i18n("amount.helper").get());
		translateSectionLead(sectionSnapshot, "section.snapshot");
	}

	@Override
	protected void configureBinder(Binder<PortfolioSnapshot> binder) {
		super.configureBinder(binder);
		// The date must be present and must not be after today by the clock, so today passes and
		// tomorrow fails with the same message as an empty value.
		binder.forField(snapshotDate)
				.asRequired(i18n("validation.date").get())
				.withValidator(
						(SerializablePredicate<LocalDate> & Serializable) value -> value != null
								&& !value.isAfter(LocalDate.now(clock)),
						i18n("validation.date").get())
				.bind(
						(ValueProvider<PortfolioSnapshot, LocalDate> & Serializable) PortfolioSnapshot::getSnapshotDate,
						(Setter<PortfolioSnapshot, LocalDate> & Serializable) PortfolioSnapshot::setSnapshotDate);
		// The amount must be zero or positive with at most two decimals: 0 and 12.50 pass, -1
		// fails on its sign and 12.345 fails on its scale of 3.
		binder.forField(amount)
				.asRequired(i18n("validation.amount").get())
				.withValidator(
						(SerializablePredicate<BigDecimal> & Serializable) value -> value != null
								&& value.signum() >= 0 && value.scale() <= 2,
						i18n("validation.amount").get())
				.bind(
						(ValueProvider<PortfolioSnapshot, BigDecimal> & Serializable) PortfolioSnapshot::getAmount,
						(Setter<PortfolioSnapshot, BigDecimal> & Serializable) PortfolioSnapshot::setAmount);
	}

	private void configureVisualStructure() {
		configureSection(sectionSnapshot);
		addPrimaryFieldClass(snapshotDate);
		addFieldClass(amount);
		configureWorkbenchActionBar();
	}
}
