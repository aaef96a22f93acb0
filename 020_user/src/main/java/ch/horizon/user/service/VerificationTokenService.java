/*
 * Issues, looks up and removes verification tokens that tie a random UUID to a user for 24 hours.
 * Creating a token replaces the user's earlier ones and returns the raw string, which is also the
 * value stored and later matched by getToken. Demo users never get or redeem a token: creation
 * rejects them and lookup filters them out.
 */
package ch.horizon.user.service;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.user.domain.VerificationTokenSearch;
import ch.horizon.user.model.User;
import ch.horizon.user.model.VerificationToken;
import ch.horizon.user.repository.VerificationTokenRepository;
import ch.horizon.user.specification.VerificationTokenSpecifications;

import java.time.LocalDateTime;
import java.util.Optional;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
public class VerificationTokenService {

    private final VerificationTokenRepository tokenRepository;
    private final VerificationTokenSpecifications tokenSpecifications;

    @Transactional
    public String createToken(User user) {
        DemoAccess.checkWriteAllowed();
        // Demo accounts are refused before any token is touched.
        if (user.isDemo()) {
            throw new IllegalArgumentException("Token invalid");
        }
        // After this call the user holds only the token created below.
        tokenRepository.deleteAllByUser(user);
        String tokenString = UUID.randomUUID().toString();
        
        VerificationToken token = new VerificationToken();
        token.setToken(tokenString);
        token.setUser(user);
        token.setExpiryDate(LocalDateTime.now().plusHours(24));
        
        tokenRepository.save(token);
        return tokenString;
    }

    @Transactional(readOnly = true)
    public Optional<VerificationToken> getToken(String token) {
        VerificationTokenSearch search = new VerificationTokenSearch();
        search.setToken(token);
        search.setFetchUser(true);
        // Tokens with no user or a demo user are treated as not found; expiry is not checked here.
        return tokenRepository.findOneBy(tokenSpecifications.findByCriteria(search))
                .filter(verificationToken -> verificationToken.getUser() != null && !verificationToken.getUser().isDemo());
    }

    @Transactional
    public void deleteToken(VerificationToken token) {
        DemoAccess.checkWriteAllowed();
        tokenRepository.delete(token);
    }

    /**
     * Outcome names a caller can use when classifying a token check.
     */
    public enum TokenValidationResult {
        VALID, EXPIRED, INVALID
    }
}
