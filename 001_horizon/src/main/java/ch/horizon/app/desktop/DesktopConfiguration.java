/*
 * Wires the desktop profile. It builds a keychain-backed DesktopStore, runs a startup check that
 * rejects unsafe or conflicting settings, rebuilds dataSource on that store, binds the server to
 * loopback only, and installs a catch-all 503 filter while the online identity flag is off. The
 * post-processor works on bean definitions, so its checks stop startup before the database is
 * opened. It also makes dataSource depend on desktopStore and injects a fresh random key into
 * twoFactorSecretCrypto.
 */
package ch.horizon.app.desktop;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletResponse;

import java.net.InetAddress;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.tomcat.servlet.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;

@Configuration(proxyBeanMethods = false)
@Profile("desktop")
public class DesktopConfiguration {
  /**
   * Spring calls close on shutdown; the helper path must come from the system property, or startup
   * fails here.
   */
  @Bean(destroyMethod = "close")
  DesktopStore desktopStore() {
    String helper = System.getProperty("finavita.desktop.keychain-helper");
    if (helper == null || helper.isBlank()) {
      throw new DesktopStorageException(
          "Der macOS-Schlüsselbundhelfer fehlt. Desktop-Einrichtung erforderlich.");
    }
    return new DesktopStore(
        DesktopStore.defaultRoot(), new MacOsDesktopKeychain(Path.of(helper)));
  }

  @Bean
  static BeanFactoryPostProcessor desktopPersistenceContract(Environment environment) {
    return factory -> {
      var identity = environment.getProperty("finavita.desktop.identity.enabled", "false");
      // A missing value defaults to false; anything other than true or false, in any letter case,
      // stops startup, so the filter and controller conditions see only those two.
      if (!"true".equalsIgnoreCase(identity) && !"false".equalsIgnoreCase(identity)) {
        throw new DesktopStorageException("Ungültige Desktop-Identitätskonfiguration abgewiesen.");
      }
      // Each required value must match exactly and case-sensitively; a missing property fails as
      // well.
      require(environment, "spring.jpa.hibernate.ddl-auto", "validate");
      require(environment, "spring.sql.init.mode", "never");
      require(environment, "spring.flyway.enabled", "false");
      require(environment, "spring.h2.console.enabled", "false");
      require(environment, "horizon.seed.enabled", "false");
      require(environment, "horizon.seed.mode", "none");
      require(environment, "server.forward-headers-strategy", "none");
      // Profiles.of with several names matches when any one of them is active.
      if (environment.acceptsProfiles(Profiles.of("h2", "hetzner", "test", "local"))) {
        throw new DesktopStorageException(
            "Desktop darf nicht mit Test- oder Cloud-Profilen kombiniert werden.");
      }
      for (var override :
          new String[] {
            "spring.jpa.properties.hibernate.hbm2ddl.auto",
            "spring.jpa.properties.jakarta.persistence.schema-generation.database.action",
            "spring.jpa.properties.jakarta.persistence.schema-generation.scripts.action"
          }) {
        if (environment.containsProperty(override)) {
          throw new DesktopStorageException(
              "Zusätzliche Desktop-Schemaaktionen sind nicht zulässig.");
        }
      }
      var definition = (AbstractBeanDefinition) factory.getBeanDefinition("dataSource");
      // The supplier replaces how dataSource is built, opening the store only when the data source
      // is first created.
      definition.setInstanceSupplier(
          () -> new DesktopDataSource(factory.getBean(DesktopStore.class).open()));
      // Records that dataSource depends on desktopStore, so the store is created before it and
      // destroyed after it.
      factory.registerDependentBean("desktopStore", "dataSource");
      byte[] key = new byte[32];
      new SecureRandom().nextBytes(key);
      try {
        // Fresh random key for the two-factor secret crypto on every start.
        BeanDefinition crypto = factory.getBeanDefinition("twoFactorSecretCrypto");
        crypto
            .getConstructorArgumentValues()
            .addIndexedArgumentValue(0, Base64.getEncoder().encodeToString(key));
        crypto.getConstructorArgumentValues().addIndexedArgumentValue(1, false);
      } finally {
        // Clears the local key bytes once they are encoded; this runs even if looking up the bean
        // definition throws.
        Arrays.fill(key, (byte) 0);
      }
    };
  }

  @Bean
  WebServerFactoryCustomizer<TomcatServletWebServerFactory> desktopLoopback() {
    return server -> {
      try {
        // Bind only to loopback on a random free port.
        server.setAddress(InetAddress.getByName("127.0.0.1"));
        // Port 0 lets the operating system choose a free port at startup.
        server.setPort(0);
      } catch (Exception ex) {
        // A failure while resolving the address surfaces as a storage error, so startup stops.
        throw new DesktopStorageException("Lokale Serverbindung fehlgeschlagen.");
      }
    };
  }

  /**
   * Active when the identity flag is false or missing, the exact complement of DesktopController's
   * condition, so every request gets this answer until identity is enabled.
   */
  @Bean
  @ConditionalOnProperty(
      name = "finavita.desktop.identity.enabled",
      havingValue = "false",
      matchIfMissing = true)
  FilterRegistrationBean<Filter> desktopAwaitingOnlineIdentity() {
    Filter filter =
        (request, response, chain) -> {
          // The chain is never called, so no later filter or servlet handles the request.
          var http = (HttpServletResponse) response;
          http.setStatus(503);
          http.setContentType("text/plain;charset=UTF-8");
          http.setHeader("Cache-Control", "no-store");
          http
              .getWriter()
              .write(
                  "Finavita Desktop: Der lokale Speicher ist vorbereitet. Die Online-Anmeldung ist noch nicht verfügbar.");
        };
    var registration =
        new FilterRegistrationBean<Filter>(filter, new ServletRegistrationBean<?>[0]);
    // The lowest order puts this filter ahead of every other registered filter.
    registration.setOrder(Integer.MIN_VALUE);
    registration.addUrlPatterns("/*");
    return registration;
  }

  private static void require(Environment environment, String name, String expected) {
    // The comparison is case-sensitive, and the null returned for a missing property never equals
    // the expected value.
    if (!expected.equals(environment.getProperty(name))) {
      throw new DesktopStorageException("Unsichere Desktop-Konfiguration abgewiesen.");
    }
  }
}
