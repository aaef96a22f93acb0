/*
 * Wraps another data provider so items can be filtered and ordered by a translated label instead
 * of by the delegate's own sort. loadItems pulls the whole delegate catalog in pages of 100 and
 * keeps it for one second, so the size and fetch calls for one query normally share a single load.
 * localizedItems filters that copy by a case-insensitive substring of the label and sorts it with
 * a locale collator. fetchFromBackEnd then slices the result by offset and limit, and every
 * refresh drops the cached copy before notifying listeners.
 */
package ch.horizon.ui.subscription.util;

import com.vaadin.flow.data.provider.AbstractBackEndDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;

import java.text.Collator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

public final class LocalizedCatalogDataProvider<T> extends AbstractBackEndDataProvider<T, String> {

    private static final int CATALOG_PAGE_SIZE = 100;
    private static final long CACHE_TTL_NANOS = Duration.ofSeconds(1).toNanos();

    private final DataProvider<T, String> delegate;
    private final SerializableFunction<T, String> labelProvider;
    private final SerializableSupplier<Locale> localeSupplier;
    /**
     * Transient, so a deserialized instance starts without a cache and reloads on first use; the
     * stored list is immutable and handed to every caller until it expires.
     */
    private transient List<T> cachedItems;
    private transient long cacheExpiresAtNanos;

    public LocalizedCatalogDataProvider(DataProvider<T, String> delegate,
                                        SerializableFunction<T, String> labelProvider,
                                        SerializableSupplier<Locale> localeSupplier) {
        this.delegate = Objects.requireNonNull(delegate);
        this.labelProvider = Objects.requireNonNull(labelProvider);
        this.localeSupplier = Objects.requireNonNull(localeSupplier);
    }

    @Override
    protected Stream<T> fetchFromBackEnd(Query<T, String> query) {
        // Filtering happens here rather than in the delegate, so offset and limit index into the
        // already filtered and sorted list; an empty filter keeps every item.
        return localizedItems(query.getFilter().orElse(""))
                .stream()
                .skip(query.getOffset())
                .limit(query.getLimit());
    }

    @Override
    protected int sizeInBackEnd(Query<T, String> query) {
        return localizedItems(query.getFilter().orElse("")).size();
    }

    public void refreshLocalizedOrder() {
        refreshAll();
    }

    @Override
    public void refreshAll() {
        // The cache is cleared before the superclass notifies listeners, otherwise components that
        // re-query at once could get the old copy for up to a second.
        invalidateCache();
        super.refreshAll();
    }

    @Override
    public void refreshItem(T item) {
        invalidateCache();
        super.refreshItem(item);
    }

    private List<T> localizedItems(String filter) {
        // A null locale from the supplier falls back to German, and that one locale drives both
        // the lowercasing used for matching and the collator used for ordering; null labels match
        // and sort as empty strings.
        Locale locale = Objects.requireNonNullElse(localeSupplier.get(), Locale.GERMAN);
        String normalizedFilter = filter == null ? "" : filter.trim().toLowerCase(locale);
        Collator collator = Collator.getInstance(locale);
        Comparator<T> byLocalizedLabel = Comparator.comparing(
                item -> Objects.toString(labelProvider.apply(item), ""),
                collator);
        return loadItems()
                .stream()
                .filter(item -> normalizedFilter.isEmpty()
                        || Objects.toString(labelProvider.apply(item), "")
                        .toLowerCase(locale)
                        .contains(normalizedFilter))
                .sorted(byLocalizedLabel)
                .toList();
    }

    // Loads the whole catalog page by page and caches it for a short time
    private synchronized List<T> loadItems() {
        long now = System.nanoTime();
        if (cachedItems != null && now < cacheExpiresAtNanos) {
            return cachedItems;
        }

        int total = delegate.size(new com.vaadin.flow.data.provider.Query<>());
        List<T> items = new ArrayList<>(Math.max(0, total));
        // With 250 items the loop fetches offsets 0, 100 and 200; an empty page ends it early when
        // the delegate returns fewer items than its size reported.
        for (int offset = 0; offset < total; offset += CATALOG_PAGE_SIZE) {
            List<T> page = delegate.fetch(new com.vaadin.flow.data.provider.Query<>(
                            offset,
                            CATALOG_PAGE_SIZE,
                            List.of(),
                            null,
                            null))
                    .toList();
            if (page.isEmpty()) {
                break;
            }
            items.addAll(page);
        }
        cachedItems = List.copyOf(items);
        cacheExpiresAtNanos = System.nanoTime() + CACHE_TTL_NANOS;
        return cachedItems;
    }

    private synchronized void invalidateCache() {
        cachedItems = null;
        cacheExpiresAtNanos = 0L;
    }
}
