/*
 * Renders a list signal as one child component per distinct key, reusing each component while its
 * item and the locale stay equal. An effect reruns update when items or locale change; components
 * are inserted in item order after an optional bound title, stale keys are removed, and the panel
 * hides itself when the list is empty.
 */
package ch.horizon.ui.finance.view.portfolio;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

final class PortfolioSummaryKeyedPanel<K, T> extends Div {

	private final Function<T, K> keyExtractor;
	private final BiFunction<T, Locale, Component> renderer;
	private final Map<K, Entry<T>> entries = new LinkedHashMap<>();
	private final Span title;

	PortfolioSummaryKeyedPanel(Signal<List<T>> items,
							   Signal<Locale> locale,
							   Function<T, K> keyExtractor,
							   BiFunction<T, Locale, Component> renderer) {
		this(items, locale, keyExtractor, renderer, null);
	}

	PortfolioSummaryKeyedPanel(Signal<List<T>> items,
							   Signal<Locale> locale,
							   Function<T, K> keyExtractor,
							   BiFunction<T, Locale, Component> renderer,
							   Signal<String> titleText) {
		this.keyExtractor = keyExtractor;
		this.renderer = renderer;
		// When present, the title occupies child index 0, which is why update starts inserting at
		// 1.
		this.title = titleText == null ? null : new Span();
		if (title != null) {
			title.bindText(titleText);
			title.addClassName("portfolio-summary-next-action-title");
			add(title);
		}
		Signal.effect(this, (EffectAction & Serializable) () ->
				update(items.get(), locale.get()));
	}

	private void update(List<T> currentItems, Locale currentLocale) {
		// A null list counts as empty, removing all entries and hiding the panel.
		var itemList = currentItems == null ? List.<T>of() : currentItems;
		Set<K> currentKeys = new HashSet<>();
		int order = title == null ? 0 : 1;
		for (T item : itemList) {
			K key = keyExtractor.apply(item);
			// Items whose key repeats are skipped after the first, so keys a, b, a render two
			// components.
			if (!currentKeys.add(key)) {
				continue;
			}
			var entry = entries.get(key);
			if (entry == null || !entry.matches(item, currentLocale)) {
				Component component = renderer.apply(item, currentLocale);
				if (entry != null) {
					remove(entry.component());
				}
				entry = new Entry<>(item, currentLocale, component);
				entries.put(key, entry);
			}
			// Inserting at the running index moves kept components into the new order without
			// re-rendering them.
			getElement().insertChild(order++, entry.component().getElement());
		}
		entries.entrySet().removeIf(mapEntry -> {
			if (currentKeys.contains(mapEntry.getKey())) {
				return false;
			}
			remove(mapEntry.getValue().component());
			return true;
		});
		setVisible(!itemList.isEmpty());
	}

	private record Entry<T>(
			T item,
			Locale locale,
			Component component
	) {
		/**
		 * Item equals decides reuse, so a changed item under the same key is re-rendered.
		 */
		private boolean matches(T currentItem, Locale currentLocale) {
			return item.equals(currentItem) && locale.equals(currentLocale);
		}
	}
}
