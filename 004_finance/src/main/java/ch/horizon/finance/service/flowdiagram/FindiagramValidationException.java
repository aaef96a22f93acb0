/*
 * Signals invalid Findiagram JSON; field holds the failing path, such as "stationen[2].name" or
 * "syntax".
 */
package ch.horizon.finance.service.flowdiagram;

public final class FindiagramValidationException extends IllegalArgumentException {
    private final String field;

    public FindiagramValidationException(String field) {
        super("Invalid Findiagram JSON");
        this.field = field;
    }

    public String field() {
        return field;
    }
}
