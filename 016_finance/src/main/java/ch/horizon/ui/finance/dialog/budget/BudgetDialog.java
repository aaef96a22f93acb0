package ch.horizon.ui.finance.dialog.budget;

import ch.horizon.core.data.base.exception.DemoWriteDeniedException;
import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.base.dialog.WorkbenchDialog;
import ch.horizon.ui.base.form.MoneyFieldValidationSupport;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.workbench.WorkbenchRequiredFieldsLegend;
import ch.horizon.ui.base.workbench.WorkbenchValidationSummary;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.HasValidation;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.HasValueAndElement;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.BinderValidationStatus;
import com.vaadin.flow.data.binder.BindingValidationStatus;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import jakarta.persistence.EntityNotFoundException;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.springframework.dao.ConcurrencyFailureException;

/// Modal budget editor that keeps validation visible and only closes after the action completed.
public final class BudgetDialog extends WorkbenchDialog {

  private final Button primaryAction = new Button();
  private final ValueSignal<String> primaryActionKey = new ValueSignal<>("save");
  private final WorkbenchValidationSummary validationSummary = new WorkbenchValidationSummary();
  private final Component formContent;
  private final Map<HasValue<?, ?>, Object> initialValues;
  private boolean completed;

  /// Builds an unbound budget editor without pre-save validation.
  ///
  /// @param title dialog title
  /// @param content prepared form content
  /// @param save transactional save action
  public BudgetDialog(final String title, final Component content, final Runnable save) {
    this(title, content, () -> true, save);
  }

  /// Builds an unbound budget editor.
  ///
  /// A `false` validation result keeps the dialog open and shows the focused invalid field.
  ///
  /// @param title dialog title
  /// @param content prepared form content
  /// @param validate validation callback run when the primary action is clicked
  /// @param save transactional save action
  public BudgetDialog(
      final String title,
      final Component content,
      final BooleanSupplier validate,
      final Runnable save) {
    this(title, content, validate, save, new VerticalLayout());
  }

  /// Builds a bound budget editor using native Vaadin Binder validation as the save guard.
  ///
  /// @param title dialog title
  /// @param content prepared form content
  /// @param binder form binder used for native pre-save validation
  /// @param save transactional save action
  public BudgetDialog(
      final String title, final Component content, final Binder<?> binder, final Runnable save) {
    this(title, content, () -> validateFields(binder), save);
    observeValidation(binder);
  }

  private BudgetDialog(
      final String title,
      final Component content,
      final BooleanSupplier validate,
      final Runnable save,
      final VerticalLayout body) {
    super(title, body);
    this.formContent = content;
    // The opening values are captured here, after the caller has filled the content, so any
    // prefilled values count as unchanged. `hasUnsavedChanges` compares against this map.
    this.initialValues = fieldValues();

    body.setPadding(false);
    body.setSpacing(false);
    body.setWidthFull();
    body.addClassName("flow-entity-workbench-form");

    // The note is visible only when a generated form actually contains mandatory fields.
    final Span requiredNote = new Span();
    requiredNote.addClassName("flow-reference-required-note");
    WorkbenchRequiredFieldsLegend.setText(
        requiredNote, i18n("form.required-note.reference").prefix("global.").get());
    // This is decided once, at construction. A field marked required later does not show the note.
    requiredNote.setVisible(
        components(content)
            .anyMatch(c -> c instanceof HasValueAndElement<?, ?> f && f.isRequiredIndicatorVisible()));
    body.add(requiredNote, validationSummary, content);

    // Strict modality with Esc and outside-click disabled means the form can only close through
    // the footer buttons or the header close action. Both of those go through the unsaved-changes
    // check.
    setModality(ModalityMode.STRICT);
    setCloseOnEsc(false);
    setCloseOnOutsideClick(false);

    primaryAction.bindText(
        Signal.computed(
            () -> {
              // Reading the locale signal makes the label recompute on a locale change. Reading
              // `primaryActionKey` also lets `useSplitActions` relabel the button.
              UIContext.localeSignal().get();
              return i18n(primaryActionKey.get()).get();
            }));
    primaryAction.setIcon(VaadinIcon.CHECK.create());
    primaryAction.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
    primaryAction.addClickListener(
        _ -> {
          // Once a save or `discard` has completed, further clicks are ignored, so a repeated
          // click cannot run `save` twice.
          if (completed) {
            return;
          }
          // Clearing first means a server error from an earlier attempt does not stay next to a
          // new validation result.
          validationSummary.clear();
          if (!validate.getAsBoolean()) {
            updateValidationSummary();
            invalidFields().stream().findFirst().ifPresent(this::focusField);
            return;
          }
          try {
            save.run();
            // This line is reached only if `save` did not throw. The dialog calls `super.close()`
            // to skip the unsaved-changes prompt. On any caught exception, the dialog stays open
            // with the input intact.
            completed = true;
            super.close();
          } catch (final ConcurrencyFailureException _) {
            showError("conflict");
          } catch (final DemoWriteDeniedException _) {
            showError("demo");
          } catch (final IllegalArgumentException ex) {
            // Only messages starting with `budget.category.validation.` are shown as-is, with
            // `budget.` removed so the dialog's own prefix is not doubled. For example,
            // `budget.category.validation.name` becomes `category.validation.name`. A null or
            // other message falls back to `invalid`.
            final String key = ex.getMessage();
            showError(
                key != null && key.startsWith("budget.category.validation.")
                    ? key.substring("budget.".length())
                    : "invalid");
          } catch (final EntityNotFoundException _) {
            showError("invalid");
          }
        });

    final Button cancel = new Button();
    i18n("cancel").bindText(cancel);
    cancel.setIcon(VaadinIcon.BAN.create());
    cancel.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
    cancel.addClickListener(_ -> close());
    getFooter().add(cancel, primaryAction);
    // Header close actions are routed to `close()`, so they also ask before dropping unsaved
    // input.
    addDialogCloseActionListener(_ -> close());
  }

