/*
 * Sends the activation email for two cases: a first registration and a resent verification token.
 * Both handlers wait for the publishing transaction to commit and then pass the event's user and
 * token to the same mail service method.
 */
package ch.horizon.user.event.listener;

import ch.horizon.user.event.UserRegisteredEvent;
import ch.horizon.user.event.VerificationTokenResentEvent;
import ch.horizon.user.service.UserMailService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
@RequiredArgsConstructor
public class UserRegistrationListener {

    private final UserMailService userMailService;

    /**
     * A rolled-back registration sends no activation mail, so the emailed token exists in the
     * database whenever the mail is sent.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void onUserRegistered(UserRegisteredEvent event) {
        userMailService.sendActivationEmail(event.getUser(), event.getVerificationToken());
    }

    /**
     * Reuses the registration email; only the token carried by the event differs.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void onVerificationTokenResent(VerificationTokenResentEvent event) {
        userMailService.sendActivationEmail(event.getUser(), event.getVerificationToken());
    }
}
