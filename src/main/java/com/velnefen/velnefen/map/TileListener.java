/*
 * Receives the tile ids and zoom level chosen for display.
 */
package com.velnefen.velnefen.map;

import java.util.ArrayList;

public interface TileListener {
    void onTilesSelected(final ArrayList<Long> tiles, final double zoom);
}
