/*
 * Builds the edit form for one asset allocation entry of a portfolio, with an asset class combo
 * box and a percentage field under an allocation section. configureForm creates the fields,
 * translateForm sets their labels and reloads the combo items, and afterSetEntityRelation links
 * the edited entry to its portfolio. The asset class list is rebuilt from the enum on each load,
 * then filtered and sorted by its translated label.
 */
package ch.horizon.ui.finance.form.portfolio;

import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.portfolio.AssetAllocationEntry;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityRelationForm;

import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.data.binder.Binder;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("serial")
public class AssetAllocationEntryForm extends
		FlowWorkbenchEntityRelationForm<AssetAllocationEntry, Portfolio> {

	ComboBox<AssetClass> assetClass;
	BigDecimalField percentage;

	private Div sectionAllocation;

	public AssetAllocationEntryForm() {
		super(AssetAllocationEntry.class, "assetallocationentry");
		this.initialize();
	}

	@Override
	protected boolean useReferenceEditor() {
		return true;
	}

	@Override
	protected void configureForm() {
		this.configureWorkbenchLayout();
		assetClass = new ComboBox<>();
		// The items are set here and again in translateForm, because their order depends on the
		// translated labels.
		assetClass.setItems(customerAssetClasses());
		// The label key is the constant's name in lower case under the assetclass. prefix, which
		// is the same key customerAssetClasses sorts by.
		assetClass.setItemLabelGenerator(
				(ItemLabelGenerator<AssetClass> & Serializable) item -> i18n(item.name().toLowerCase())
						.prefix("assetclass.").get());

		percentage = new BigDecimalField();
		percentage.setSuffixComponent(new Span("%"));
		// The Swiss locale decides how the decimal value is parsed and shown.
		percentage.setLocale(FormatUtil.getSwissLocale());
		sectionAllocation = createSectionLead("section.allocation");

		initializeForm(sectionAllocation, assetClass, percentage);
		configureVisualStructure();
	}

	@Override
	protected void afterSetEntityRelation(Portfolio relatedEntity) {
		// The portfolio is attached only when both the entry and the portfolio exist, so a null
		// relation leaves the entry's current portfolio unchanged.
		if (entity != null && (relatedEntity != null)) {
			entity.setPortfolio(relatedEntity);
		}
	}

	@Override
	protected void translateForm(Binder<AssetAllocationEntry> binder) {
		super.translateForm(binder);
		assetClass.setLabel(i18n("assetClass").prefix("assetallocationentry.view.").get());
		percentage.setLabel(i18n("percentage").prefix("assetallocationentry.view.").get());
		assetClass.setItems(customerAssetClasses());
		translateSectionLead(sectionAllocation, "section.allocation");
	}

	/**
	 * Keeps only the constants for which isCustomerExposureClass is true and sorts them by
	 * translated label, ignoring case, so the list order can change with the language.
	 */
	private List<AssetClass> customerAssetClasses() {
		return Arrays.stream(AssetClass.values())
				.filter(AssetClass::isCustomerExposureClass)
				.sorted(Comparator.comparing(
						item -> i18n(item.name().toLowerCase()).prefix("assetclass.").get(),
						String.CASE_INSENSITIVE_ORDER))
				.toList();
	}

	private void configureVisualStructure() {
		configureSection(sectionAllocation);

		// The asset class gets the primary and span-2 classes, and the percentage gets only the
		// plain field class.
		addPrimaryFieldClass(assetClass);
		addSpan2Class(assetClass);
		addFieldClass(percentage);
		configureWorkbenchActionBar();
	}
}
