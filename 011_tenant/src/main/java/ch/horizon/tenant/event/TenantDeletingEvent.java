/*
 * Spring application event that carries a tenant, so that listeners can remove the data tied to
 * that tenant.
 */
package ch.horizon.tenant.event;

import ch.horizon.tenant.model.Tenant;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

@Getter
public class TenantDeletingEvent extends ApplicationEvent {

    private final Tenant tenant;

    public TenantDeletingEvent(Object source, Tenant tenant) {
        super(source);
        this.tenant = tenant;
    }
}
