/*
 * A follow-up task in a consulting case, classified by category and priority, with a flag for
 * whether it blocks.
 */
package ch.horizon.finance.dto.consulting;

public record CaseTask(
        String code,
        Category category,
        Priority priority,
        boolean blocking,
        String title,
        String description,
        String suggestedAction,
        String sourceCode
) {
    public enum Category {
        DATA_COMPLETION,
        PLAN_REVIEW,
        CLIENT_DISCUSSION
    }

    public enum Priority {
        HIGH,
        MEDIUM,
        LOW
    }
}
