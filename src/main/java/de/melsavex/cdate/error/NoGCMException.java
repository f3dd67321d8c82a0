package de.melsavex.cdate.error;

/**
 * Thrown when no GCM registration id is stored yet.
 */
public class NoGCMException extends Exception {
}
