/*
 * Names the steps of loading, expanding and saving a playlist, each with its in-progress, done,
 * error and cancelled states, plus UNKNOWN.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

/**
 * Where a playlist manager is with its playlist. The managers keep it in their preferences and
 * send its name as the STATUS extra of their broadcasts.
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
