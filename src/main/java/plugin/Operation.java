package plugin;

/**
 * The actions of the plug-in. Bundles store the ordinal, so the order must not change.
 */
public enum Operation {
    /**
     * Ordinal 0. An OPERATION value of 1 means modify and 2 means delete.
     */
    GET_MESSAGES,
    MODIFY_MESSAGE,
    DELETE_MESSAGE,
    UNTRASH_MESSAGE,
    SEND_MAIL
}
