/*
 * Makes every writable JPA transaction ask DesktopAccess before it begins and hands its commit to
 * DesktopAccess.commit as a callback. Read-only transactions begin and commit as they would in
 * JpaTransactionManager.
 */
package ch.horizon.app.desktop;

import jakarta.persistence.EntityManagerFactory;

import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionStatus;

/** Routes non-read-only JPA transactions through the desktop access guard. */
public final class DesktopTransactionManager extends JpaTransactionManager {
    private final DesktopAccess access;

    public DesktopTransactionManager(EntityManagerFactory factory, DesktopAccess access) {
        super(factory);
        this.access = access;
    }

    @Override
    protected void doBegin(Object transaction, TransactionDefinition definition) {
        // Checking before super.doBegin means that a refusal which throws leaves no transaction
        // begun.
        if (!definition.isReadOnly()) {
            access.checkMutation();
        }
        super.doBegin(transaction, definition);
    }

    @Override
    protected void doCommit(DefaultTransactionStatus status) {
        if (status.isReadOnly()) {
            super.doCommit(status);
        } else {
            // DesktopAccess.commit decides whether and when the real commit runs.
            access.commit(() -> super.doCommit(status));
        }
    }
}
