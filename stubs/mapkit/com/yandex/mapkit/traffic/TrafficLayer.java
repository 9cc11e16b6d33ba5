// Stand-in for Yandex MapKit (stubs/, not the real SDK): the served AAR is native Android code that
// cannot load on the JVM, so this plain class only keeps what the app gives it.
package com.yandex.mapkit.traffic;

import com.yandex.mapkit.map.MapWindow;

/** The traffic layer of one map window; draws nothing, keeps its flag. */
public final class TrafficLayer {
    private boolean trafficVisible;

    public TrafficLayer(MapWindow mapWindow) {
    }

    public void setTrafficVisible(boolean visible) {
        trafficVisible = visible;
    }

    public boolean isTrafficVisible() {
        return trafficVisible;
    }
}
