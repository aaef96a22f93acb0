package ch.horizon.ui.base.form;

import ch.horizon.ui.util.I18nSupport;

import com.vaadin.flow.component.formlayout.FormLayout;

/**
 * Base class for form components. Provides i18n support and reactive helpers.
 */
public abstract class BaseForm extends FormLayout implements I18nSupport, ReactiveSupport {

    /**
     * Shared prefix for translations that apply across forms. Form-specific
     * prefixes can still reference it explicitly.
     */
    protected static final String I18N_PREFIX_GLOBAL = "global.";

    /** The i18n prefix shared by this form's labels and strings. */
    @Override
    public abstract String getI18nPrefix();
}
