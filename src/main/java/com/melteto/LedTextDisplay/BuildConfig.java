package com.melteto.LedTextDisplay;

/**
 * Build settings; aapt does not make this class, so the project keeps it.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
