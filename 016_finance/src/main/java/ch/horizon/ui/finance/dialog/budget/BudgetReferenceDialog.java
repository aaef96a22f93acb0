/*
 * Shows a strict modal for managing budget references: an account combo box paged from the
 * reference service, an archive button guarded by a confirmation, a button that opens a create
 * form, and a button that leaves for category management. configure wires the archive and add
 * buttons for a combo box, while create builds a validated name form (plus a direction for
 * categories) inside a BudgetDialog. After a successful archive or create, the combo box's data
 * provider is refreshed so its items and labels match the service. Archive failures become error
 * notifications, and create failures stay inside the BudgetDialog form.
 */
package ch.horizon.ui.finance.dialog.budget;

import ch.horizon.core.data.base.exception.DemoWriteDeniedException;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.budget.BudgetOption;
import ch.horizon.finance.model.budget.BudgetDirection;
import ch.horizon.finance.service.budget.BudgetReferenceService;
import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.base.dialog.WorkbenchDialog;
import ch.horizon.ui.finance.view.budget.BudgetCategoryView;
import ch.horizon.ui.util.NotificationUtil;

import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import jakarta.persistence.EntityNotFoundException;

import java.util.function.Consumer;

import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.data.domain.PageRequest;

/// Reference-management dialog.
///
/// Its create dialogs use `BudgetDialog` and therefore keep the form open after validation or
/// server conflicts.
public final class BudgetReferenceDialog extends WorkbenchDialog {

  /// Creates archive and create actions for accounts and a link to category management.
  ///
  /// @param references reference service
  public BudgetReferenceDialog(final BudgetReferenceService references) {
    this(references, new VerticalLayout());
  }

  private BudgetReferenceDialog(
      final BudgetReferenceService references, final VerticalLayout content) {
    // The title is empty here and set just after, because the i18n instance method cannot be
    // called in the arguments of the super constructor call.
    super("", content);
    setModality(ModalityMode.STRICT);
    setHeaderTitle(i18n("references").get());
    content.setPadding(false);
    content.addClassName("budget-references");
    final Paragraph copy = new Paragraph();
    i18n("references.help").bindText(copy);
    content.add(copy);
    final ComboBox<BudgetOption> account = new ComboBox<>();
    i18n("account").bindProperty(account, "label");
    // Items load lazily per page: an absent filter becomes an empty string, and the query's page
    // and page size become a PageRequest.
    account.setItems(
        q ->
            references
                .accounts(
                    q.getFilter().orElse(""),
                    PageRequest.of(q.getPage(), q.getPageSize()))
                .stream());
    // The archive callback passes the option's id and version with true, and the constructor asks
    // create for an account form, not a category form.
    configure(content, account, o -> references.setAccountArchived(o.id(), o.version(), true),
      () -> create(references, account, false));

    final Button categories = new Button(i18n("category.manage").get(), VaadinIcon.TAGS.create());
    categories.setWidthFull();
    categories.addClickListener(
        _ -> getUI()
            .ifPresent(
                ui -> {
                  // The dialog closes before navigating; if it is not attached to a UI, the click
                  // does nothing.
                  close();
                  ui.navigate(BudgetCategoryView.class);
                }));
    content.add(categories);
  }

