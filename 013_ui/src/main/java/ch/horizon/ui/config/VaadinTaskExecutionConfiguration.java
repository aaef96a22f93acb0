/*
 * Hands the existing executor qualified "applicationTaskExecutor" to Vaadin as its task executor,
 * so no second pool is created.
 */
package ch.horizon.ui.config;

import com.vaadin.flow.spring.annotation.VaadinTaskExecutor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.task.AsyncTaskExecutor;

@Configuration(proxyBeanMethods = false)
public class VaadinTaskExecutionConfiguration {

    @Bean
    @VaadinTaskExecutor
    @Primary
    AsyncTaskExecutor vaadinTaskExecutor(@Qualifier("applicationTaskExecutor") AsyncTaskExecutor applicationTaskExecutor) {
        return applicationTaskExecutor;
    }

}
