/*
 * Session-scoped navigation helper, registered as the primary NavigationService bean, that wraps
 * the inherited navigate overloads with one named method per destination view. Each destination
 * has a form that takes no UI and a form that takes an explicit UI. Company, Contact, Customer,
 * Tenant and UserAdmin also take a Long id, which is passed to navigate along with the view class.
 * The dashboard is the only target addressed by a route string; every other target is addressed by
 * its view class.
 */
package ch.horizon.app.navigation;

import ch.horizon.shell.view.LoginView;
import ch.horizon.tenant.ui.view.TenantAdminView;
import ch.horizon.tenant.ui.view.TenantProfileView;
import ch.horizon.ui.customer.view.CustomerView;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.partner.view.CompanyView;
import ch.horizon.ui.partner.view.ContactView;
import ch.horizon.ui.user.view.UserAdminView;
import ch.horizon.ui.user.view.UserProfileView;

import com.vaadin.flow.component.UI;

import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "vaadin-session", proxyMode = ScopedProxyMode.TARGET_CLASS)
@Primary
public class AppNavigationService extends NavigationService {

    /**
     * The dashboard is targeted by the path "dashboard", so nothing at compile time ties this call
     * to a view class, unlike the other targets.
     */
    public void navigateToDashboard() {
        navigate("dashboard");
    }

    public void navigateToDashboard(UI ui) {
        navigate(ui, "dashboard");
    }

    public void navigateToLogin() {
        navigate(LoginView.class);
    }

    public void navigateToLogin(UI ui) {
        navigate(ui, LoginView.class);
    }

    public void navigateToProfile() {
        navigate(UserProfileView.class);
    }

    public void navigateToProfile(UI ui) {
        navigate(ui, UserProfileView.class);
    }

    public void navigateToCompany() {
        navigate(CompanyView.class);
    }

    public void navigateToCompany(UI ui) {
        navigate(ui, CompanyView.class);
    }

    /**
     * The id is forwarded unchanged to navigate together with CompanyView; how it becomes part of
     * the route is decided there.
     */
    public void navigateToCompany(Long id) {
        navigate(CompanyView.class, id);
    }

    public void navigateToCompany(UI ui, Long id) {
        navigate(ui, CompanyView.class, id);
    }

    public void navigateToContact() {
        navigate(ContactView.class);
    }

    public void navigateToContact(UI ui) {
        navigate(ui, ContactView.class);
    }

    public void navigateToContact(Long id) {
        navigate(ContactView.class, id);
    }

    public void navigateToContact(UI ui, Long id) {
        navigate(ui, ContactView.class, id);
    }

    public void navigateToCustomer() {
        navigate(CustomerView.class);
    }

    public void navigateToCustomer(UI ui) {
        navigate(ui, CustomerView.class);
    }

    public void navigateToCustomer(Long id) {
        navigate(CustomerView.class, id);
    }

    public void navigateToCustomer(UI ui, Long id) {
        navigate(ui, CustomerView.class, id);
    }

    public void navigateToTenant() {
        navigate(TenantAdminView.class);
    }

    public void navigateToTenant(UI ui) {
        navigate(ui, TenantAdminView.class);
    }

    public void navigateToTenant(Long id) {
        navigate(TenantAdminView.class, id);
    }

    public void navigateToTenant(UI ui, Long id) {
        navigate(ui, TenantAdminView.class, id);
    }

    /**
     * TenantProfileView has no id overloads, unlike TenantAdminView.
     */
    public void navigateToTenantProfile() {
        navigate(TenantProfileView.class);
    }

    public void navigateToTenantProfile(UI ui) {
        navigate(ui, TenantProfileView.class);
    }

    public void navigateToUserAdmin() {
        navigate(UserAdminView.class);
    }

    public void navigateToUserAdmin(UI ui) {
        navigate(ui, UserAdminView.class);
    }

    public void navigateToUserAdmin(Long id) {
        navigate(UserAdminView.class, id);
    }

    public void navigateToUserAdmin(UI ui, Long id) {
        navigate(ui, UserAdminView.class, id);
    }
}