  private void configure(
      final VerticalLayout content,
      final ComboBox<BudgetOption> field,
      final Consumer<BudgetOption> archive,
      final Runnable create) {
    field.setWidthFull();
    // An archived option named "Cash" shows as "Cash · " followed by the translated archived text.
    field.setItemLabelGenerator(
        o -> o.label() + (o.archived() ? " · " + i18n("archived").get() : ""));

    final Button action = new Button();
    i18n("archive").bindText(action);
    action.setIcon(VaadinIcon.ARCHIVE.create());
    action.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
    final ValueSignal<BudgetOption> selection = valueSignal(field);
    // The button is enabled only while an option is selected, that option is not archived, and the
    // session is not a demo.
    action.bindEnabled(
        Signal.computed(
            () -> selection.get() != null && !selection.get().archived() && !DemoAccess.isDemo()));
    action.addClickListener(_ -> {
      final BudgetOption option = field.getValue();
      // Guards against a click racing a cleared selection, since the button state alone does not
      // stop the handler.
      if (option == null) {
        return;
      }
      new ConfirmDialog(
              i18n("archive").get(),
              i18n("references.help").get(),
              i18n("confirm").get(),
              i18n("cancel").get(),
              () -> {
                try {
                  archive.accept(option);
                  // Clearing and refreshing lets the option reappear with its archived suffix and
                  // disables this button again.
                  field.clear();
                  field.getDataProvider().refreshAll();
                } catch (final ConcurrencyFailureException _) {
                  NotificationUtil.showError(i18n("account.conflict").get());
                } catch (final DemoWriteDeniedException _) {
                  NotificationUtil.showError(i18n("demo").get());
                } catch (final EntityNotFoundException _) {
                  NotificationUtil.showError(i18n("account.validation.reference").get());
                }
              })
          .open();
    });

    final Button add = new Button(i18n("reference.new").get(), VaadinIcon.PLUS.create());
    add.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
    // Demo mode is checked once, when the button is built.
    add.setEnabled(!DemoAccess.isDemo());
    add.addClickListener(_ -> create.run());

    final HorizontalLayout actions = new HorizontalLayout(add, action);
    actions.setWidthFull();
    actions.expand(add, action);
    content.add(field, actions);
  }

  private void create(
      final BudgetReferenceService references,
      final ComboBox<BudgetOption> selection,
      final boolean category) {
    final TextField name = new TextField();
    name.setWidthFull();
    name.setMaxLength(120);
    name.setRequiredIndicatorVisible(true);
    i18n("name").bindProperty(name, "label");
    // The binder has no bean and its setters do nothing, so it serves only as BudgetDialog's save
    // guard through validateFields.
    final Binder<BudgetOption> binder = new Binder<>();
    binder
        .forField(name)
        .withValidator(
            value -> value != null && !value.isBlank(),
            i18n("validation.name").get())
        .bind(BudgetOption::label,
                (option, value) -> {
                });
    final ComboBox<BudgetDirection> direction = new ComboBox<>();
    i18n("direction").bindProperty(direction, "label");
    direction.setItemLabelGenerator(value -> i18n("direction." + value.name()).get());
    // Directions are sorted by their translated labels in the locale active when the form is
    // built.
    direction.setItems(
        java.util.Arrays.stream(BudgetDirection.values())
            .sorted(
                java.util.Comparator.comparing(value -> i18n("direction." + value.name()).get()))
            .toList());
    direction.setValue(BudgetDirection.EXPENSE);
    direction.setWidthFull();
    final VerticalLayout fields = new VerticalLayout(name);
    fields.setPadding(false);
    // Only category forms show and validate the direction, and for accounts its EXPENSE default is
    // never read.
    if (category) {
      fields.add(direction);
      binder
          .forField(direction)
          .asRequired(i18n("validation.direction").get())
          .bind(BudgetOption::direction,
                  (option, value) -> {
                  });
    }
    new BudgetDialog(
            i18n(category ? "reference.category.create" : "reference.account.create").get(),
            fields,
            binder,
            () -> {
              // Values are read straight from the fields, because the binder writes nothing back.
              final BudgetOption created =
                  category
                      ? references.createCategory(
                          name.getValue(), direction.getValue())
                      : references.createAccount(name.getValue());
              // Refreshing before setValue lets the combo box find and select the new option; if
              // the service throws, neither step runs and BudgetDialog reports the error.
              selection.getDataProvider().refreshAll();
              selection.setValue(created);
            })
        .open();
  }

  /**
   * Every i18n key in this dialog, such as "archive" or "reference.new", is resolved under this
   * prefix.
   */
  @Override
  public String getI18nPrefix() {
    return "budget.";
  }
}
