/*
 * Loading, expanding and saving each have a running value and result values for success, error and
 * cancelling.
 */
package com.ixlerel.dev864390.app963326;

/** The step a PlaylistManager is at, or the result of its last step; kept in its preferences. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
