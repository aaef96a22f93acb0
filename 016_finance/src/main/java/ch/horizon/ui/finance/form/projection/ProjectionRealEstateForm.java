/*
 * Edits one real estate entry of a projection. The entry is a required property, an optional
 * planned sale age and an optional reinvestment portfolio, each bound to the matching
 * ProjectionRealEstate property. The constructor stores the two data providers before building the
 * fields from them. afterSetEntityRelation attaches the entry being edited to its parent
 * projection.
 */
package ch.horizon.ui.finance.form.projection;

import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.finance.model.property.RealEstate;
import ch.horizon.ui.base.form.BaseEntityRelationForm;

import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;

public class ProjectionRealEstateForm extends BaseEntityRelationForm<ProjectionRealEstate, Projection> {

  ComboBox<RealEstate> realEstate;
  IntegerField plannedSaleAge;
  ComboBox<ProjectionPortfolio> reinvestmentPortfolio;

  private final DataProvider<RealEstate, String> realEstateDataProvider;
  private final DataProvider<ProjectionPortfolio, String> portfolioDataProvider;

  public ProjectionRealEstateForm(
      DataProvider<RealEstate, String> realEstateDataProvider,
      DataProvider<ProjectionPortfolio, String> portfolioDataProvider) {
    super(ProjectionRealEstate.class);
    this.realEstateDataProvider = realEstateDataProvider;
    this.portfolioDataProvider = portfolioDataProvider;
    // configureForm is called only after both providers are assigned, because it passes them to
    // the combo boxes.
    configureForm();
  }

  protected void configureForm() {
    realEstate = new ComboBox<>();
    realEstate.setItems(realEstateDataProvider);
    realEstate.setItemLabelGenerator((RealEstate re) -> re.getLabel());

    plannedSaleAge = new IntegerField();

    reinvestmentPortfolio = new ComboBox<>();
    reinvestmentPortfolio.setItems(portfolioDataProvider);
    reinvestmentPortfolio.setItemLabelGenerator(ProjectionPortfolio::getLabel);

    initializeForm(realEstate, plannedSaleAge, reinvestmentPortfolio);
  }

  @Override
  protected void afterSetEntityRelation(Projection entityRelation) {
    // This does nothing while no entry is loaded. A null projection is passed on to the entry as
    // it is.
    if (getEntity() != null) {
      getEntity().setProjection(entityRelation);
    }
  }

  /**
   * Supplies this form's own prefix for its translation keys.
   */
  public String getI18nPrefix() {
    return "projectionrealestate.form.";
  }

  @Override
  protected void translateForm(Binder<ProjectionRealEstate> binder) {
    super.translateForm(binder);
    realEstate.setLabel(i18n("realEstate").get());
    plannedSaleAge.setLabel(i18n("plannedSaleAge").get());
    reinvestmentPortfolio.setLabel(i18n("reinvestmentPortfolio").get());
  }

  @Override
  protected void configureBinder(Binder<ProjectionRealEstate> binder) {
    // asRequired makes validation reject an empty property choice. The sale age and the
    // reinvestment portfolio have no such check and may be left null.
    binder
        .forField(realEstate)
        .asRequired()
        .bind(
            (ValueProvider<ProjectionRealEstate, RealEstate> & Serializable)
                ProjectionRealEstate::getRealEstate,
            (Setter<ProjectionRealEstate, RealEstate> & Serializable)
                ProjectionRealEstate::setRealEstate);

    binder
        .forField(plannedSaleAge)
        .bind(
            (ValueProvider<ProjectionRealEstate, Integer> & Serializable)
                ProjectionRealEstate::getPlannedSaleAge,
            (Setter<ProjectionRealEstate, Integer> & Serializable)
                ProjectionRealEstate::setPlannedSaleAge);

    // The choices come from the injected provider, not from the members of the parent projection.
    binder
        .forField(reinvestmentPortfolio)
        .bind(
            (ValueProvider<ProjectionRealEstate, ProjectionPortfolio> & Serializable)
                ProjectionRealEstate::getReinvestmentPortfolio,
            (Setter<ProjectionRealEstate, ProjectionPortfolio> & Serializable)
                ProjectionRealEstate::setReinvestmentPortfolio);
  }
}
