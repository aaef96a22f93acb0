/*
 * Spring Boot integration test of registration, activation and the removal of registration data.
 * Each request builds and saves its own subscription plan, then registers through
 * RegistrationService; the test then reads users, verification tokens, reset tokens and legal
 * acceptances straight from their repositories. The class is not transactional, so rows written by
 * one test stay in the database for the next, and every assertion filters by the ids of the users
 * it created. The first test follows a verification token from creation through rejection, expiry
 * and successful activation; the second deletes one user directly and another through his tenant
 * and checks that nothing tied to either remains.
 */
package ch.horizon.user.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.model.Currency;
import ch.horizon.subscription.model.PlanPrice;
import ch.horizon.subscription.model.PlanType;
import ch.horizon.subscription.model.PriceInterval;
import ch.horizon.subscription.model.SubscriptionPlan;
import ch.horizon.subscription.model.TaxBehavior;
import ch.horizon.subscription.repository.SubscriptionPlanRepository;
import ch.horizon.tenant.model.TenantType;
import ch.horizon.tenant.service.TenantService;
import ch.horizon.user.dto.RegistrationRequestDto;
import ch.horizon.user.model.User;
import ch.horizon.user.model.UserStatus;
import ch.horizon.user.model.VerificationToken;
import ch.horizon.user.repository.LegalAcceptanceRepository;
import ch.horizon.user.repository.PasswordResetTokenRepository;
import ch.horizon.user.repository.UserRepository;
import ch.horizon.user.repository.VerificationTokenRepository;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class RegistrationServiceTest {

    @Autowired
    private RegistrationService registrationService;
    @Autowired
    private LegalDocumentProperties legalDocumentProperties;
    @Autowired
    private SubscriptionPlanRepository planRepository;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private VerificationTokenRepository tokenRepository;
    @Autowired
    private PasswordResetTokenRepository resetTokenRepository;
    @Autowired
    private LegalAcceptanceRepository acceptanceRepository;
    @Autowired
    private UserService userService;
    @Autowired
    private TenantService tenantService;

    @Test
    void registrationCreatesInactiveUserAndActivationChecksTheToken() {
        // The mixed-case email checks that registration stores it lowercase.
        registrationService.registerUser(request("New.User@example.com"));

        // A new account starts INACTIVE until its email is confirmed.
        User user = userRepository.findByEmail("new.user@example.com").orElseThrow();
        assertEquals(UserStatus.INACTIVE, user.getStatus());
        // Other tests leave tokens in the table, so the token is picked by the user's id rather
        // than taken first.
        VerificationToken token = tokenRepository.findAll().stream()
            .filter(candidate -> candidate.getUser().getId().equals(user.getId())).findFirst().orElseThrow();

        // An unknown token is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> registrationService.activateUser("unknown"));
        // Moving the expiry one minute into the past makes activation reach the expiry check with
        // a token it can find.
        token.setExpiryDate(LocalDateTime.now().minusMinutes(1));
        VerificationToken expiredToken = tokenRepository.save(token);
        IllegalArgumentException expired = assertThrows(IllegalArgumentException.class,
            () -> registrationService.activateUser(expiredToken.getToken()));
        // The message tells the expiry case apart from the unknown-token case, since both throw
        // IllegalArgumentException.
        assertEquals("Token expired", expired.getMessage());

        // The expiry goes back one hour into the future so the same token can now activate.
        expiredToken.setExpiryDate(LocalDateTime.now().plusHours(1));
        tokenRepository.save(expiredToken);
        // token and expiredToken carry the same token string, so either one works here.
        registrationService.activateUser(token.getToken());
        assertEquals(UserStatus.ACTIVE, userRepository.findById(user.getId()).orElseThrow().getStatus());
        // A successful activation deletes the token, so the same link cannot activate again.
        assertTrue(tokenRepository.findById(token.getId()).isEmpty());
    }

    @Test
    void deletingARegisteredUserOrHisTenantRemovesHisTokensAndAcceptances() {
        // Two users with their own tenants: one is deleted directly, the other through his tenant.
        registrationService.registerUser(request("gone.user@example.com"));
        registrationService.registerUser(request("gone.tenant@example.com"));
        // Gives the first user a reset token as well, so the deletion has to remove it too.
        userService.createPasswordResetToken("gone.user@example.com");
        User user = userRepository.findByEmail("gone.user@example.com").orElseThrow();
        User other = userRepository.findByEmail("gone.tenant@example.com").orElseThrow();

        userService.deleteEntity(user);
        // The tenant is loaded again by id, because the tenant on the loaded user is a lazy
        // reference.
        tenantService.deleteEntity(tenantService.getEntity(other.getTenant().getId()).orElseThrow());

        List<Long> ids = List.of(user.getId(), other.getId());
        // None of the two users' verification tokens, reset tokens or legal acceptances may
        // remain.
        assertTrue(tokenRepository.findAll().stream().noneMatch(t -> ids.contains(t.getUser().getId())));
        assertTrue(resetTokenRepository.findAll().stream().noneMatch(t -> ids.contains(t.getUser().getId())));
        assertTrue(acceptanceRepository.findAll().stream().noneMatch(a -> ids.contains(a.getUser().getId())));
        // Both user rows are gone, so deleting a tenant also deletes its users.
        assertTrue(userRepository.findAllById(ids).isEmpty());
    }

    /**
     * Each call saves a new plan with one monthly CHF price, so every registration refers to a
     * plan and a price that exist.
     */
    private RegistrationRequestDto request(String email) {
        SubscriptionPlan plan = new SubscriptionPlan();
        plan.setAppId(AppIdentifier.FINFLOW);
        plan.setNameKey("plan.test");
        plan.setPlanType(PlanType.BASE);
        PlanPrice price = new PlanPrice();
        price.setPlan(plan);
        price.setPrice(BigDecimal.TEN);
        price.setCurrency(Currency.CHF);
        price.setInterval(PriceInterval.MONTHLY);
        price.setTaxBehavior(TaxBehavior.INCLUSIVE);
        plan.getPrices().add(price);
        planRepository.save(plan);

        RegistrationRequestDto request = new RegistrationRequestDto();
        request.setEmail(email);
        request.setName("New User");
        request.setPassword("Secret1!x");
        request.setCountry("CH");
        request.setLanguage("en");
        request.setCurrency(Currency.CHF);
        request.setType(TenantType.PERSONAL);
        request.setAppId(plan.getAppId());
        request.setPlanId(plan.getId());
        // Must be the name of a PriceInterval constant, matching the MONTHLY price saved above.
        request.setPriceInterval("MONTHLY");
        // The active versions are read from the configuration, so the test keeps passing when
        // those versions change.
        request.setAcceptedTermsVersion(legalDocumentProperties.getActiveTermsVersion());
        request.setAcceptedPrivacyVersion(legalDocumentProperties.getActivePrivacyVersion());
        request.setLegalLocale("en");
        return request;
    }
}
