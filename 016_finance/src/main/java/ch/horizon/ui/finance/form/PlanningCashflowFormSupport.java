/*
 * Builds a currency picker whose item captions and field label follow the UI locale. Captions come
 * from the global.currency. keys, the label is bound to the locale signal, and an effect tied to
 * the field re-sorts the items on each locale change while keeping the chosen value.
 */
package ch.horizon.ui.finance.form;

import ch.horizon.core.model.Currency;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;
import com.vaadin.flow.signals.function.SignalMapper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public final class PlanningCashflowFormSupport {
    private PlanningCashflowFormSupport() {
    }

    public static ComboBox<Currency> currency() {
        var field = new ComboBox<Currency>();
        // Constant names are lowercased with Locale.ROOT so the translation key does not vary with
        // the JVM default locale.
        field.setItemLabelGenerator(
                (ItemLabelGenerator<Currency> & Serializable) value -> new I18nBuilder(field, "global.currency.")
                        .key(value.name().toLowerCase(Locale.ROOT)).get());
        field.setItems(Currency.values());
        field.getElement().bindAttribute("label",
                UIContext.localeSignal().map((SignalMapper<Locale, String> & Serializable)
                        locale -> new I18nBuilder(field, "consulting.cockpit.view.cashflows.form.")
                                .key("currency").get()));
        // Re-sort the items by their translated labels whenever the locale changes
        Signal.effect(field,
                (EffectAction & Serializable) () -> {
                    // Reading the signal here is what makes the effect run again when the locale
                    // changes; the value itself is unused.
                    UIContext.localeSignal().get();
                    // The selection is saved before the items are replaced and set again
                    // afterwards.
                    var selected = field.getValue();
                    // Sorting uses plain String order of the generated captions, not a locale
                    // Collator.
                    field.setItems(Arrays.stream(Currency.values())
                            .sorted(Comparator.comparing(field.getItemLabelGenerator()::apply)).toList());
                    field.setValue(selected);
                });
        return field;
    }
}
