// Stand-in for Yandex MapKit (stubs/, not the real SDK): the served AAR is native Android code that
// cannot load on the JVM, and no routing server is rebuilt here.
package com.yandex.mapkit.directions.driving;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.navigation.JamSegment;
import com.yandex.mapkit.navigation.JamType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Matches a geometry to a route. With no traffic server, the answer, posted later on the main
 * looper, is one route over the given geometry whose jam segments say nothing is known.
 */
public final class DrivingRouter {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DrivingSession matchRoute(Polyline geometry, DrivingOptions options,
            VehicleOptions vehicleOptions, DrivingSession.DrivingRouteListener listener) {
        DrivingSession session = new DrivingSession();
        handler.post(() -> {
            if (session.isCancelled()) {
                return;
            }
            int edges = Math.max(0, geometry.getPoints().size() - 1);
            List<JamSegment> jams = new ArrayList<>(edges);
            for (int edge = 0; edge < edges; edge++) {
                jams.add(new JamSegment(JamType.UNKNOWN));
            }
            listener.onDrivingRoutes(Collections.singletonList(new DrivingRoute(geometry, jams)));
        });
        return session;
    }
}
