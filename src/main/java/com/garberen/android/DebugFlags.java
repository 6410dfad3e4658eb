package com.garberen.android;

/**
 * Switches for trying the app out; all off in normal use.
 */
public class DebugFlags {
    /**
     * When set, every GET goes to the network instead of being answered from the response cache.
     */
    public static boolean disableCache = false;
}
