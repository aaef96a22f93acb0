/*
 * Enables asynchronous execution and registers the mail beans: the SmtpTimeoutBeanPostProcessor, a
 * bounded virtual-thread executor for mail tasks and the async uncaught-exception handler.
 */
package ch.horizon.core.mail;

import ch.horizon.core.logging.GoogleCloudTraceContextTaskDecorator;

import io.micrometer.observation.ObservationRegistry;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.scheduling.annotation.EnableAsync;

@Configuration
@EnableAsync
public class MailConfiguration {

  public static final String MAIL_TASK_EXECUTOR = "mailTaskExecutor";

  /**
   * Declared static so Spring can create this post-processor early without first instantiating the
   * configuration class.
   */
  @Bean
  public static SmtpTimeoutBeanPostProcessor smtpTimeoutBeanPostProcessor() {
    return new SmtpTimeoutBeanPostProcessor();
  }

  /**
   * defaultCandidate false keeps this executor out of plain by-type injection, so it is only used
   * when requested by the MAIL_TASK_EXECUTOR name.
   */
  @Bean(name = MAIL_TASK_EXECUTOR, defaultCandidate = false)
  public SimpleAsyncTaskExecutor mailTaskExecutor(
      ObjectProvider<ObservationRegistry> observationRegistryProvider,
      @Value("${horizon.mail.max-concurrency:4}") int maxConcurrency) {
    if (maxConcurrency < 1) {
      throw new IllegalArgumentException("Mail concurrency must be positive.");
    }
    SimpleAsyncTaskExecutor executor = new SimpleAsyncTaskExecutor("mail-async-");
    executor.setVirtualThreads(true);
    executor.setConcurrencyLimit(maxConcurrency);
    // Once maxConcurrency tasks are running, further submissions are rejected instead of waiting;
    // with the default of 4, a fifth concurrent task is refused.
    executor.setRejectTasksWhenLimitReached(true);
    ObservationRegistry observationRegistry =
        observationRegistryProvider.getIfAvailable(() -> ObservationRegistry.NOOP);
    executor.setTaskDecorator(new GoogleCloudTraceContextTaskDecorator(observationRegistry));
    return executor;
  }

  @Bean
  public MailAsyncConfigurer mailAsyncConfigurer() {
    return new MailAsyncConfigurer();
  }
}
