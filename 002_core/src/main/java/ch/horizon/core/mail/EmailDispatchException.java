/*
 * Unchecked exception carrying a message and cause, which MailAsyncConfigurer's uncaught-exception
 * handler skips logging.
 */
package ch.horizon.core.mail;

public class EmailDispatchException extends RuntimeException {
  public EmailDispatchException(String message, Throwable cause) {
    super(message, cause);
  }
}
