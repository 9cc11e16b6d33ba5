// Stand-in for Yandex MapKit (stubs/, not the real SDK): the served AAR is native Android code that
// cannot load on the JVM, so this plain class only keeps what the app gives it.
package com.yandex.mapkit;

import android.content.Context;

public final class MapKitFactory {
    private static MapKit instance;

    private MapKitFactory() {
    }

    /** No key is checked here. */
    public static void setApiKey(String apiKey) {
    }

    public static void initialize(Context context) {
        if (instance == null) {
            instance = new MapKit();
        }
    }

    public static MapKit getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MapKitFactory.initialize was not called");
        }
        return instance;
    }
}
