/*
 * Eager singleton; refresh is empty.
 */
package com.dorvavex.kubarmu;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads and the screen's calls
 * to it do nothing.
 */
public final class AdManager {
    private static final AdManager instance = new AdManager();

    private AdManager() {
    }

    public static AdManager getInstance() {
        return instance;
    }

    public static void refresh() {
    }
}
