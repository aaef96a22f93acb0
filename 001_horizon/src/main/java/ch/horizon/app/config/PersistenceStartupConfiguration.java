/*
 * Forces the entity manager factory to exist before the servlet filters are built, by making it a
 * parameter of a servlet context initializer bean.
 */
package ch.horizon.app.config;

import jakarta.persistence.EntityManagerFactory;

import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The servlet filters are created while the embedded server starts, before the other singletons.
 * An injected EntityManager resolves only once the entity manager factory exists, so this
 * initializer, which the server asks for before the filters, creates the factory first.
 */
@Configuration(proxyBeanMethods = false)
public class PersistenceStartupConfiguration {

    @Bean
    ServletContextInitializer entityManagerFactoryBeforeFilters(EntityManagerFactory entityManagerFactory) {
        // The returned initializer does nothing at startup; requiring the factory as its parameter
        // is the whole effect.
        return servletContext -> {
        };
    }
}
