// Stand-in for Yandex MapKit (stubs/, not the real SDK): the served AAR is native Android code that
// cannot load on the JVM, so this plain class only keeps what the app gives it.
package com.yandex.mapkit.map;

public final class MapWindow {
    private final Map map = new Map();

    public Map getMap() {
        return map;
    }
}
