package ch.horizon.finance.model.persona;

/**
 * Gender, used for Swiss AHV regulatory calculations.
 * Determines the Referenzalter (retirement reference age).
 */
public enum Gender {

    /**
     * Only FEMALE gets birth-year-dependent reference dates in Persona; MALE always maps to 65.
     */
    MALE,
    FEMALE;

    public static final String I18N_PREFIX = "gender.";
}
