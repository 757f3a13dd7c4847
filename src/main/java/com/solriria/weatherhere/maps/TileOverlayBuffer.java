/*
 * Keeps a fixed-capacity ring of tile providers paired with the map overlays built from them. Once
 * the ring is full, each add evicts the oldest frame and removes its overlay from the map. Logical
 * index 0 is always the oldest frame held.
 */
package com.solriria.weatherhere.maps;

import app.cache.MapTileProvider;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

public class TileOverlayBuffer {

    private int capacity;
    private int count;
    private int start;
    private int lastIndex = -1;

    private GoogleMap map;
    private MapTileProvider[] frames;
    private TileOverlay[] tileOverlays;

    TileOverlayBuffer(GoogleMap map, int size) {
        this.map = map;
        this.capacity = size;
        frames = new MapTileProvider[size];
        tileOverlays = new TileOverlay[size];
    }

    /**
     * Example with capacity 3: after three adds, lastIndex is 2, start is 0 and count is 3. A
     * fourth add wraps lastIndex to 0 and moves start to 1, removes slot 0's overlay and refills
     * that slot, so logical 0 becomes slot 1.
     */
    public void add(MapTileProvider provider) {
        lastIndex++;
        if (lastIndex == capacity) {
            lastIndex = 0;
        }
        if (isFull()) {
            start++;
        }
        if (start == capacity) {
            start = 0;
        }

        // Replace a frame.
        if (tileOverlays[lastIndex] != null) {
            tileOverlays[lastIndex].remove();
        }

        TileOverlayOptions options = new TileOverlayOptions();
        options.tileProvider(provider);

        frames[lastIndex] = provider;
        tileOverlays[lastIndex] = map.addTileOverlay(options);
        if (count < capacity) {
            ++count;
        }
    }

    /**
     * Removes every overlay from the map and resets the indices, so the next add fills slot 0.
     */
    public void clear() {
        for (int i = 0; i < capacity; i++) {
            if (tileOverlays[i] != null) {
                tileOverlays[i].remove();
            }

            tileOverlays[i] = null;
            frames[i] = null;
        }
        count = 0;
        start = 0;
        lastIndex = -1;
    }

    /**
     * Valid only for indexes below count. Until the ring is full, start stays 0 and no wrap
     * happens; with count 3 and start 1, index 2 maps to 2 + 1 - 3 = 0.
     */
    private int toPhysicalIndex(int index) {
        return index + start >= count ? index + start - count : index + start;
    }

    private boolean isFull() {
        return count == capacity;
    }

    TileOverlay getOverlay(int i) {
        return tileOverlays[toPhysicalIndex(i)];
    }

    public MapTileProvider getFrame(int i) {
        return frames[toPhysicalIndex(i)];
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public int size() {
        return count;
    }
}
