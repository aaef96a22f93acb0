/*
 * Shows an empty-list panel whose heading, body text, button label and icon are all computed from
 * signals, so they update on their own. The owner calls update with the row count and whether a
 * filter is active. The panel is visible only when the count is exactly zero and the editor signal
 * is false. Its single button either resets the filter or starts creation, decided at click time.
 * Texts are looked up under the given prefix, fall back to global keys, and recompute when the
 * locale signal changes.
 */
package ch.horizon.ui.base.workbench;

import ch.horizon.ui.base.util.UIContext;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.util.function.BooleanSupplier;
import java.util.function.Function;

public final class WorkbenchListEmptyState extends Div {
  /**
   * Starts at -1 so the panel stays hidden until the first update, because visibility requires a
   * count of exactly zero.
   */
  private final ValueSignal<Integer> count = new ValueSignal<>(-1);
  private final ValueSignal<Boolean> filtered = new ValueSignal<>(false);
  private final ValueSignal<Boolean> inlineHint = new ValueSignal<>(false);
  private final String prefix;
  private final Function<String, String> translator;

  public WorkbenchListEmptyState(
      String prefix,
      Function<String, String> translator,
      Signal<Boolean> editorOpen,
      Signal<Boolean> actionsAvailable,
      BooleanSupplier canCreate,
      Runnable create,
      Runnable reset) {
    this.prefix = prefix;
    this.translator = translator;
    addClassNames("flow-entity-workbench-empty-state", "flow-workbench-empty-surface");
    getElement().setAttribute("role", "status");
    var title = new H2();
    title.addClassNames("flow-entity-workbench-empty-title", "flow-workbench-empty-title");
    var copy = new Paragraph();
    copy.addClassName("flow-entity-workbench-empty-copy");
    var text = new Div(title, copy);
    text.addClassName("flow-entity-workbench-empty-text");
    var icon = VaadinIcon.PLUS.create();
    var action = new Button(icon);
    action.addClassName("flow-entity-workbench-empty-action");
    action.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
    action.addClickListener(event -> {
      // peek reads the flag without subscribing, which fits a click handler that is not a reactive
      // computation.
      if (filtered.peek()) {
        reset.run();
      } else {
        create.run();
      }
    });
    title.bindText(translation("title"));
    title.bindVisible(inlineHint.map(value -> !value));
    var copyText = translation("copy");
    var locale = UIContext.localeSignal();
    copy.bindText(Signal.computed(() -> {
      // Reading the locale signal makes this text recompute after a locale change, since the
      // translator is a plain function and not a signal.
      locale.get();
      // canCreate is a plain supplier, so a change in it only shows once one of the signals read
      // here changes.
      var creationAvailable = actionsAvailable.get() && canCreate.getAsBoolean();
      // Read-only copy is used only when there is no filter, no creation is possible and this is
      // not an inline hint; otherwise the prefixed or global copy text is used.
      return !filtered.get() && !creationAvailable && !inlineHint.get()
          ? translator.apply("global.empty.readonly.copy")
          : copyText.get();
    }));
    action.bindText(translation("action"));
    icon.bindIcon(Signal.computed(() -> filtered.get() ? VaadinIcon.ERASER : VaadinIcon.PLUS));
    // An inline hint never shows the button; otherwise it shows to reset a filter, or to create
    // when actions are available and creation is allowed.
    action.bindVisible(Signal.computed(() ->
        !inlineHint.get() && (filtered.get() || (actionsAvailable.get() && canCreate.getAsBoolean()))));
    bindVisible(Signal.computed(() -> count.get() == 0 && !editorOpen.get()));
    add(text, action);
  }

  public void useDocumentFlow() {
    addClassName("flow-workbench-empty-document");
  }

  public void useInlineHint() {
    useDocumentFlow();
    inlineHint.set(true);
    addClassName("flow-workbench-empty-inline-hint");
  }

  public void update(int count, boolean filtered) {
    this.filtered.set(filtered);
    this.count.set(count);
  }

  /** Translates a part under the own prefix, falling back to the global key when untranslated. */
  private Signal<String> translation(String part) {
    var locale = UIContext.localeSignal();
    return Signal.computed(() -> {
      locale.get();
      // For prefix "orders." with a filter active, the key is "orders.empty.search.title". If the
      // translator returns that key unchanged, the lookup falls back to
      // "global.empty.search.title"; without a filter the fallback is "global.empty.entity.title".
      var key = prefix + (filtered.get() ? "empty.search." : "empty.") + part;
      var value = translator.apply(key);
      return key.equals(value) ? translator.apply("global.empty." + (filtered.get() ? "search." : "entity.") + part) : value;
    });
  }
}
