package ch.horizon.core.concurrent;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.task.TaskExecutionProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.TaskDecorator;
import org.springframework.security.concurrent.DelegatingSecurityContextRunnable;

/**
 * Registers the application-wide task executor bean.
 * <p>
 * Provides the {@code applicationTaskExecutor} bean only when it has not
 * already been registered.
 * </p>
 * <p>
 * The bean uses virtual threads and a configurable concurrency limit
 * (default 20, see {@code spring.task.simple.concurrency-limit}).
 * </p>
 */
@Configuration(proxyBeanMethods = false)
@SuppressWarnings("NullAway")
public class TaskExecutionConfiguration {

    // Concurrency limit used when none is configured
    static final int DEFAULT_CONCURRENCY_LIMIT = 20;

    /**
     * Application-wide {@link SimpleAsyncTaskExecutor} that:
     * <ul>
     *   <li>spawns a fresh virtual thread per task</li>
     *   <li>enforces a concurrency cap ({@link #DEFAULT_CONCURRENCY_LIMIT},
     *       overridable via {@code spring.task.simple.concurrency-limit})</li>
     *   <li>wraps every task with Spring Security's
     *       {@link DelegatingSecurityContextRunnable} via the supplied
     *       {@link TaskDecorator}, so {@code SecurityContextHolder} is
     *       propagated automatically</li>
     * </ul>
     * <p>
     * The bean is only registered when no other bean named
     * {@code applicationTaskExecutor} is present.
     * </p>
     */
    @Bean(name = "applicationTaskExecutor")
    @ConditionalOnMissingBean(name = "applicationTaskExecutor")
    SimpleAsyncTaskExecutor applicationTaskExecutor(TaskDecorator taskDecorator,
                                         TaskExecutionProperties taskExecutionProperties) {
        // Every thread this executor creates has a name starting with application-.
        SimpleAsyncTaskExecutor executor = new SimpleAsyncTaskExecutor("application-");
        // Each task gets a new virtual thread, and no thread is pooled or reused.
        executor.setVirtualThreads(true);
        // The decorator wraps each task when it is submitted, so the security context it captures
        // belongs to the submitting thread.
        executor.setTaskDecorator(taskDecorator);

        // Concurrency limit: configurable via spring.task.simple.concurrency-limit;
        // falls back to DEFAULT_CONCURRENCY_LIMIT when not set.
        TaskExecutionProperties.Simple properties = taskExecutionProperties.getSimple();
        Integer configuredLimit = properties.getConcurrencyLimit();
        // A configured limit always takes precedence. The default of 20 applies only when the
        // property is unset.
        executor.setConcurrencyLimit(configuredLimit != null ? configuredLimit : DEFAULT_CONCURRENCY_LIMIT);

        // When true, a submission beyond the limit is rejected with TaskRejectedException instead
        // of waiting for a free slot.
        executor.setRejectTasksWhenLimitReached(properties.isRejectTasksWhenLimitReached());

        return executor;
    }

    /**
     * Task decorator that wraps tasks with DelegatingSecurityContextRunnable,
     * automatically propagating the SecurityContext from the submitting thread.
     *
     * @return TaskDecorator
     */
    @Bean
    TaskDecorator securityContextTaskDecorator() {
        // The runnable is built at submission and captures that thread's current SecurityContext,
        // which is set around the task while it runs.
        return DelegatingSecurityContextRunnable::new;
    }

}
