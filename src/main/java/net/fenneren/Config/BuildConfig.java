package net.fenneren.Config;

/**
 * Build flags of the net.fenneren library.
 */
public final class BuildConfig {
    public final static boolean DEBUG = true;
}
