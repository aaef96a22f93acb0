/*
 * Notifies a user by email that two-factor authentication was turned off, passing the event's user
 * to the mail service after commit.
 */
package ch.horizon.user.event.listener;

import ch.horizon.user.event.TwoFactorDisabledEvent;
import ch.horizon.user.service.UserMailService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
@RequiredArgsConstructor
public class TwoFactorDisabledListener {

    private final UserMailService userMailService;

    /**
     * Runs only after a successful commit, so a failed disable attempt sends nothing; events
     * published without a transaction are not delivered.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void onTwoFactorDisabled(TwoFactorDisabledEvent event) {
        userMailService.sendTwoFactorDisabledEmail(event.user());
    }
}
