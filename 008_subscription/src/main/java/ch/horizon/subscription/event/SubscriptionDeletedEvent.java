/*
 * Holds the removed Subscription alongside the publishing source object; listeners read it through
 * the Lombok getter, and the reference cannot be reassigned after construction.
 */
package ch.horizon.subscription.event;

import ch.horizon.subscription.model.Subscription;

import org.springframework.context.ApplicationEvent;

/**
 * Event fired when a subscription is deleted.
 */
@lombok.Getter
public class SubscriptionDeletedEvent extends ApplicationEvent {

    private final Subscription subscription;

    public SubscriptionDeletedEvent(Object source, Subscription subscription) {
        super(source);
        this.subscription = subscription;
    }

}
