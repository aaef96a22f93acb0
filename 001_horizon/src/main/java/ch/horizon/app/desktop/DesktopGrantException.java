/*
 * Reports any desktop grant or connection failure under one fixed message key.
 */
package ch.horizon.app.desktop;

import ch.horizon.core.data.base.exception.BusinessValidationException;

public final class DesktopGrantException extends BusinessValidationException {
  public DesktopGrantException() {
    super("#finavita.desktop.connectionFailed");
  }
}
