/*
 * Binds the list of demo accounts from configuration; each Account carries sign-in credentials,
 * the user and tenant ids, a preview flag and the features its tenant needs.
 */
package ch.horizon.ui.demo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The demo accounts offered on the demo login page, bound from the horizon.demo prefix. Without
 * configuration there are none.
 */
@Component
@ConfigurationProperties(prefix = "horizon.demo")
public class DemoLoginProperties {

    /**
     * Starts empty, so an application without any configured accounts still gets a list, not null.
     */
    private List<Account> accounts = new ArrayList<>();

    public List<Account> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<Account> accounts) {
        // Null is replaced by a new empty list, so getAccounts never returns null.
        this.accounts = accounts == null ? new ArrayList<>() : accounts;
    }

    /**
     * One demo account: the card key, the user and tenant it signs in as, and the features the
     * tenant must be entitled to.
     */
    public static class Account {

        private String key;
        private String username;
        private String password;
        /**
         * Boxed ids, so an account without a configured user or tenant id leaves them null rather
         * than zero.
         */
        private Long userId;
        private Long tenantId;
        /**
         * False unless set in configuration.
         */
        private boolean preview;
        /**
         * Defaults to the immutable Set.of(), so no feature is required unless configured, and the
         * default cannot be added to.
         */
        private Set<String> requiredFeatures = Set.of();

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public Long getUserId() {
            return userId;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public Long getTenantId() {
            return tenantId;
        }

        public void setTenantId(Long tenantId) {
            this.tenantId = tenantId;
        }

        public boolean isPreview() {
            return preview;
        }

        public void setPreview(boolean preview) {
            this.preview = preview;
        }

        public Set<String> getRequiredFeatures() {
            return requiredFeatures;
        }

        /**
         * Keeps the given set as it is, without copying it.
         */
        public void setRequiredFeatures(Set<String> requiredFeatures) {
            this.requiredFeatures = requiredFeatures;
        }
    }
}
