/*
 * Shows rows that point at their parent by id as a tree, next to a two-tab List/Hierarchy switch
 * that the owner places through modes() and links to its list panel through configurePanel.
 * Selecting the Hierarchy tab sets the active signal, and the panel is visible only while it is
 * active, setRows has given it rows and the editor signal is false. Tab changes made in the
 * browser are written to local storage under the storage key. The first attach reads that value
 * back asynchronously, and a revision counter lets any tab change made in the meantime win.
 * setRows rebuilds the tree each time and keeps expanded nodes by id.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.page.WebStorage;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Adaptive List / Hierarchy presentation switch.
 *
 * <ul>
 *   <li>Persists the selected mode per storage key in browser local storage.</li>
 *   <li>Keeps List as the default and exposes one stable {@code panel} region.</li>
 *   <li>Shows Hierarchy only when it has rows and no editor is open.</li>
 *   <li>Lets the owner expand newly reported roots without disturbing ordinary reload expansion.</li>
 * </ul>
 */
public final class WorkbenchHierarchyPanel<T> extends Div {

    private final Tab list = new Tab();
    private final Tab hierarchy = new Tab();
    private final Tabs modes = new Tabs(list, hierarchy);
    private final TreeGrid<T> tree = new TreeGrid<>();
    private final Paragraph hint = new Paragraph();
    /**
     * True while the Hierarchy tab is selected.
     */
    private final ValueSignal<Boolean> active = new ValueSignal<>(false);
    /**
     * True after the last setRows call received at least one row.
     */
    private final ValueSignal<Boolean> populated = new ValueSignal<>(false);
    private final java.util.function.Function<T, Long> id;
    private final java.util.function.Function<T, Long> parentId;
    private final String storageKey;
    /**
     * Set on the first attach only, so re-attaching never starts a second storage read.
     */
    private boolean storageRequested;
    /**
     * Once set, it stays set for every later setRows call.
     */
    private boolean expandNewRoots;
    /**
     * Incremented on every tab selection change, including ones made from the server.
     */
    private long revision;
    /**
     * The rows of the last setRows call, used to find which ids were expanded and which roots are
     * new.
     */
    private List<T> previous = List.of();

    public WorkbenchHierarchyPanel(String storageKey, java.util.function.Function<T, Long> id,
            java.util.function.Function<T, Long> parentId, java.util.function.Function<T, String> label,
            java.util.function.Function<T, Component> actions, java.util.function.Consumer<T> open,
            Signal<Boolean> editorVisible) {
        // Delegates with no node icon, so the tree has no icon column.
        this(storageKey, id, parentId, label, actions, open, editorVisible, null);
    }

    public WorkbenchHierarchyPanel(String storageKey, java.util.function.Function<T, Long> id,
            java.util.function.Function<T, Long> parentId, java.util.function.Function<T, String> label,
            java.util.function.Function<T, Component> actions, java.util.function.Consumer<T> open,
            Signal<Boolean> editorVisible, java.util.function.Function<T, VaadinIcon> nodeIcon) {
        this.storageKey = storageKey;
        this.id = id;
        this.parentId = parentId;
        addClassName("flow-reference-hierarchy-panel");
        modes.addClassName("category-view-modes");
        // Dots become dashes in the element ids, so the key "a.b" gives "a-b-list" and
        // "a-b-hierarchy"; configurePanel relies on these ids being set.
        list.setId(storageKey.replace('.', '-') + "-list");
        hierarchy.setId(storageKey.replace('.', '-') + "-hierarchy");

        tree.setWidthFull();
        tree.setAllRowsVisible(true);
        tree.addClassName("flow-entity-workbench-grid");
        if (nodeIcon != null) {
            // The icon column is added only when a node icon function is given, and its icons are
            // hidden from assistive technology.
            tree.addComponentColumn(item -> {
                Icon icon = nodeIcon.apply(item).create();
                icon.addClassName("icon-text-renderer-icon");
                icon.getElement().setAttribute("aria-hidden", "true");
                return icon;
            }).setKey("icon").setWidth("4rem").setFlexGrow(0);
        }
        tree.addHierarchyColumn(label::apply).setKey("name").setWidth("16rem").setFlexGrow(1);
        // Gives the actions column the 8rem primary-action width; setDirectActionCount can resize
        // it later.
        WorkbenchGridActions.configurePrimaryActionColumn(
                tree.addComponentColumn(actions::apply).setKey("actions"));
        tree.addItemDoubleClickListener(event -> open.accept(event.getItem()));

        modes.addSelectedChangeListener(event -> {
            active.set(event.getSelectedTab() == hierarchy);
            /* A user choice wins over a restore which has not yet been applied. */
            revision++;
            // Only a choice made in the browser is stored; a restore applied from storage also
            // lands here but is not written back.
            if (event.isFromClient()) {
                getUI().ifPresent(ui -> WebStorage.setItem(
                        ui, WebStorage.Storage.LOCAL_STORAGE, storageKey, active.peek() ? "hierarchy" : "list"));
            }
        });
        // Revision ensures an interaction before the asynchronous read wins.
        modes.addAttachListener(event -> {
            if (storageRequested) {
                return;
            }
            storageRequested = true;
            // Captures the revision before the read. The callback selects Hierarchy only if no
            // selection change happened meanwhile and the stored value is exactly "hierarchy", so
            // List stays the default for missing or other values.
            long initial = revision;
            WebStorage.getItem(event.getUI(), WebStorage.Storage.LOCAL_STORAGE, storageKey, value -> {
                if (initial == revision && "hierarchy".equals(value)) {
                    modes.setSelectedTab(hierarchy);
                }
            });
        });

        // Recomputed whenever any of the three signals changes, so the panel hides again when an
        // editor opens or the rows become empty.
        bindVisible(Signal.computed(() -> active.get() && populated.get() && !editorVisible.get()));
        add(hint, tree);
    }

