/*
 * The statuses fall into three groups, for loading, expanding and saving, each with an in-progress
 * name and its outcomes; UNKNOWN stands outside them.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

/**
 * The state of a playlist manager's last request. The names are stored in preferences and sent in
 * broadcasts, so they must not change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
