/*
 * Edits one target allocation row of a projection: a required asset class with a required target
 * percentage. The row is attached to its parent projection only when both the row and the
 * projection are present.
 */
package ch.horizon.ui.finance.form.projection;

import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionTargetAllocation;
import ch.horizon.ui.base.form.BaseEntityRelationForm;

import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.math.BigDecimal;

public class ProjectionTargetAllocationForm
    extends BaseEntityRelationForm<ProjectionTargetAllocation, Projection> {

  ComboBox<AssetClass> assetClass;
  BigDecimalField targetPercentage;

  public ProjectionTargetAllocationForm() {
    super(ProjectionTargetAllocation.class);
    initialize();
  }

  protected void configureForm() {
    assetClass = new ComboBox<>();
    // Asset classes are listed in declaration order, not sorted by their translated labels.
    assetClass.setItems(AssetClass.values());
    assetClass.setItemLabelGenerator(
        (AssetClass ac) -> i18n(ac.name().toLowerCase()).prefix("assetclass.").get());

    targetPercentage = new BigDecimalField();
    targetPercentage.setSuffixComponent(new Span("%"));

    initializeForm(assetClass, targetPercentage);
  }

  @Override
  protected void afterSetEntityRelation(Projection entityRelation) {
    // The link is made only when both sides exist, so a null projection never overwrites an
    // existing one.
    if (entity != null && entityRelation != null) {
      entity.setProjection(entityRelation);
    }
  }

  @Override
  protected void translateForm(Binder<ProjectionTargetAllocation> binder) {
    super.translateForm(binder);
    assetClass.setLabel(i18n("assetClass").get());
    targetPercentage.setLabel(i18n("targetPercentage").get());
  }

  @Override
  protected void configureBinder(Binder<ProjectionTargetAllocation> binder) {
    super.configureBinder(binder);

    binder
        .forField(assetClass)
        .asRequired()
        .bind(
            (ValueProvider<ProjectionTargetAllocation, AssetClass> & Serializable)
                ProjectionTargetAllocation::getAssetClass,
            (Setter<ProjectionTargetAllocation, AssetClass> & Serializable)
                ProjectionTargetAllocation::setAssetClass);

    // There is no converter, so the number is stored as typed: 25 for 25 %, not 0.25.
    binder
        .forField(targetPercentage)
        .asRequired()
        .bind(
            (ValueProvider<ProjectionTargetAllocation, BigDecimal> & Serializable)
                ProjectionTargetAllocation::getTargetPercentage,
            (Setter<ProjectionTargetAllocation, BigDecimal> & Serializable)
                ProjectionTargetAllocation::setTargetPercentage);
  }
}
