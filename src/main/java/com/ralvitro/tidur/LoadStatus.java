/*
 * Lists the load, expand and save phases and their outcomes as enum constants.
 */
package com.ralvitro.tidur;

/** A playlist manager's status, stored in its shared preferences and broadcast by name. */
public enum LoadStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
