/*
 * Application roles, each carrying a role name equal to its constant name.
 */
package ch.horizon.user.model;

public enum Role {

    ADMIN(Constants.ADMIN),
    USER(Constants.USER),
    DEMO(Constants.DEMO),
    CRYPTO(Constants.CRYPTO);

    private final String roleName;

    Role(final String roleName) {
        this.roleName = roleName;
    }

    public String getRoleName() {
        return roleName;
    }

    /**
     * Plain string constants can appear in annotation values, where a call to getRoleName() is not
     * allowed; the private constructor blocks instances.
     */
    public static class Constants {

        public static final String ADMIN = "ADMIN";
        public static final String USER = "USER";
        public static final String DEMO = "DEMO";
        public static final String CRYPTO = "CRYPTO";

        private Constants() {
        }
    }
}
