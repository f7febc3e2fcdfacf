/*
 * Each phase has an in-progress value and outcome values: loading, expanding and saving each have
 * success and error outcomes. Only loading and expanding also have a cancelled outcome, and
 * UNKNOWN and NOT_FOUND stand outside these phases.
 */
package com.fennenix.maneledemanele;

/**
 * State of a station's playlist manager, stored by name() in its preferences and sent as
 * extra.STATUS. LOADING, EXPANDING and SAVING are in progress; FRESH and STALE tell a loaded
 * playlist's age.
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
