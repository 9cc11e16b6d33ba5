// Stand-in for Yandex MapKit (stubs/, not the real SDK): the served AAR is native Android code that
// cannot load on the JVM, so this plain class only keeps what the app gives it.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polyline;

import java.util.ArrayList;
import java.util.List;

/** Holds the polylines and child collections added to it. */
public final class MapObjectCollection {
    private final List<MapObjectCollection> collections = new ArrayList<>();
    private final List<PolylineMapObject> polylines = new ArrayList<>();

    public MapObjectCollection addCollection() {
        MapObjectCollection collection = new MapObjectCollection();
        collections.add(collection);
        return collection;
    }

    public PolylineMapObject addPolyline(Polyline geometry) {
        PolylineMapObject polyline = new PolylineMapObject(geometry);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        collections.clear();
        polylines.clear();
    }

    /** The polylines of this collection and of its child collections, in the order added. */
    public List<PolylineMapObject> getPolylines() {
        List<PolylineMapObject> all = new ArrayList<>(polylines);
        for (MapObjectCollection collection : collections) {
            all.addAll(collection.getPolylines());
        }
        return all;
    }
}
