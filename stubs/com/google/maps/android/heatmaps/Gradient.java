// Stand-in for android-maps-utils' heatmap colours: colours starting at rising points of the 0..1 intensity range.
package com.google.maps.android.heatmaps;

import android.graphics.Color;

public class Gradient {
    final int[] colors;
    final float[] startPoints;

    public Gradient(int[] colors, float[] startPoints) {
        if (colors.length == 0 || colors.length != startPoints.length) {
            throw new IllegalArgumentException("colors and startPoints must be non-empty and of the same length");
        }
        for (int i = 0; i < startPoints.length; i++) {
            if (startPoints[i] < 0 || startPoints[i] > 1 || (i > 0 && startPoints[i] <= startPoints[i - 1])) {
                throw new IllegalArgumentException("startPoints must rise within 0..1");
            }
        }
        this.colors = colors.clone();
        this.startPoints = startPoints.clone();
    }

    /** 1000 ARGB colours for intensities 0..1: fading in up to the first start point, then interpolated. */
    int[] colorMap(double opacity) {
        int[] map = new int[1000];
        for (int i = 0; i < map.length; i++) {
            float t = i / 999f;
            int color = colors[colors.length - 1];
            float fade = 1f;
            if (t < startPoints[0]) {
                color = colors[0];
                fade = t / startPoints[0];
            } else {
                for (int k = 0; k + 1 < colors.length; k++) {
                    if (t <= startPoints[k + 1]) {
                        float f = (t - startPoints[k]) / (startPoints[k + 1] - startPoints[k]);
                        color = mix(colors[k], colors[k + 1], f);
                        break;
                    }
                }
            }
            int alpha = Math.round(Color.alpha(color) * fade * (float) opacity);
            map[i] = (color & 0x00ffffff) | (alpha << 24);
        }
        return map;
    }

    /**
     * This stub mixes colours channel by channel in ARGB, whereas the library interpolates them in
     * HSV.
     */
    private static int mix(int a, int b, float f) {
        return Color.argb(Math.round(Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * f),
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * f),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * f),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f));
    }
}
