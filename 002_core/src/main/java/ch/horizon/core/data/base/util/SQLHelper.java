/*
 * Static helpers that turn raw search text into SQL LIKE patterns and numeric id parameters.
 */
package ch.horizon.core.data.base.util;

public class SQLHelper {

    public static String cleanLikeParam(String toClean) {
        return toClean.replaceAll("%", "");
    }

    /**
     * Strips any % first so the wrapping wildcards are the only ones, e.g. "50%" becomes "%50%".
     */
    public static String likeParam(String toClean) {
        return "%" + SQLHelper.cleanLikeParam(toClean) + "%";
    }

    /**
     * Returns null instead of throwing when the text is not a decimal long, e.g. "12a"; null input
     * also yields null.
     */
    public static Long idParam(String toClean) {
        try {
            return Long.valueOf(toClean);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
