/*
 * Both static hooks are empty.
 */
package com.jalnobex.msaddiq;

/**
 * Stand-in for the ad service, which is not part of this project: it loads and shows no ads.
 * The screen calls it where the real service would fill its contentAdLayout.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadAds() {
    }

    static void refresh() {
    }
}
