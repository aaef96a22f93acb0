/*
 * Makes a side navigation tree behave as an accordion. configure listens to an item's expanded
 * property: when the item opens, its siblings collapse and the callback runs; when it closes, its
 * descendants collapse. collapse does the recursive closing.
 */
package ch.horizon.shell.layout;

import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.dom.PropertyChangeListener;

import java.io.Serializable;
import java.util.List;

/** Keeps a navigation tree as a single-open accordion at each nesting level. */
final class NavigationAccordion {

    private NavigationAccordion() {
    }

    /**
     * Items without children are left unchanged because they have nothing to expand; the listener
     * is tied to the client's expanded-changed event.
     */
    static void configure(SideNavItem item, Runnable onOpened) {
        if (item.getItems().isEmpty()) {
            return;
        }
        item.getElement().addPropertyChangeListener(
                "expanded",
                "expanded-changed",
                (PropertyChangeListener & Serializable) event -> {
                    if (Boolean.TRUE.equals(event.getValue())) {
                        // Siblings are the children of whatever holds the item, whether a parent
                        // item or the side nav itself; a detached item has none.
                        List<SideNavItem> siblings = switch (item.getParent().orElse(null)) {
                            case SideNavItem parent -> parent.getItems();
                            case SideNav parent -> parent.getItems();
                            case null, default -> List.of();
                        };
                        siblings.stream()
                                .filter(sibling -> sibling != item)
                                .forEach(sibling -> collapse(List.of(sibling)));
                        onOpened.run();
                    } else {
                        collapse(item.getItems());
                    }
                });
    }

    /**
     * Closes descendants before their parent and calls setExpanded only on items that are open, so
     * closed items receive no property change.
     */
    static void collapse(List<SideNavItem> items) {
        for (SideNavItem item : items) {
            collapse(item.getItems());
            if (item.isExpanded()) {
                item.setExpanded(false);
            }
        }
    }
}
