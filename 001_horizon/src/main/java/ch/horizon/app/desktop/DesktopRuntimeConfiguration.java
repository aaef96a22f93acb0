/*
 * Spring configuration active only under the desktop profile with
 * finavita.desktop.identity.enabled=true, as set by DesktopPackageConfiguration.arguments. It
 * wires the grant verifier, identity store, DesktopAccess and online client. It also installs
 * boundaries: a service advisor, a host filter ahead of all other filters, a Vaadin route guard,
 * and a replacement transaction manager.
 */
package ch.horizon.app.desktop;

import ch.horizon.app.desktop.authority.DesktopGrantIssuer;
import ch.horizon.app.desktop.authority.DesktopSigningKeys;
import ch.horizon.shell.view.DashboardView;
import ch.horizon.ui.dashboard.FinflowDashboardView;
import ch.horizon.ui.overview.FinavitaOverviewView;

import com.vaadin.flow.router.BeforeEnterListener;
import com.vaadin.flow.server.UIInitListener;
import com.vaadin.flow.server.VaadinServiceInitListener;

import jakarta.persistence.EntityManagerFactory;

import java.io.Serializable;
import java.net.URI;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;

@Configuration(proxyBeanMethods = false)
@Profile("desktop")
@ConditionalOnProperty(name = "finavita.desktop.identity.enabled", havingValue = "true")
public class DesktopRuntimeConfiguration {
	@Bean
	DesktopGrantVerifier desktopVerifier(@Value("${finavita.desktop.identity.public-key}") Path key, @Value("${finavita.desktop.identity.issuer}") URI issuer) {
		return new DesktopGrantVerifier(DesktopSigningKeys.publicKey(key), issuer, DesktopGrantIssuer.MAXIMUM_LIFETIME);
	}

	@Bean
	DesktopIdentityStore desktopIdentityStore(@Qualifier("dataSource") DataSource source) { return new DesktopIdentityStore(source); }

	@Bean
	DesktopAccess desktopAccess(DesktopIdentityStore identities, DesktopGrantVerifier verifier, Clock clock, DesktopStore store) {
		// The keychain helper path comes from a JVM system property, not a Spring property; if it
		// is absent, startup fails with DesktopGrantException.
		var helper = System.getProperty("finavita.desktop.keychain-helper");
		if (helper == null) throw new DesktopGrantException();
		return new DesktopAccess(identities, verifier, MacOsDesktopKeychain.authorization(Path.of(helper)), clock, store::allocatedBytes);
	}

	@Bean
	DesktopOnlineClient desktopOnlineClient(@Value("${finavita.desktop.identity.origin}") URI origin, DesktopAccess access) {
		return new DesktopOnlineClient(origin, access);
	}

	@Bean
	static DefaultPointcutAdvisor desktopServiceBoundary(ObjectProvider<DesktopAccess> access) { return DesktopServiceBoundary.advisor(access::getObject); }

	@Bean
	FilterRegistrationBean<DesktopHostFilter> desktopHostBoundary() {
		var registration = new FilterRegistrationBean<>(new DesktopHostFilter());
		// Runs the host filter first, for every URL.
		registration.setOrder(Ordered.HIGHEST_PRECEDENCE);
		registration.addUrlPatterns("/*");
		return registration;
	}

	@Bean
	VaadinServiceInitListener desktopNavigationBoundary() {
		// Every UI gets a before-enter listener. The Serializable intersection casts let these
		// lambdas be serialized along with the Vaadin session.
		return (VaadinServiceInitListener & Serializable) event -> event.getSource().addUIInitListener((UIInitListener & Serializable) initialized -> initialized.getUI()
				.addBeforeEnterListener((BeforeEnterListener & Serializable) navigation -> { if (!isDataRoute(navigation.getNavigationTarget())) navigation.rerouteTo(DesktopStatusView.class); }));
	}

	/**
	 * Allows the four listed views, plus any class in ch.horizon.ui.finance or its subpackages;
	 * the trailing dot excludes similarly named sibling packages. Every other target is rerouted
	 * to DesktopStatusView.
	 */
	static boolean isDataRoute(Class<?> target) {
		var name = target.getName();
		return Set.of(DesktopStatusView.class, FinavitaOverviewView.class, FinflowDashboardView.class, DashboardView.class).contains(target)
				|| name.startsWith("ch.horizon.ui.finance.");
	}

	@Bean
	static BeanFactoryPostProcessor desktopTransactionBoundary() {
		// Runs before beans are created and replaces how the bean named transactionManager is
		// built, wrapping entityManagerFactory in a DesktopTransactionManager bound to
		// DesktopAccess. It assumes that bean definition exists and is an AbstractBeanDefinition.
		return factory -> {
			var definition = (AbstractBeanDefinition) factory.getBeanDefinition("transactionManager");
			definition.setInstanceSupplier(() -> new DesktopTransactionManager(factory.getBean("entityManagerFactory", EntityManagerFactory.class), factory.getBean(DesktopAccess.class)));
		};
	}
}
