/*
 * Backend user principal for desktop sessions whose write permission check is delegated to
 * DesktopAccess.checkMutation.
 */
package ch.horizon.app.desktop;

import ch.horizon.core.service.security.MutationPermission;
import ch.horizon.security.domain.BackendUser;
import ch.horizon.user.model.User;

public final class DesktopPrincipal extends BackendUser implements MutationPermission {
	/**
	 * Transient, so it is null after deserialization and checkWriteAllowed then refuses every
	 * write.
	 */
	private final transient DesktopAccess access;
	public DesktopPrincipal(User projection, DesktopAccess access) { super(projection); this.access = access; }
	@Override public void checkWriteAllowed() { if (access == null) throw new DesktopGrantException(); access.checkMutation(); }
}
