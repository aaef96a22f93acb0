/*
 * Edits a FinancialPlan's name and description in one of two modes chosen at construction. In
 * reference-editor mode the form adds the workbench layout, a section lead, helper texts and an
 * action bar, makes both fields read-only in demo access, checks names on submit and uses
 * cockpit-specific texts and a narrower size. Otherwise it is a plain two-field form that keeps
 * the base class behaviour. Labels are resolved under the prefix returned by getI18nPrefix, which
 * also depends on the mode.
 */
package ch.horizon.ui.finance.form.plan;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.model.plan.FinancialPlan;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;
import ch.horizon.ui.base.workbench.WorkbenchEditorHeader;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ErrorMessageProvider;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;

public class FinancialPlanForm extends FlowWorkbenchEntityForm<FinancialPlan> {

  TextField name;
  TextArea description;
  /**
   * Fixed for the life of the form; it decides layout, validation, texts, buttons and size.
   */
  private final boolean referenceEditor;
  private Div section;

  /**
   * The no-argument form is the plain, non-reference editor.
   */
  public FinancialPlanForm() {
    this(false);
  }

  public FinancialPlanForm(final boolean referenceEditor) {
    super(FinancialPlan.class, "financial-plan");
    this.referenceEditor = referenceEditor;
    // Called only after the flag is set, because configureForm branches on it.
    this.configureForm();
  }

  protected void configureForm() {
    this.name = new TextField();
    this.description = new TextArea();

    if (this.referenceEditor) {
      this.configureWorkbenchLayout();
      this.name.setRequiredIndicatorVisible(true);
      // Demo access is checked once here, so it holds for the life of this form.
      this.name.setReadOnly(DemoAccess.isDemo());
      this.description.setReadOnly(DemoAccess.isDemo());
      this.description.setMinHeight("8rem");
      // Field order: name before description.
      this.section = this.createSectionLead("section");
      // The section lead is placed first, followed by name and then description.
      this.initializeForm(this.section, this.name, this.description);
      this.configureSection(this.section);

      this.addPrimaryFieldClass(this.name);
      this.addSpan2Class(this.name);

      this.addFieldClass(this.description);
      this.addSpan2Class(this.description);

      this.configureWorkbenchActionBar();
    } else {
      // This branch builds no section, and translateForm only touches the section when
      // referenceEditor is set.
      this.initializeForm(this.name, this.description);
    }
  }

  public void focusPrimaryField() {
    this.name.focus();
  }

  protected void setButtonVisibility(final Boolean visible) {
    // The visible argument is ignored: the first two buttons are hidden only for a reference
    // editor under demo access, and the third is always shown.
    this.setButtonsVisible(!this.referenceEditor || !DemoAccess.isDemo(), !this.referenceEditor || !DemoAccess.isDemo(), true);
  }

  @Override
  protected String getDeleteConfirmationTitle(final FinancialPlan e) {
    // In reference mode the delete dialog uses the cockpit keys; otherwise the base class texts.
    return this.referenceEditor ? this.i18n("delete.dialog.title").prefix("consulting.cockpit.view.").get() : super.getDeleteConfirmationTitle(e);
  }

  @Override
  protected String getDeleteConfirmationMessage(final FinancialPlan e) {
    return this.referenceEditor ? this.i18n("delete.dialog.message").prefix("consulting.cockpit.view.").get() : super.getDeleteConfirmationMessage(e);
  }

  protected boolean showWorkbenchEntityContext() {
    return this.referenceEditor;
  }

  protected boolean useReferenceEditor() {
    return this.referenceEditor;
  }

  @Override
  protected boolean useSubmitValidation() {
    return this.referenceEditor;
  }

  public String getSize() {
    // Example: a reference editor gets 40rem; a plain form gets 40rem only when it contains a
    // WorkbenchEditorHeader child, otherwise 60em.
    if (this.referenceEditor || this.getChildren().anyMatch(WorkbenchEditorHeader.class::isInstance)) {
      return "40rem";
    }
    return "60em";
  }

  @Override
  protected String getBackToListLabel() {
    return this.referenceEditor ? this.i18n("back-to-list").get() : super.getBackToListLabel();
  }

  @Override
  protected void translateForm(final Binder<FinancialPlan> binder) {
    super.translateForm(binder);
    this.name.setLabel(this.i18n("name").get());
    this.description.setLabel(this.i18n("description").get());
    if (this.referenceEditor) {
      this.translateSectionLead(this.section, "section");
      this.name.setHelperText(this.i18n("name.help").get());
      this.description.setHelperText(this.i18n("description.help").get());
    }
  }

  @Override
  protected void configureBinder(final Binder<FinancialPlan> binder) {
    // The name is required in both modes; the extra validator passes everything in plain mode but
    // in reference mode also rejects a blank name such as "   ", with the same message as for a
    // missing one.
    binder.forField(this.name)
          .asRequired((ErrorMessageProvider & Serializable) context -> this.referenceEditor ? this.i18n("name.required").get() :
                  this.i18n("form.required").prefix("global.").get())
          .withValidator(
                  (SerializablePredicate<String> & Serializable) value -> !this.referenceEditor || (value != null) && !value.isBlank(),
                  (ErrorMessageProvider & Serializable) context -> this.referenceEditor ? this.i18n("name.required").get() :
                          this.i18n("form.required").prefix("global.").get())
          .bind((ValueProvider<FinancialPlan, String> & Serializable) FinancialPlan::getName,
                (Setter<FinancialPlan, String> & Serializable) (fp, value) -> fp.setName(value));
    binder.forField(this.description)
          .bind((ValueProvider<FinancialPlan, String> & Serializable) FinancialPlan::getDescription,
                (Setter<FinancialPlan, String> & Serializable) (fp, value) -> fp.setDescription(value));
  }

  public String getI18nPrefix() {
    // Both modes look their keys up under this prefix, the reference editor under the cockpit
    // editor keys.
    return this.referenceEditor ? "consulting.cockpit.view.editor.form." : "financialplan.form.";
  }
}
