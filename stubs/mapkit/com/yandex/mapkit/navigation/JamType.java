// Stand-in for Yandex MapKit (stubs/, not the real SDK): the served AAR is native Android code that
// cannot load on the JVM, so this plain class only keeps what the app gives it.
package com.yandex.mapkit.navigation;

public enum JamType { UNKNOWN, BLOCKED, FREE, LIGHT, HARD, VERY_HARD }
