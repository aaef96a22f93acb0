/*
 * Empty extension of the user JPA contract, adding no methods.
 */
package ch.horizon.user.repository;

public interface UserRepository extends UserJpaRepository {
}
