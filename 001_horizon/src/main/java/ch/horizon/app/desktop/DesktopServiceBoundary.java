/*
 * Builds an AOP advisor that guards service calls in the desktop app. The pointcut selects classes
 * by package name. The interceptor guards a call when it runs in a non-read-only transactional
 * method, or in a run/calculate/simulate method of one of the named calculation classes. A guarded
 * call first passes DemoAccess.checkWriteAllowed. User, tenant and subscription services are then
 * refused outright. Other services need mutation rights for deletion packages, or feature keys
 * taken from the MenuEntry annotations of matching views. Unguarded calls proceed unchanged.
 */
package ch.horizon.app.desktop;

import ch.horizon.core.data.base.exception.MutationDeniedException;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.ui.finance.view.budget.BudgetView;
import ch.horizon.ui.finance.view.consulting.ConsultingCockpitView;
import ch.horizon.ui.finance.view.flowdiagram.MoneyFlowDiagramView;
import ch.horizon.ui.finance.view.persona.PersonaView;
import ch.horizon.ui.finance.view.portfolio.PortfolioView;
import ch.horizon.ui.finance.view.projection.SimpleRetirementProjectionView;
import ch.horizon.ui.finance.view.property.RealEstateView;
import ch.horizon.ui.finance.view.simulation.ScenarioView;
import ch.horizon.ui.navigation.MenuEntry;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.StaticMethodMatcherPointcut;
import org.springframework.transaction.annotation.AnnotationTransactionAttributeSource;
import org.springframework.transaction.interceptor.TransactionAttribute;

/**
 * Prüft schreibende und rechnende Service-Aufrufe gegen die lokalen Desktop-Berechtigungen
 * und die Feature-Keys der zugehörigen Views.
 */
public final class DesktopServiceBoundary {

    private DesktopServiceBoundary() {
    }

    /**
     * access is a Supplier so DesktopAccess is fetched on each guarded call, not when the advisor
     * is built.
     */
    public static DefaultPointcutAdvisor advisor(Supplier<DesktopAccess> access) {
        // Resolves @Transactional the way Spring's transaction support does, so the read-only flag
        // seen here matches the transaction's own settings.
        AnnotationTransactionAttributeSource transactions =
                new AnnotationTransactionAttributeSource();
        StaticMethodMatcherPointcut pointcut = new StaticMethodMatcherPointcut() {
            // Matching is per class name only; every method of a matching class is intercepted and
            // filtered inside the interceptor. Of the ui package, only the exact projection
            // service class matches.
            public boolean matches(Method method, Class<?> targetClass) {
                String type = targetClass.getName();
                return type.startsWith("ch.horizon.finance.service.")
                        || type.startsWith("ch.horizon.user.service.")
                        || type.startsWith("ch.horizon.tenant.service.")
                        || type.startsWith("ch.horizon.subscription.service.")
                        || type.startsWith("ch.horizon.partner.service.")
                        || type.startsWith("ch.horizon.customer.service.")
                        || type.equals("ch.horizon.ui.finance.service.SimpleRetirementProjectionService");
            }
        };
        MethodInterceptor interceptor = invocation -> {
            // Uses the class of the target instance, so name tests see the concrete implementation
            // rather than an interface.
            Class<?> targetClass = invocation.getThis().getClass();
            String type = targetClass.getName();
            String method = invocation.getMethod().getName();
            TransactionAttribute transaction =
                    transactions.getTransactionAttribute(invocation.getMethod(), targetClass);
            // A method without a transaction attribute counts as non-writing; read-only
            // transactions also pass through unchecked.
            boolean writes = transaction != null && !transaction.isReadOnly();
            // Example: runScenario on a SimulationRunner class is a calculation, while getResults
            // on the same class is not.
            boolean calculation = (type.contains("SimulationRunner")
                    || type.contains("MonteCarloRunnerService")
                    || type.contains("ConsultingEngineFacade")
                    || type.contains("SimpleRetirementProjectionService")
                    || type.contains("ProjectionCalculationService"))
                    && (method.startsWith("run") || method.startsWith("calculate")
                    || method.startsWith("simulate"));
            if (writes || calculation) {
                DemoAccess.checkWriteAllowed();
                // Reached only for guarded calls, so reads on these services still proceed, but
                // every write there is refused with the given message key.
                if (type.startsWith("ch.horizon.user.")
                        || type.startsWith("ch.horizon.tenant.")
                        || type.startsWith("ch.horizon.subscription.")) {
                    throw new MutationDeniedException("#finavita.desktop.onlineManagement");
                }
                // Classes in a deletion package need the general mutation permission instead of a
                // view feature key.
                if (type.contains(".deletion.")) {
                    access.get().checkMutation();
                } else {
                    access.get().checkAnyFeature(requiredFeatures(type, calculation));
                }
            }
            return invocation.proceed();
        };
        DefaultPointcutAdvisor advisor = new DefaultPointcutAdvisor(pointcut, interceptor);
        // Order 0 places this advisor ahead of advisors with higher order values, so the check
        // runs before their interceptors.
        advisor.setOrder(0);
        return advisor;
    }

    /**
     * The first matching rule wins, so rule order matters: a class name containing both .budget.
     * and .projection. gets BudgetView keys. Any calculation outside the simple projection service
     * maps to the projection and consulting views. A name matching no rule yields an empty set.
     */
    static Set<String> requiredFeatures(String type, boolean calculation) {
        if (type.contains("SimpleRetirementProjectionService")) {
            return menuFeatures(SimpleRetirementProjectionView.class);
        }
        if (calculation) {
            return menuFeatures(SimpleRetirementProjectionView.class, ConsultingCockpitView.class);
        }
        if (type.contains(".persona.")) return menuFeatures(PersonaView.class);
        if (type.contains(".property.")) return menuFeatures(RealEstateView.class);
        if (type.contains(".budget.") || type.contains("BudgetSampleDataService")) {
            return menuFeatures(BudgetView.class);
        }
        if (type.contains(".flowdiagram.")) return menuFeatures(MoneyFlowDiagramView.class);
        if (type.contains(".simulation.") || type.contains(".market.")) {
            return menuFeatures(ScenarioView.class);
        }
        if (type.contains(".projection.") || type.contains(".plan.") || type.contains(".cashflow.")) {
            return menuFeatures(SimpleRetirementProjectionView.class, ConsultingCockpitView.class);
        }
        // Checked after the package-fragment rules, so a customer class inside a .persona. package
        // still maps to PersonaView.
        if (type.startsWith("ch.horizon.customer.") || type.startsWith("ch.horizon.partner.")) {
            return menuFeatures(ConsultingCockpitView.class);
        }
        if (type.contains(".consulting.")) return menuFeatures(ConsultingCockpitView.class);
        if (type.contains(".portfolio.")) return menuFeatures(PortfolioView.class);
        if (type.contains(".sampledata.")) return menuFeatures(BudgetView.class, PortfolioView.class);
        return Set.of();
    }

    /**
     * Collects featureKey and featureKeys from each view's MenuEntry. Views without the annotation
     * contribute nothing, null or blank keys are dropped, and duplicates collapse in the set.
     */
    private static Set<String> menuFeatures(Class<?>... views) {
        return Arrays.stream(views)
                .map(view -> view.getAnnotation(MenuEntry.class))
                .filter(java.util.Objects::nonNull)
                .flatMap(menu -> Stream.concat(Stream.of(menu.featureKey()),
                        Arrays.stream(menu.featureKeys())))
                .filter(key -> key != null && !key.isBlank())
                .collect(Collectors.toUnmodifiableSet());
    }
}
