/*
 * Declares a create method that takes tile x and y and returns a Reserved.
 */
package app.cache.util;

public class TileFactory {

    public Reserved create(int x, int y) {
        throw null;
    }
}
