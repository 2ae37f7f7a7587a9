/*
 * Holds the gallery image cap; the constructor sets a default of 100, and load replaces it only
 * when the settings hold a value.
 */
package api.parser;

import app.cache.model.Settings;

/**
 * Limits applied to API requests, read from the settings at start.
 */
public class ApiLimits {
    /**
     * The most gallery images read for one user.
     */
    public int maxImages;

    public ApiLimits() {
        maxImages = 100;
    }

    public void load(Settings settings) {
        maxImages = settings.getIntPref("api_max_images", maxImages);
    }
}
