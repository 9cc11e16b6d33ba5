// Stand-in for Yandex MapKit (stubs/, not the real SDK): the served AAR is native Android code that
// cannot load on the JVM, and no routing server is rebuilt here.
package com.yandex.mapkit.directions.driving;

public enum DrivingRouterType { ONLINE, OFFLINE, COMBINED }
