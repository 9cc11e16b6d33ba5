// Stand-in for Yandex MapKit (stubs/, not the real SDK): the served AAR is native Android code that
// cannot load on the JVM, so this plain class only keeps what the app gives it.
package com.yandex.mapkit;

import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.traffic.TrafficLayer;
import com.yandex.mapkit.user_location.UserLocationLayer;

import java.util.Map;
import java.util.WeakHashMap;

/** The layers' state belongs to their map window, so a window has one layer of each kind. */
public final class MapKit {
    private final Map<MapWindow, UserLocationLayer> userLocationLayers = new WeakHashMap<>();
    private final Map<MapWindow, TrafficLayer> trafficLayers = new WeakHashMap<>();
    private boolean started;

    MapKit() {
    }

    public void onStart() {
        started = true;
    }

    public void onStop() {
        started = false;
    }

    public UserLocationLayer createUserLocationLayer(MapWindow mapWindow) {
        return userLocationLayers.computeIfAbsent(mapWindow, UserLocationLayer::new);
    }

    public TrafficLayer createTrafficLayer(MapWindow mapWindow) {
        return trafficLayers.computeIfAbsent(mapWindow, TrafficLayer::new);
    }
}
