package com.dorvovex.securething.models;

/**
 * Final class with no members and no behaviour of its own.
 */
public final class FailedLoginAttempt$$ExternalSyntheticBackport0 {
}
