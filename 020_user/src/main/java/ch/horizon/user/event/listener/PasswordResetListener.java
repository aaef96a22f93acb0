/*
 * Sends the password reset email with the event's user and token once the transaction that
 * published the event has committed.
 */
package ch.horizon.user.event.listener;

import ch.horizon.user.event.PasswordResetRequestedEvent;
import ch.horizon.user.service.UserMailService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
@RequiredArgsConstructor
public class PasswordResetListener {

    private final UserMailService userMailService;

    /**
     * A rollback suppresses the mail, so no one gets a token that was never stored; without an
     * active transaction at publish time this listener does not run.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void onPasswordResetRequested(PasswordResetRequestedEvent event) {
        userMailService.sendPasswordResetEmail(event.getUser(), event.getToken());
    }
}
