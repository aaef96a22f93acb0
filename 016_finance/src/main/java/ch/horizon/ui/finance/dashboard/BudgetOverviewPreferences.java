/*
 * Keeps one budget id per browser under a fixed local-storage key. read is asynchronous and passes
 * the stored string to the callback, and store writes the id as text.
 */
package ch.horizon.ui.finance.dashboard;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.page.WebStorage;

import org.springframework.stereotype.Component;

/** Remembers the dashboard-specific budget choice in the browser's local storage. */
@Component
public class BudgetOverviewPreferences {

  static final String KEY = "finavita.budget.overview.selection.v1";

  public void read(UI ui, WebStorage.Callback callback) {
    WebStorage.getItem(ui, WebStorage.Storage.LOCAL_STORAGE, KEY, callback);
  }

  public void store(UI ui, Long id) {
    WebStorage.setItem(ui, WebStorage.Storage.LOCAL_STORAGE, KEY, id.toString());
  }
}
