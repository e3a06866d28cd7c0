package com.lansabex.service.util.cache;

/**
 * The digest that derives the key of the secure preferences.
 */
public enum BreakRule {
    SHA1,
    SHA256,
    SHA512;

    public static final BreakRule DEFAULT = SHA256;
}
