package ch.horizon.shell.layout;

/** Optional positions for compact user-footer extensions. */
public enum UserFooterActionPlacement {

    /** Personal actions shown with profile and logout. */
    ACCOUNT,
    /** Secondary navigation actions beside the primary help action. */
    HELP
}
