/*
 * Keeps an entity view's state in Vaadin local value signals: an actions flag, a return-editor
 * flag, the selection, the editor session and a refresh counter. The plain getters read current
 * values with peek, which sets up no signal dependency. The *Signal methods return read-only or
 * mapped signals for reactive binding. Setters replace whole immutable records, so the single
 * selected item always belongs to the selected set, and an editor session that is neither open nor
 * route-bound becomes the closed value.
 */
package ch.horizon.ui.base.view;

import ch.horizon.core.data.base.model.BaseEntity;

import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.util.Set;

/**
 * Holds the view state for an entity view: the selection, the editor session
 * and the refresh revision.
 */
public class BaseEntityViewState<T> implements Serializable {

	private final ValueSignal<Boolean> actionsAvailable = new ValueSignal<>(true);
	private final ValueSignal<Boolean> returnEditorOpen = new ValueSignal<>(false);
	/**
	 * Starts with an empty set and no single item.
	 */
	private final ValueSignal<Selection<T>> selection = new ValueSignal<>(new Selection<>(null, Set.of()));
	private final ValueSignal<EditorSession> editorSession = new ValueSignal<>(EditorSession.closed());
	private final ValueSignal<Long> refreshRevision = new ValueSignal<>(0L);

	public boolean isActionsAvailable() {
		return actionsAvailable.peek();
	}

	public boolean isReturnEditorOpen() {
		return returnEditorOpen.peek();
	}

	public T getSelectedItem() {
		return selection.peek().selectedItem();
	}

	public Set<T> getSelectedItems() {
		return selection.peek().selectedItems();
	}

	public boolean isEditorOpen() {
		return editorSession.peek().open();
	}

	public BaseEntity getEditedEntity() {
		return editorSession.peek().entity();
	}

	public boolean isRouteEditorSession() {
		return editorSession.peek().routeSession();
	}

	public long getRefreshRevision() {
		return refreshRevision.peek();
	}

	public Signal<Boolean> actionsAvailableSignal() {
		return actionsAvailable.asReadonly();
	}

	public Signal<Boolean> returnEditorOpenSignal() {
		return returnEditorOpen.asReadonly();
	}

	public Signal<T> selectedItemSignal() {
		return selection.map(Selection::selectedItem);
	}

	public Signal<Set<T>> selectedItemsSignal() {
		return selection.map(Selection::selectedItems);
	}

	public Signal<Boolean> editorOpenSignal() {
		return editorSession.map(EditorSession::open);
	}

	public Signal<EditorSession> editorSessionSignal() {
		return editorSession.asReadonly();
	}

	public Signal<Long> refreshRevisionSignal() {
		return refreshRevision.asReadonly();
	}

	public void setActionsAvailable(boolean actionsAvailable) {
		this.actionsAvailable.set(actionsAvailable);
	}

	public void setReturnEditorOpen(boolean returnEditorOpen) {
		this.returnEditorOpen.set(returnEditorOpen);
	}

	public void setSelectedItem(T selectedItem) {
		// A null item gives an empty selection rather than a set containing null.
		setSelection(selectedItem == null ? Set.of() : Set.of(selectedItem), selectedItem);
	}

	public void setSelectedItems(Set<T> selectedItems) {
		// Set.copyOf throws on null elements, so the incoming set must not contain null.
		var normalized = selectedItems == null ? Set.<T>of() : Set.copyOf(selectedItems);
		// A single item is derived only for a one-element set: {a} gives a, while {a, b} or {}
		// gives null.
		setSelection(normalized, normalized.size() == 1 ? normalized.iterator().next() : null);
	}

	/**
	 * The Selection constructor drops an item that is not in the set, so setSelection({a}, b)
	 * stores a null item.
	 */
	public void setSelection(Set<T> selectedItems, T selectedItem) {
		selection.set(new Selection<>(selectedItem, selectedItems));
	}

	public void requestRefresh() {
		// Counts up from 0, so the first request yields 1; readers can compare revisions with
		// BaseView.shouldRefresh.
		refreshRevision.update(current -> current + 1);
	}

	public void setRouteEditorSession(boolean routeSession) {
		var current = editorSession.peek();
		// Keeps the current entity and open flag and changes only the route flag.
		editorSession.set(new EditorSession(current.entity(), current.open(), routeSession));
	}

	public void setEditorSession(BaseEntity entity, boolean open, boolean routeSession) {
		// The entity is kept only while open: (e, false, true) stores (null, false, true), and (e,
		// false, false) stores the closed session.
		editorSession.set(open || routeSession
				? new EditorSession(open ? entity : null, open, routeSession)
				: EditorSession.closed());
	}

	/**
	 * Its compact constructor enforces that a non-null item belongs to the copied set.
	 */
	private record Selection<T>(T selectedItem, Set<T> selectedItems) implements Serializable {
		private Selection {
			selectedItems = selectedItems == null ? Set.of() : Set.copyOf(selectedItems);
			if (selectedItem != null && !selectedItems.contains(selectedItem)) {
				selectedItem = null;
			}
		}
	}

	public record EditorSession(BaseEntity entity, boolean open, boolean routeSession) implements Serializable {

		/**
		 * Private, so callers get a closed session only through setEditorSession with both flags
		 * false.
		 */
		private static EditorSession closed() {
			return new EditorSession(null, false, false);
		}
	}
}
