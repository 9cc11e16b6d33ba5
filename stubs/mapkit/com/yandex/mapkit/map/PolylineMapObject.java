// Stand-in for Yandex MapKit (stubs/, not the real SDK): the served AAR is native Android code that
// cannot load on the JVM, so this plain class only keeps what the app gives it.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polyline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A polyline with its style: a palette of colours and a palette index for each edge. */
public final class PolylineMapObject {
    private final Polyline geometry;
    private final java.util.Map<Integer, Integer> palette = new HashMap<>();
    private List<Integer> strokeColors = new ArrayList<>();
    private float zIndex;
    private float strokeWidth;
    private int outlineColor;
    private float outlineWidth;

    PolylineMapObject(Polyline geometry) {
        this.geometry = geometry;
    }

    public Polyline getGeometry() {
        return geometry;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
    }

    public void setOutlineWidth(float outlineWidth) {
        this.outlineWidth = outlineWidth;
    }

    public void setPaletteColor(int colorIndex, int color) {
        palette.put(colorIndex, color);
    }

    public int getPaletteColor(int colorIndex) {
        Integer color = palette.get(colorIndex);
        return color == null ? 0 : color;
    }

    /** One palette index for each edge of the geometry. */
    public void setStrokeColors(List<Integer> colors) {
        strokeColors = new ArrayList<>(colors);
    }

    public List<Integer> getStrokeColors() {
        return new ArrayList<>(strokeColors);
    }
}
