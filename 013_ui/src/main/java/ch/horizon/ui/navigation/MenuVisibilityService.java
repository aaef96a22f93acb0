/*
 * Returns the view classes whose entries show in the given menu.
 */
package ch.horizon.ui.navigation;

import com.vaadin.flow.component.Component;

import java.util.Set;

public interface MenuVisibilityService {

    Set<Class<? extends Component>> getVisibleMenuViewClasses(MenuType type);

}