    public void expandNewRoots() {
        expandNewRoots = true;
    }

    public void setDirectActionCount(int actionCount) {
        WorkbenchGridActions.configureDirectActionColumn(tree.getColumnByKey("actions"), actionCount);
    }

    public Tabs modes() {
        return modes;
    }

    public Signal<Boolean> hierarchySignal() {
        return active.asReadonly();
    }

    public void configurePanel(Div panel) {
        // Uses the same dash-separated key as the tab ids, so "a.b" yields "a-b-panel".
        String panelId = storageKey.replace('.', '-') + "-panel";
        panel.setId(panelId);
        panel.getElement().setAttribute("role", "tabpanel");
        list.getElement().setAttribute("aria-controls", panelId);
        hierarchy.getElement().setAttribute("aria-controls", panelId);
        // orElseThrow cannot fail here because the constructor set both tab ids; the label follows
        // the active tab.
        panel.getElement().bindAttribute("aria-labelledby",
                active.map(visible -> (visible ? hierarchy : list).getId().orElseThrow()));
    }

    public void setRows(List<T> rows, boolean expandAll) {
        // Captured before the tree data is replaced, by id rather than by instance, so expansion
        // carries over when the rows are rebuilt as new objects.
        Set<Long> expanded = previous.stream().filter(tree::isExpanded).map(id).collect(Collectors.toSet());
        TreeData<T> data = new TreeData<>();
        Set<Long> present = rows.stream().map(id).collect(Collectors.toSet());
        addChildren(data, null, rows, present, new HashSet<>());
        Set<Long> previousIds = previous.stream().map(id).collect(Collectors.toSet());
        tree.setTreeData(data);
        // On the first call with the flag set, previous is empty, so every root counts as new and
        // is expanded.
        if (expandNewRoots) {
            tree.expand(data.getRootItems().stream()
                    .filter(entity -> !previousIds.contains(id.apply(entity)))
                    .toList());
        }
        previous = List.copyOf(rows);
        populated.set(!rows.isEmpty());
        if (expandAll) {
            // Uses the row count as the depth, which no parent chain among these rows can exceed.
            tree.expandRecursively(data.getRootItems(), rows.size());
        } else {
            tree.expand(rows.stream().filter(entity -> expanded.contains(id.apply(entity))).toList());
        }
    }

    /**
     * Scans all rows for each parent. A row becomes a root when its parent id is null or not among
     * the given rows. The seen set keeps only the first row with a given id.
     */
    private void addChildren(TreeData<T> data, T parent, List<T> rows, Set<Long> present, Set<Long> seen) {
        for (T item : rows) {
            Long parentIdentifier = parentId.apply(item);
            boolean matches = parent == null
                    ? parentIdentifier == null || !present.contains(parentIdentifier)
                    : id.apply(parent).equals(parentIdentifier);
            if (matches && seen.add(id.apply(item))) {
                data.addItem(parent, item);
                addChildren(data, item, rows, present, seen);
            }
        }
    }

    /**
     * The function maps the fixed keys mode.list, mode.hierarchy, mode.label, hierarchy.hint and
     * name to display text and can be called again to retranslate.
     */
    public void translate(java.util.function.Function<String, String> text) {
        list.setLabel(text.apply("mode.list"));
        hierarchy.setLabel(text.apply("mode.hierarchy"));
        modes.getElement().setAttribute("aria-label", text.apply("mode.label"));
        hint.setText(text.apply("hierarchy.hint"));
        tree.getColumnByKey("name").setHeader(text.apply("name"));
    }
}
