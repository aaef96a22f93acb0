/*
 * Displays BigDecimal values with trailing zeros stripped while leaving the model value untouched:
 * a flag raised around the presentation update makes setModelValue ignore any call that arrives
 * during it unless it comes from the client.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.textfield.BigDecimalField;

import java.math.BigDecimal;

/// Shows decimals without trailing zeros; that formatting does not change the model value.
public final class WorkbenchDecimalField extends BigDecimalField {

  private boolean formattingPresentation;

  /**
   * The finally block lowers the flag even if the super call throws, so later model updates are
   * not silently dropped.
   */
  @Override
  protected void setPresentationValue(final BigDecimal value) {
    formattingPresentation = true;
    try {
      super.setPresentationValue(value == null ? null : value.stripTrailingZeros());
    } finally {
      formattingPresentation = false;
    }
  }

  @Override
  protected void setModelValue(final BigDecimal value, final boolean fromClient) {
    // For example, a model value of 2.500 is shown as 2.5 but stays 2.500; typed client input
    // still updates the model.
    if (!formattingPresentation || fromClient) {
      super.setModelValue(value, fromClient);
    }
  }
}
