// Stand-in for Yandex MapKit (stubs/, not the real SDK): the served AAR is native Android code that
// cannot load on the JVM, so this plain class only keeps what the app gives it.
package com.yandex.mapkit;

public final class Animation {
    public enum Type { SMOOTH, LINEAR }

    private final Type type;
    private final float duration;

    public Animation(Type type, float duration) {
        this.type = type;
        this.duration = duration;
    }

}
