/*
 * Spring component that builds a FinanceSampleDataDialog from the injected sample-data service,
 * the executor qualified as "applicationTaskExecutor" and the current user from SecurityService,
 * then opens it.
 */
package ch.horizon.ui.dialog;

import ch.horizon.finance.service.sampledata.FinanceSampleDataService;
import ch.horizon.shell.security.SecurityService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class FinanceSampleDataDialogFactory {

  private final FinanceSampleDataService sampleDataService;
  private final SecurityService securityService;
  private final AsyncTaskExecutor taskExecutor;

  public FinanceSampleDataDialogFactory(
      FinanceSampleDataService sampleDataService,
      SecurityService securityService,
      @Qualifier("applicationTaskExecutor") AsyncTaskExecutor taskExecutor) {
    this.sampleDataService = sampleDataService;
    this.securityService = securityService;
    this.taskExecutor = taskExecutor;
  }

  public FinanceSampleDataDialog open(Runnable onDataChanged) {
    // The user is looked up on each call; the dialog is returned already open, and its constructor
    // rejects a null onDataChanged.
    var dialog =
        new FinanceSampleDataDialog(
            sampleDataService, securityService.getUser(), taskExecutor, onDataChanged);
    dialog.open();
    return dialog;
  }
}
