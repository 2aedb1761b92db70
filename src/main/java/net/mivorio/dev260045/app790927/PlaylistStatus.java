package net.mivorio.dev260045.app790927;

/**
 * Status of a playlist manager's LOAD, EXPAND and SAVE jobs. The managers persist {@link #name()} in
 * their preferences and broadcast it, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
