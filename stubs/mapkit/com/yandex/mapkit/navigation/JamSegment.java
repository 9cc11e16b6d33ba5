// Stand-in for Yandex MapKit (stubs/, not the real SDK): the served AAR is native Android code that
// cannot load on the JVM, so this plain class only keeps what the app gives it.
package com.yandex.mapkit.navigation;

/** The traffic on one edge of a route. */
public final class JamSegment {
    private final JamType jamType;

    public JamSegment(JamType jamType) {
        this.jamType = jamType;
    }

    public JamType getJamType() {
        return jamType;
    }
}
