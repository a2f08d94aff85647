// Stand-in for android-maps-utils' heatmap: draws 256-pixel PNG tiles, each point a Gaussian spot of the given
// radius weighted by its intensity, scaled by the densest spot at that zoom and coloured through the gradient.
package com.google.maps.android.heatmaps;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeatmapTileProvider implements TileProvider {
    private static final int SIZE = 256;

    private final int radius;
    private final double opacity;
    private List<WeightedLatLng> data;
    private int[] colorMap;
    private final Map<Integer, Double> maxIntensity = new HashMap<>();

    private HeatmapTileProvider(Builder builder) {
        radius = builder.radius;
        opacity = builder.opacity;
        setWeightedData(builder.data);
        setGradient(new Gradient(new int[] {Color.rgb(102, 225, 0), Color.rgb(255, 0, 0)}, new float[] {0.2f, 1f}));
    }

    public synchronized void setWeightedData(Collection<WeightedLatLng> data) {
        if (data == null || data.isEmpty()) throw new IllegalArgumentException("No input points.");
        this.data = new ArrayList<>(data);
        maxIntensity.clear();
    }

    public synchronized void setGradient(Gradient gradient) {
        colorMap = gradient.colorMap(opacity);
    }

    @Override
    public synchronized Tile getTile(int x, int y, int zoom) {
        double scale = SIZE * Math.pow(2, zoom);                      // world size in pixels at this zoom
        double sigma = radius / 3.0;
        double[] grid = new double[SIZE * SIZE];
        boolean any = false;
        for (WeightedLatLng p : data) {
            double px = worldX(p) * scale - x * SIZE, py = worldY(p) * scale - y * SIZE;
            if (px < -radius || py < -radius || px >= SIZE + radius || py >= SIZE + radius) continue;
            any = true;
            int cx = (int) Math.round(px), cy = (int) Math.round(py);
            for (int gy = Math.max(0, cy - radius); gy <= Math.min(SIZE - 1, cy + radius); gy++) {
                for (int gx = Math.max(0, cx - radius); gx <= Math.min(SIZE - 1, cx + radius); gx++) {
                    double d2 = (gx - px) * (gx - px) + (gy - py) * (gy - py);
                    grid[gy * SIZE + gx] += p.intensity * Math.exp(-d2 / (2 * sigma * sigma));
                }
            }
        }
        if (!any) return NO_TILE;
        double max = maxIntensity.computeIfAbsent(zoom, z -> densest(scale));
        int[] pixels = new int[SIZE * SIZE];
        for (int i = 0; i < pixels.length; i++) {
            double v = Math.min(1.0, grid[i] / max);
            pixels[i] = v <= 0 ? Color.TRANSPARENT : colorMap[(int) (v * (colorMap.length - 1))];
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return new Tile(SIZE, SIZE, png.toByteArray());
    }

    /** The largest summed intensity of the points in one radius-sized cell at this world scale. */
    private double densest(double scale) {
        Map<String, Double> cells = new HashMap<>();
        double max = 0;
        for (WeightedLatLng p : data) {
            String cell = (long) (worldX(p) * scale / radius) + ":" + (long) (worldY(p) * scale / radius);
            max = Math.max(max, cells.merge(cell, p.intensity, Double::sum));
        }
        return max > 0 ? max : 1;
    }

    private static double worldX(WeightedLatLng p) {
        return (p.latLng.longitude + 180) / 360;
    }

    private static double worldY(WeightedLatLng p) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latLng.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public static class Builder {
        private Collection<WeightedLatLng> data;
        private int radius = 20;
        private double opacity = 0.7;

        public Builder weightedData(Collection<WeightedLatLng> data) {
            this.data = data;
            return this;
        }

        /**
         * Any value is accepted here, whereas the library's builder throws
         * IllegalArgumentException for a radius outside 10 to 50.
         */
        public Builder radius(int radius) {
            this.radius = radius;
            return this;
        }

        /**
         * Any value is accepted here, whereas the library's builder throws
         * IllegalArgumentException for an opacity outside 0 to 1.
         */
        public Builder opacity(double opacity) {
            this.opacity = opacity;
            return this;
        }

        /**
         * If no data was set, this stub fails with IllegalArgumentException from setWeightedData,
         * whereas the library's build throws IllegalStateException.
         */
        public HeatmapTileProvider build() {
            return new HeatmapTileProvider(this);
        }
    }
}
