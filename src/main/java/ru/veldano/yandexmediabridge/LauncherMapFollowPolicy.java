/*
 * Decides whether the followed map camera should move to a new fix by comparing it with the last
 * anchor's position, bearing and time. The camera moves when there is no anchor, when time runs
 * backward, or when at least two seconds have passed. It also moves when the fix has shifted at
 * least a meter, or when both bearings are finite and differ by at least three degrees.
 */
package ru.veldano.yandexmediabridge;

/** Pure policy deciding when the followed map camera should move. */
final class LauncherMapFollowPolicy {
    static final long MAX_SILENCE_MS = 2_000L;

    private static final double MIN_DISTANCE_METERS = 1.0;
    private static final float MIN_HEADING_CHANGE_DEGREES = 3.0f;

    private LauncherMapFollowPolicy() {
    }

    static boolean shouldMove(boolean hasAnchor, double anchorLatitude,
            double anchorLongitude, float anchorBearing, long anchorTime,
            double latitude, double longitude, float bearing, long time) {
        if (!hasAnchor) {
            return true;
        }
        if (time < anchorTime || time - anchorTime >= MAX_SILENCE_MS) {
            return true;
        }
        if (distanceMeters(anchorLatitude, anchorLongitude, latitude, longitude)
                >= MIN_DISTANCE_METERS) {
            return true;
        }
        return Float.isFinite(bearing) && Float.isFinite(anchorBearing)
                && headingDelta(anchorBearing, bearing) >= MIN_HEADING_CHANGE_DEGREES;
    }

    private static float headingDelta(float first, float second) {
        // Wraps around the circle. Example: 350 and 10 give 340 mod 360 = 340, then min(340, 20) =
        // 20 degrees.
        float delta = Math.abs(first - second) % 360f;
        return Math.min(delta, 360f - delta);
    }

    private static double distanceMeters(double firstLatitude, double firstLongitude,
            double secondLatitude, double secondLongitude) {
        // Uses a flat approximation in which a degree of longitude shrinks by the cosine of the
        // mean latitude. This suits the short distances compared here.
        double metersPerDegreeLatitude = 111_320.0;
        double metersPerDegreeLongitude = metersPerDegreeLatitude
                * Math.cos(Math.toRadians((firstLatitude + secondLatitude) * 0.5));
        return Math.hypot(
                (secondLatitude - firstLatitude) * metersPerDegreeLatitude,
                (secondLongitude - firstLongitude) * metersPerDegreeLongitude);
    }
}
