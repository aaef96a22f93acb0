/*
 * Supplies the handler Spring calls for exceptions escaping void @Async methods. It logs each one
 * as an operational mail error, except EmailDispatchException, which it drops without logging.
 */
package ch.horizon.core.mail;

import ch.horizon.core.logging.StructuredLogEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.scheduling.annotation.AsyncConfigurer;

public class MailAsyncConfigurer implements AsyncConfigurer {

  private static final Logger LOG = LoggerFactory.getLogger(MailAsyncConfigurer.class);

  @Override
  public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
    return (throwable, method, parameters) -> {
      if (throwable instanceof EmailDispatchException) {
        return;
      }
      // Because the event is operational, the throwable is logged every time, without fingerprint
      // or deduplication.
      StructuredLogEvent.operational("MAIL_ASYNC_UNHANDLED", "mail")
          .logError(LOG, "Unhandled asynchronous mail exception", throwable);
    };
  }
}
