// Stand-in for a Google Maps tile overlay: asks its provider for a tile once and keeps it until clearTileCache().
package com.google.android.gms.maps.model;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class TileOverlay {
    private final TileProvider tileProvider;
    private final Consumer<TileOverlay> onRemove;
    private final Map<String, Tile> cache = new HashMap<>();

    /** Made by GoogleMap.addTileOverlay. */
    public TileOverlay(TileOverlayOptions options, Consumer<TileOverlay> onRemove) {
        this.tileProvider = options.tileProvider;
        this.onRemove = onRemove;
    }

    /** Stand-in only: the tile the map would draw at x, y, zoom. */
    public Tile getTile(int x, int y, int zoom) {
        return cache.computeIfAbsent(x + "/" + y + "/" + zoom, k -> tileProvider.getTile(x, y, zoom));
    }

    public void clearTileCache() {
        cache.clear();
    }

    public void remove() {
        onRemove.accept(this);
    }
}
