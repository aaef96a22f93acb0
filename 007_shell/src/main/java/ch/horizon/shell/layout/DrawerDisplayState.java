/*
 * Three drawer display modes, each with the string written to storage. next cycles through them,
 * and fromStorageValue parses stored text.
 */
package ch.horizon.shell.layout;

import java.util.Locale;

enum DrawerDisplayState {
    FULL("expanded"),
    COMPACT("compact"),
    HIDDEN("hidden");

    private final String storageValue;

    DrawerDisplayState(String storageValue) {
        this.storageValue = storageValue;
    }

    String storageValue() {
        return storageValue;
    }

    /**
     * Cycle used for toggling: FULL to COMPACT to HIDDEN and back to FULL.
     */
    DrawerDisplayState next() {
        return switch (this) {
            case FULL -> COMPACT;
            case COMPACT -> HIDDEN;
            case HIDDEN -> FULL;
        };
    }

    /**
     * Case- and whitespace-insensitive match, so " Compact " gives COMPACT; null, blank or unknown
     * text yields FULL.
     */
    static DrawerDisplayState fromStorageValue(String value) {
        if (value == null || value.isBlank()) {
            return FULL;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (DrawerDisplayState state : values()) {
            if (state.storageValue.equals(normalized)) {
                return state;
            }
        }
        return FULL;
    }
}
