/*
 * One-method contract returning nothing, so any refusal must surface as an exception.
 */
package ch.horizon.core.service.security;

public interface MutationPermission {

    void checkWriteAllowed();
}
