/*
 * Emails the affected user after an administrator changes their password, handing the event's user
 * to the mail service only after the publishing transaction commits.
 */
package ch.horizon.user.event.listener;

import ch.horizon.user.event.AdminPasswordChangedEvent;
import ch.horizon.user.service.UserMailService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
@RequiredArgsConstructor
public class AdminPasswordListener {

    private final UserMailService userMailService;

    /**
     * If the transaction rolls back, no email goes out, and an event published outside any
     * transaction is not delivered here because fallback execution is not enabled.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void onAdminPasswordChanged(AdminPasswordChangedEvent event) {
        userMailService.sendAdminPasswordChangedEmail(event.getUser());
    }
}
