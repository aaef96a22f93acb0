/*
 * Loads the login user for Spring Security by looking the submitted name up as an email address,
 * with the tenant fetched as well, and wraps it in a BackendUser. When no user matches, it throws
 * UsernameNotFoundException, which carries the name in its message.
 */
package ch.horizon.shell.security;

import ch.horizon.security.domain.BackendUser;
import ch.horizon.user.domain.UserSearch;
import ch.horizon.user.service.UserService;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class UserAccessService implements UserDetailsService {

    private final UserService userService;

    public UserAccessService(UserService userService) {
        this.userService = userService;
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // The login name is matched against the email field, not against any separate username.
        var userSearch = new UserSearch();
        userSearch.setEmail(username);
        userSearch.setFetchTenant(true);

        var optionalUser = userService.findOneBy(userSearch);
        if (optionalUser.isPresent()) {
            return new BackendUser(optionalUser.get());
        } else {
            throw new UsernameNotFoundException("User not found: " + username);
        }
    }
}
