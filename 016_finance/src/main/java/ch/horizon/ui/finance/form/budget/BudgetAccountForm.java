/*
 * Edit form for a budget account with name, optional icon, description and a panel showing where
 * the account is referenced. Fields are created in configureForm, bound in configureBinder and
 * relabelled in translateForm, while beforeSetEntity refreshes the usage panel for each entity
 * shown. Archiving is not done here: the header button hands the current entity to the consumer
 * given to the constructor, and setButtonVisibility shows that button only for existing entities,
 * captioned archive or restore.
 */
package ch.horizon.ui.finance.form.budget;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.model.budget.BudgetAccount;
import ch.horizon.finance.model.budget.BudgetIcon;
import ch.horizon.finance.service.budget.BudgetReferenceService;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;
import ch.horizon.ui.finance.view.budget.BudgetIconSupport;
import ch.horizon.ui.finance.view.budget.BudgetReferenceUsagePanel;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.Locale;
import java.util.function.Consumer;

public final class BudgetAccountForm extends FlowWorkbenchEntityForm<BudgetAccount> {
    /**
     * Receives the current entity when the archive button is clicked; changing the archived state
     * is left entirely to this callback.
     */
    private final Consumer<BudgetAccount> changeArchive;
    private TextField name;
    private ComboBox<BudgetIcon> icon;
    private TextArea description;
    private Button archive;
    private final BudgetReferenceService references;
    private BudgetReferenceUsagePanel usage;

    public BudgetAccountForm(BudgetReferenceService references, Consumer<BudgetAccount> changeArchive) {
        super(BudgetAccount.class, "budget-account");
        this.changeArchive = changeArchive;
        this.references = references;
        // Called only after both fields are assigned, so any setup it performs can already use the
        // service and the archive callback.
        initialize();
    }

    protected boolean useReferenceEditor() {
        return true;
    }

    protected boolean showWorkbenchEntityContext() {
        return true;
    }

    @Override
    protected String getBackToListLabel() {
        return i18n("back-to-list").get();
    }

    protected void configureForm() {
        name = new TextField();
        icon = new ComboBox<>();
        name.setRequiredIndicatorVisible(true);
        // The input components enforce the length caps themselves: 120 characters for the name,
        // 500 for the description.
        name.setMaxLength(120);
        description = new TextArea();
        description.setMaxLength(500);
        archive = new Button(VaadinIcon.ARCHIVE.create(),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> changeArchive.accept(getEntity()));
        addHeaderAction(archive);
        configureWorkbenchLayout();
        usage = new BudgetReferenceUsagePanel(references, true);
        initializeForm(name, icon, description, usage);
        addSpan2Class(usage);
        addFieldClass(icon);
        addSpan2Class(icon);
        addPrimaryFieldClass(name);
        addSpan2Class(name);
        addFieldClass(description);
        addSpan2Class(description);
        configureWorkbenchActionBar();
    }

    @Override
    protected void beforeSetEntity(BudgetAccount value) {
        // Runs for every entity shown, including null; a null entity passes null to the panel
        // instead of an id.
        usage.showUsage(value == null ? null : value.getId());
    }

    @Override
    protected void configureBinder(Binder<BudgetAccount> binder) {
        binder.forField(icon).bind(
                (ValueProvider<BudgetAccount, BudgetIcon> & Serializable) BudgetAccount::getIcon,
                (Setter<BudgetAccount, BudgetIcon> & Serializable) BudgetAccount::setIcon);
        // asRequired rejects an empty value, and the extra predicate also rejects whitespace-only
        // input such as three spaces, both with the same message.
        binder.forField(name).asRequired(i18n("validation.name").get())
                .withValidator(
                        (SerializablePredicate<String> & Serializable) value -> !value.isBlank(),
                        i18n("validation.name").get())
                .bind((ValueProvider<BudgetAccount, String> & Serializable) BudgetAccount::getName,
                        (Setter<BudgetAccount, String> & Serializable) BudgetAccount::setName);
        // A null description shows as an empty field, and an empty field is written back as null
        // rather than an empty string.
        binder.forField(description).withNullRepresentation("").bind(
                (ValueProvider<BudgetAccount, String> & Serializable) BudgetAccount::getDescription,
                (Setter<BudgetAccount, String> & Serializable) BudgetAccount::setDescription);
    }

    protected void setButtonVisibility(Boolean insert) {
        // A null insert flag counts as false, like an explicit false.
        setButtonsVisible(true, !Boolean.TRUE.equals(insert), true);
        // On insert the archive button is hidden; otherwise it is shown, disabled for demo users,
        // and reads restore for an archived account and archive for any other.
        archive.setVisible(!Boolean.TRUE.equals(insert));
        archive.setEnabled(!DemoAccess.isDemo());
        archive.setText(i18n(getEntity() != null && getEntity().isArchived() ? "restore" : "archive").get());
    }

    @Override
    protected void translateForm(Binder<BudgetAccount> binder) {
        super.translateForm(binder);
        name.setLabel(i18n("name").get());
        icon.setLabel(i18n("icon").get());
        icon.setPlaceholder(i18n("icon.empty").get());
        icon.setHelperText(i18n("icon.help").get());
        // Icon captions use the constant name lowercased with Locale.ROOT under the budget.icon.
        // prefix, and the form's locale is passed in as well.
        BudgetIconSupport.selection(icon, value -> i18n(value.name().toLowerCase(Locale.ROOT))
                .prefix("budget.icon.").get(), getLocale());
        description.setLabel(i18n("description").get());
        description.setHelperText(i18n("description.help").get());
        // The caption is recomputed here too, so a locale change relabels the button without
        // waiting for the next visibility update.
        archive.setText(i18n(getEntity() != null && getEntity().isArchived() ? "restore" : "archive").get());
    }

    @Override
    protected String getDeleteConfirmationMessage(BudgetAccount target) {
        // The account's label fills the parameter of the confirmation text.
        return i18n("delete.confirm").params(target.getLabel()).get();
    }

    public String getI18nPrefix() {
        return "budget.account.";
    }
}