  /** Uses a wide content area and the split apply label for the primary action. */
  public void useSplitActions() {
    useWideContent();
    primaryActionKey.set("split.apply");
  }

  /**
   * Refreshes the validation summary on binder status changes while the summary is visible.
   *
   * @param binder bound form binder whose next status changes should remain visible
   */
  public void observeValidation(final Binder<?> binder) {
    binder.addStatusChangeListener(_ -> {
      // The summary is refreshed only while it is visible. Live edits do not open it before the
      // first save attempt, but once it is shown it tracks corrections.
      if (validationSummary.isVisible()) {
        updateValidationSummary();
      }
    });
  }

  private List<Component> invalidFields() {
    return components(formContent)
        .filter(c -> c instanceof HasValidation f && f.isInvalid())
        .toList();
  }

  private void updateValidationSummary() {
    validationSummary.showFields(validationHeading(), invalidFields(), this::focusField);
  }

  /**
   * Validates every field in a form binder and focuses the first invalid field.
   *
   * @param binder binder owning the fields
   * @return `true` when the complete form is valid
   */
  public static boolean validateFields(final Binder<?> binder) {
    // `isOk()` also covers binder-level validators, while focus only goes to the first failing
    // field that can take focus.
    final BinderValidationStatus<?> status = binder.validate();
    status.getFieldValidationErrors().stream()
        .map(BindingValidationStatus::getField)
        .filter(Focusable.class::isInstance)
        .map(Focusable.class::cast)
        .findFirst()
        .ifPresent(Focusable::focus);
    return status.isOk();
  }

  private void showError(final String key) {
    validationSummary.showFields(
        validationHeading(), List.of(), List.of(i18n(key).get()), this::focusField);
  }

  private String validationHeading() {
    return i18n("form.validation-summary.reference").prefix("global.").get();
  }

  private Stream<Component> components(final Component component) {
    // Depth-first pre-order traversal that includes the root itself.
    return Stream.concat(Stream.of(component), component.getChildren().flatMap(this::components));
  }

  private void focusField(final Component component) {
    // Every enclosing `Details` is opened first, so a field inside a collapsed section is visible
    // when it gets focus.
    component.getParent().ifPresent(this::openDetails);
    if (component instanceof Focusable<?> focusable) {
      focusable.focus();
    }
  }

  private void openDetails(final Component component) {
    if (component instanceof final Details details) {
      details.setOpened(true);
    }
    component.getParent().ifPresent(this::openDetails);
  }

  /**
   * Closes the dialog without checking for unsaved changes.
   *
   * <p>Use after the caller itself has asked for and received confirmation.
   */
  public void discard() {
    // Marking the dialog completed also blocks a pending primary click from saving after the
    // discard.
    completed = true;
    super.close();
  }

  /**
   * Returns whether this dialog still contains an uncommitted current input.
   *
   * @return `true` when a field differs from its opening state or an entered amount still has a
   *     number-parser error
   */
  public boolean hasUnsavedChanges() {
    // An unparseable amount may not change the field's value, so the value comparison alone would
    // miss it. The bad-input check catches that case.
    return !initialValues.equals(fieldValues())
        || components(formContent)
            .filter(BigDecimalField.class::isInstance)
            .map(BigDecimalField.class::cast)
            .anyMatch(MoneyFieldValidationSupport::hasBadInput);
  }

  private Map<HasValue<?, ?>, Object> fieldValues() {
    final Map<HasValue<?, ?>, Object> values = new java.util.LinkedHashMap<>();
    components(formContent)
        .filter(HasValue.class::isInstance)
        .forEach(
            c -> {
              final HasValue<?, ?> field = (HasValue<?, ?>) c;
            final Object value = switch (field.getValue()) {
              case null -> null;
              // Sets are copied so later changes to the field's selection cannot alter the
              // snapshot.
              case final Set<?> selection -> Set.copyOf(selection);
              // `BigDecimal.equals` compares scale, so `1.50` and `1.5` would count as a change.
              // Stripping trailing zeros makes both `1.5`.
              case final BigDecimal amount -> amount.stripTrailingZeros();
              case final Object generic -> generic;
            };
              values.put(field, value);
            });
    return values;
  }

  @Override
  public void close() {
    if (!hasUnsavedChanges()) {
      super.close();
      return;
    }
    new ConfirmDialog(
            i18n("discard.title").get(),
            i18n("discard.body").get(),
            i18n("discard.confirm").get(),
            i18n("cancel").get(),
            super::close)
        .open();
  }

  @Override
  public String getI18nPrefix() {
    return "budget.";
  }
}
