// Stand-in for Yandex MapKit (stubs/, not the real SDK): the served AAR is native Android code that
// cannot load on the JVM, and no routing server is rebuilt here.
package com.yandex.mapkit.directions.driving;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.navigation.JamSegment;

import java.util.ArrayList;
import java.util.List;

/** A matched route; a conditions update re-reports the same jams to its listeners. */
public final class DrivingRoute {
    private final Polyline geometry;
    private final List<JamSegment> jamSegments;
    private final List<ConditionsListener> listeners = new ArrayList<>();

    DrivingRoute(Polyline geometry, List<JamSegment> jamSegments) {
        this.geometry = geometry;
        this.jamSegments = jamSegments;
    }

    public Polyline getGeometry() {
        return geometry;
    }

    public List<JamSegment> getJamSegments() {
        return jamSegments;
    }

    public void addConditionsListener(ConditionsListener listener) {
        listeners.add(listener);
    }

    public void removeConditionsListener(ConditionsListener listener) {
        listeners.remove(listener);
    }

    public boolean isAreConditionsOutdated() {
        return false;
    }

    public void requestConditionsUpdate() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ConditionsListener listener : new ArrayList<>(listeners)) {
                listener.onConditionsUpdated();
            }
        });
    }
}
