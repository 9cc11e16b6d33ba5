// Stand-in for Yandex MapKit (stubs/, not the real SDK): the served AAR is native Android code that
// cannot load on the JVM, and no routing server is rebuilt here.
package com.yandex.mapkit.directions.driving;

import java.util.List;

/** One pending route request; a cancelled session never answers. */
public final class DrivingSession {
    public interface DrivingRouteListener {
        void onDrivingRoutes(List<DrivingRoute> routes);

        void onDrivingRoutesError(com.yandex.runtime.Error error);
    }

    private boolean cancelled;

    DrivingSession() {
    }

    public void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }
}
